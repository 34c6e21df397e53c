/*
 * Sets up the receive side of the SDK demo. It picks starting SDK settings from the app's receive
 * permissions, shows them in spinners and radio groups, and writes each user change back into
 * RallerenSDK. The update*State methods keep no copy of the settings: they read the current values
 * from RallerenSDK and grey out options that the permissions, an active send, or the mode, range
 * and channel rules forbid. Incoming strings reach dataListener, which appends a timestamped row
 * to the list behind the table adapter. A Handler poll toggles the logo animation around sending,
 * and onDestroy unregisters the listener and cancels the poll.
 */
package com.ralleren.app.views.fragments.SdkDemo;

import static com.ralleren.app.utils.RallerenAppDemo.mAppsPermissions;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.ralleren.app.R;
import com.ralleren.app.adapters.ReceivedTableAdapter;
import com.ralleren.app.animation.RallerenLogoAnimation;
import com.ralleren.app.modals.demo_permissions.data.DataConfigurations;
import com.ralleren.app.utils.AppsPermissions;
import com.ralleren.sdk.RallerenSDK;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Screen for activating sdk data receiving (according to the rules that allowed).
 * Present the sdk's received data in a table.
 */
public class DemoDataReceiveFragment extends Fragment {

    //////////////////////////////////////////////////////////////////////
    // Constants
    //////////////////////////////////////////////////////////////////////
    public static final RallerenSDK.SampleRate DEFAULT_SDK_SAMPLE_RATE = RallerenSDK.SampleRate.SAMPLE_RATE_44100;
    /**
     * These SDK defaults pair with the DataConfigurations defaults. applyDefaultSettings checks
     * permission on the DataConfigurations value but applies the value here, so each pair must
     * name the same setting.
     */
    public static final RallerenSDK.DataFrequencyRange DEFAULT_SDK_DATA_FREQUENCY_RANGE = RallerenSDK.DataFrequencyRange.VERY_HIGH;
    public static final RallerenSDK.ECCLevel DEFAULT_SDK_ECC_LEVEL = RallerenSDK.ECCLevel.MID;
    public static final RallerenSDK.DataMode DEFAULT_SDK_DATA_MODE = RallerenSDK.DataMode.B;
    public static final RallerenSDK.Channel DEFAULT_SDK_CHANNEL = RallerenSDK.Channel.NONE;
    /**
     * Order must match RallerenSDK.SampleRate and DataConfigurations.SampleRate, because spinner
     * position is used as an index into both.
     */
    private static final String[] sampleRateLabels = {"44100 Hz", "48000 Hz"};
    /**
     * Every permission query in this screen passes RECEIVE, so options are judged by what the app
     * may receive, not by what it may send.
     */
    private final AppsPermissions.CommunicationDirection direction = AppsPermissions.CommunicationDirection.RECEIVE;

    //////////////////////////////////////////////////////////////////////
    // Fields
    //////////////////////////////////////////////////////////////////////
    private Spinner sampleRateSpinner;
    private Spinner eccLevelSpinner;
    private RadioGroup frequencyRangeGroup;
    private RadioGroup dataModeGroup;
    private RadioGroup channelGroup;

    private RadioButton modeButtonA;
    private RadioButton modeButtonB;
    private RadioButton modeButtonC;
    private RadioButton modeButtonD;
    private RadioButton modeButtonE;

    private RadioButton channelOneButton;
    private RadioButton channelTwoButton;
    private RadioButton channelThreeButton;

    private ListView receivedListView;
    private Button clearButton;
    private RallerenLogoAnimation logoAnimation;
    private View rootView;

    /**
     * Backing list shared with receivedAdapter. dataListener adds rows and the clear button
     * empties it, each followed by notifyDataSetChanged so the table redraws.
     */
    private ArrayList<ReceivedTableAdapter.ReceivedTableRaw> receivedRows;
    private ReceivedTableAdapter receivedAdapter;

    //////////////////////////////////////////////////////////////////////
    // Initialization
    //////////////////////////////////////////////////////////////////////

    //Polls while the sdk is sending; restarts the logo animation once sending has ended
    final Handler handler = new Handler();
    /**
     * refreshAllState posts the first run 200 ms after setup. onDestroy removes any pending run,
     * so the chain stops touching logoAnimation once the fragment is destroyed.
     */
    final Runnable statusPoller = new Runnable() {

        @Override
        public void run() {
            if (RallerenSDK.isSending()){
                logoAnimation.stop();
                // Re-posting keeps the poll alive only while sending. The first tick that finds no
                // send in progress starts the animation and does not post again, which ends the
                // chain.
                handler.postDelayed(statusPoller, 200);
            }else{
                logoAnimation.start();
            }
        }
    };

    /**
     * Called by RallerenSDK with each received string. The row is stamped with the device clock at
     * arrival, not with a time from the SDK. receivedRows and receivedAdapter are created in
     * initReceivedTable, so that must run before any data can be delivered here.
     */
    private RallerenSDK.DataListener dataListener = new RallerenSDK.DataListener(){

        @Override
        public void onDataReceived(String data) {
            Calendar calendar = Calendar.getInstance();
            long time= calendar.getTimeInMillis();

            ReceivedTableAdapter.ReceivedTableRaw row = new ReceivedTableAdapter.ReceivedTableRaw(data, time);
            receivedRows.add(row);

            receivedAdapter.notifyDataSetChanged();
        }
    };

    /**
     * Called from each settings listener after the new value is handed to RallerenSDK. For the
     * channel listener it is called just before the new value is set.
     */
    private void registerDataListener(){
        //Remove first so the listener is registered only once
        RallerenSDK.removeDataListener(dataListener);
        RallerenSDK.addDataListener(dataListener);
    }

    /**
     * The adapter holds this same list object, so later add and clear calls on receivedRows appear
     * in the table once the adapter is notified.
     */
    private void initReceivedTable() {
        receivedRows = new ArrayList<>();
        receivedAdapter = new ReceivedTableAdapter(getActivity(), receivedRows);
        receivedListView.setAdapter(receivedAdapter);
    }

    /**
     * Checks the radio button for the SDK's current channel, then computes enabled flags. The rule
     * blocks after the permission loop can only disable buttons, never re-enable them. Example:
     * channel three is permitted, the range is HIGH and the mode is D; the loop enables it, then
     * the mode D rule disables it. While sending, the loop disables every channel.
     */
    private void updateChannelState()
    {
        //Channel
        switch (RallerenSDK.getChannel())
        {
            case NONE:
            {
                channelGroup.check(R.id.rbNone);
                break;
            }
            case CHANNEL_ONE:
            {
                channelGroup.check(R.id.rbOne);
                break;
            }
            case CHANNEL_TWO:
            {
                channelGroup.check(R.id.rbTwo);
                break;
            }
            case CHANNEL_THREE:
            {
                channelGroup.check(R.id.rbThree);
                break;
            }
        }

        //Mark not permitted channels
        for(int i=0 ; i < channelGroup.getChildCount(); i++)
        {
            // Child i is paired with DataConfigurations.Channel.values()[i], so the group's child
            // order in the layout must match that enum's order.
            boolean isPermitted = mAppsPermissions.isChannelPermitted(direction, DataConfigurations.Channel.values()[i]);
            boolean sending = RallerenSDK.isSending();

            channelGroup.getChildAt(i).setEnabled(isPermitted && !sending);
        }

        //No channels permitted in Data Mode A
        if(RallerenSDK.getDataMode() == RallerenSDK.DataMode.A && RallerenSDK.getChannel() == RallerenSDK.Channel.NONE)
        {
            // Applies only while mode A is paired with channel NONE. If a channel is already set
            // in mode A, these buttons keep the state the loop gave them.
            channelOneButton.setEnabled(false);
            channelTwoButton.setEnabled(false);
            channelThreeButton.setEnabled(false);
        }

        //Channel 3 limitations (not available in 2 modes and frequency range)
        if((RallerenSDK.getDataFrequencyRange() == RallerenSDK.DataFrequencyRange.VERY_HIGH) ||
                (RallerenSDK.getDataMode() == RallerenSDK.DataMode.D) ||
                (RallerenSDK.getDataMode() == RallerenSDK.DataMode.E))
        {
            // Applies whatever the current channel is, so a selected channel three stays checked
            // even though its button is disabled.
            channelThreeButton.setEnabled(false);
        }
    }

    /**
     * Checks the button for the SDK's current mode and enables each mode by receive permission and
     * not sending. It then refreshes the channels, because the channel rules depend on the mode.
     */
    private void updateDataModeState()
    {
        switch (RallerenSDK.getDataMode())
        {

            case A:
            {
                dataModeGroup.check(modeButtonA.getId());
                break;
            }
            case B:
            {
                dataModeGroup.check(modeButtonB.getId());
                break;
            }
            case C:
            {
                dataModeGroup.check(modeButtonC.getId());
                break;
            }
            case D:
            {
                dataModeGroup.check(modeButtonD.getId());
                break;
            }
            case E:
            {
                dataModeGroup.check(modeButtonE.getId());
                break;
            }
        }

        //Mark not permitted modes
        for(int i=0 ; i < dataModeGroup.getChildCount(); i++)
        {
            // Child i is paired with DataConfigurations.DataMode.values()[i], so the layout order
            // of the mode buttons must match that enum.
            boolean isPermitted = mAppsPermissions.isDataModePermitted(direction, DataConfigurations.DataMode.values()[i]);
            boolean sending = RallerenSDK.isSending();

            dataModeGroup.getChildAt(i).setEnabled(isPermitted && !sending);
        }



        updateChannelState();
    }

    /**
     * Builds the ECC spinner from the DataConfigurations.ECCLevel names. The adapter greys out and
     * refuses levels that the receive permissions forbid.
     */
    private void initEccLevelSpinner() {
        List<CharSequence> eccList = new ArrayList<>();
        for(DataConfigurations.ECCLevel level : DataConfigurations.ECCLevel.values())
        {
            // Items come from DataConfigurations.ECCLevel, but selection maps through
            // RallerenSDK.ECCLevel by position. Both enums must list levels in the same order.
            eccList.add(level.toString());
        }

        ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(getActivity(), R.layout.spinner_item, eccList){
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent){
                View view = super.getDropDownView(position, convertView, parent);
                TextView tv = (TextView) view;
                // getDropDownView may hand back a recycled view, so both branches set the colour.
                // Without the black branch, a grey row could be reused for a permitted level.
                if(!mAppsPermissions.isECCLevelPermitted(direction, DataConfigurations.ECCLevel.values()[position])){
                    // Set the disable item text color
                    tv.setTextColor(Color.LTGRAY);
                }
                else {
                    tv.setTextColor(Color.BLACK);
                }
                return view;
            }
            @Override
            public boolean isEnabled(int position){
                // Returning false makes the dropdown row unselectable by the user. The selection
                // set in initSpinners does not pass through this check.
                if(mAppsPermissions.isECCLevelPermitted(direction, DataConfigurations.ECCLevel.values()[position]))
                {
                    return true;
                }
                return false;
            }

        };
        adapter.setDropDownViewResource(R.layout.spinner_item);
        eccLevelSpinner.setAdapter(adapter);
    }


    //////////////////////////////////////////////////////////////////////
    // Methods
    //////////////////////////////////////////////////////////////////////

    /**
     * prepare all listeners needed in this flow.
     */
    private void setupListeners() {

        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears only the on-screen history; dataListener stays registered, so new data
                // keeps arriving.
                receivedRows.clear();
                receivedAdapter.notifyDataSetChanged();
            }
        });

        sampleRateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // The spinner position maps straight to an SDK enum constant by index: position 1
                // ("48000 Hz") selects RallerenSDK.SampleRate.values()[1].
                RallerenSDK.setSampleRate(RallerenSDK.SampleRate.values()[pos]);
                registerDataListener();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        //Frequency range
        frequencyRangeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // An id other than rbHigh or rbVeryHigh leaves the SDK range unchanged, but the
                // listener is still re-registered and the channels refreshed.
                switch(checkedId)
                {
                    case R.id.rbHigh:
                    {
                        RallerenSDK.setDataFrequencyRange(RallerenSDK.DataFrequencyRange.HIGH);
                        break;
                    }
                    case R.id.rbVeryHigh:
                    {
                        RallerenSDK.setDataFrequencyRange(RallerenSDK.DataFrequencyRange.VERY_HIGH);
                        break;
                    }
                }
                registerDataListener();
                // The channels are recomputed because VERY_HIGH disables channel three.
                updateChannelState();
            }
        });

        eccLevelSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // Same index mapping as the sample rate spinner, through the order of
                // RallerenSDK.ECCLevel.
                RallerenSDK.setECCLevel(RallerenSDK.ECCLevel.values()[pos]);
                registerDataListener();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });


        //Mode
        dataModeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // An unmatched id leaves the SDK mode as it was.
                switch(checkedId)
                {
                    case R.id.rbA:
                    {
                        RallerenSDK.setDataMode(RallerenSDK.DataMode.A);
                        break;
                    }
                    case R.id.rbB:
                    {
                        RallerenSDK.setDataMode(RallerenSDK.DataMode.B);
                        break;
                    }
                    case R.id.rbC:
                    {
                        RallerenSDK.setDataMode(RallerenSDK.DataMode.C);
                        break;
                    }
                    case R.id.rbD:
                    {
                        RallerenSDK.setDataMode(RallerenSDK.DataMode.D);
                        break;
                    }
                    case R.id.rbE:
                    {
                        RallerenSDK.setDataMode(RallerenSDK.DataMode.E);
                        break;
                    }
                }

                registerDataListener();
                // Modes A, D and E change which channel buttons are allowed, so the channels are
                // recomputed after each mode change.
                updateChannelState();
            }
        });

        //Channel
        channelGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Stays null if checkedId matches none of the four ids, for example -1 when the
                // group is cleared, and that null is passed on to setChannel.
                RallerenSDK.Channel channel = null;

                switch (checkedId)
                {
                    case R.id.rbNone:
                    {
                        channel = RallerenSDK.Channel.NONE;
                        break;
                    }
                    case R.id.rbOne:
                    {
                        channel = RallerenSDK.Channel.CHANNEL_ONE;
                        break;
                    }
                    case R.id.rbThree:
                    {
                        channel = RallerenSDK.Channel.CHANNEL_THREE;
                        break;
                    }
                    case R.id.rbTwo:
                    {
                        channel = RallerenSDK.Channel.CHANNEL_TWO;
                        break;
                    }
                }

                registerDataListener();

                // Unlike the mode and range listeners, this one does not refresh the channel
                // buttons afterwards.
                RallerenSDK.setChannel(channel);
            }
        });

    }




    /**
     * Checks the current range and enables the range buttons by permission and not sending. It
     * then refreshes modes and channels, so channel state is computed twice: once inside
     * updateDataModeState and once directly.
     */
    private void updateFrequencyRangeState()
    {
        //Frequency range
        switch (RallerenSDK.getDataFrequencyRange())
        {

            case HIGH:
            {
                frequencyRangeGroup.check(R.id.rbHigh);
                break;
            }
            case VERY_HIGH:
            {
                frequencyRangeGroup.check(R.id.rbVeryHigh);
                break;
            }
        }

        //Mark not permitted frequency ranges
        for(int i=0 ; i < frequencyRangeGroup.getChildCount(); i++)
        {
            // Child i is paired with DataConfigurations.FrequnecyRange.values()[i], so the layout
            // order must match that enum.
            boolean isPermitted = mAppsPermissions.isDataFrequencyRangePermitted(direction, DataConfigurations.FrequnecyRange.values()[i]);
            boolean sending = RallerenSDK.isSending();

            frequencyRangeGroup.getChildAt(i).setEnabled(isPermitted && !sending);
        }

        updateDataModeState();
        updateChannelState();
    }

    /**
     * The adapters must be set before setSelection. The selection uses the SDK value's ordinal, so
     * the item order must match the SDK enum as well as the DataConfigurations enum.
     */
    private void initSpinners() {
        initEccLevelSpinner();

        initSampleRateSpinner();

        // SRC_ATOP keeps the background drawable's shape and replaces its colour with white.
        sampleRateSpinner.getBackground().setColorFilter(
                getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);

        eccLevelSpinner.getBackground().setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);

        eccLevelSpinner.setSelection(RallerenSDK.getECCLevel().ordinal());
        sampleRateSpinner.setSelection(RallerenSDK.getSampleRate().ordinal());
    }

    /**
     * Mirrors initEccLevelSpinner: the labels come from sampleRateLabels, and permission is
     * checked per position against DataConfigurations.SampleRate.
     */
    private void initSampleRateSpinner() {
        List<CharSequence> sampleRateList = new ArrayList<>();
        for (int i=0 ; i < sampleRateLabels.length ; i++){
            sampleRateList.add(sampleRateLabels[i]);
        }

        ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(getActivity(), R.layout.spinner_item, sampleRateList){
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent){
                View view = super.getDropDownView(position, convertView, parent);
                TextView tv = (TextView) view;
                if(!mAppsPermissions.isDataSampleRatePermitted(direction, DataConfigurations.SampleRate.values()[position])){
                    // Set the disable item text color
                    tv.setTextColor(Color.LTGRAY);
                }
                else {
                    tv.setTextColor(Color.BLACK);
                }
                return view;
            }
            @Override
            public boolean isEnabled(int position){
                if(mAppsPermissions.isDataSampleRatePermitted(direction, DataConfigurations.SampleRate.values()[position]))
                {
                    return true;
                }
                return false;
            }
        };

        adapter.setDropDownViewResource(R.layout.spinner_item);
        sampleRateSpinner.setAdapter(adapter);
    }




    /**
     * Writes every SDK setting before any view reads it. Each setting uses the receive default
     * when it is permitted, else a fallback. Sample rate and range fall back to fixed values; ECC
     * level, mode and channel ask AppsPermissions for a fallback. Example: if the default sample
     * rate is not permitted, SAMPLE_RATE_48000 is applied without checking its own permission.
     */
    private void applyDefaultSettings() {

        RallerenSDK.SampleRate rate =  mAppsPermissions.isDataSampleRatePermitted(direction, DataConfigurations.DEFAULT_SAMPLE_RATE) ? DEFAULT_SDK_SAMPLE_RATE : RallerenSDK.SampleRate.SAMPLE_RATE_48000;
        RallerenSDK.setSampleRate(rate);

        RallerenSDK.DataFrequencyRange range = mAppsPermissions.isDataFrequencyRangePermitted(direction, DataConfigurations.DEFAULT_DATA_FREQUENCY_RANGE) ? DEFAULT_SDK_DATA_FREQUENCY_RANGE : RallerenSDK.DataFrequencyRange.HIGH;
        RallerenSDK.setDataFrequencyRange(range);

        RallerenSDK.ECCLevel eccLevel = mAppsPermissions.isECCLevelPermitted(direction, DataConfigurations.DEFAULT_ECC_LEVEL) ? DEFAULT_SDK_ECC_LEVEL : mAppsPermissions.findTheMinimalDataEccLevelPermitted(direction);
        RallerenSDK.setECCLevel(eccLevel);

        RallerenSDK.DataMode dataMode = mAppsPermissions.isDataModePermitted(direction, DataConfigurations.DEFAULT_DATA_MODE) ? DEFAULT_SDK_DATA_MODE : mAppsPermissions.findTheMinimalDataModePermitted(direction);
        RallerenSDK.setDataMode(dataMode);

        RallerenSDK.Channel channel =  mAppsPermissions.isChannelPermitted(direction, DataConfigurations.DEFAULT_CHANNEL) ? DEFAULT_SDK_CHANNEL : mAppsPermissions.findTheMinimalDataChannelPermitted(direction);
        RallerenSDK.setChannel(channel);
    }

    /**
     * Starts the status poll, fills the spinners, then syncs every radio group from RallerenSDK.
     * It runs before setupListeners, so the check calls here do not yet trigger the radio
     * listeners.
     */
    private void refreshAllState() {
        handler.postDelayed(statusPoller, 200);

        initSpinners();

        updateDataModeState();
        updateChannelState();
        updateFrequencyRangeState();
    }

    /**
     * Called after setupView, so the table list exists before the listener can fire. The animation
     * it starts is stopped by the poller while sending.
     */
    private void startReceiving() {
        RallerenSDK.addDataListener(dataListener);
        logoAnimation.start();
    }


    /**
     * find the views of the layout.
     */
    private void bindViews() {

        // All later setup reads these fields, so bindViews must run first, and rootView must
        // already be inflated.
        sampleRateSpinner = (Spinner) rootView.findViewById(R.id.sprSampleRate);
        eccLevelSpinner = (Spinner) rootView.findViewById(R.id.sprEccLevel);



        channelGroup = (RadioGroup)rootView.findViewById(R.id.rgChannel);
        dataModeGroup = (RadioGroup)rootView.findViewById(R.id.rgMode);
        frequencyRangeGroup = (RadioGroup)rootView.findViewById(R.id.rgRange);

        modeButtonA = (RadioButton)rootView.findViewById(R.id.rbA);
        modeButtonB = (RadioButton)rootView.findViewById(R.id.rbB);
        modeButtonC = (RadioButton)rootView.findViewById(R.id.rbC);
        modeButtonD = (RadioButton)rootView.findViewById(R.id.rbD);
        modeButtonE = (RadioButton)rootView.findViewById(R.id.rbE);

        RadioButton channelNoneButton = (RadioButton)rootView.findViewById(R.id.rbNone);
        channelOneButton = (RadioButton)rootView.findViewById(R.id.rbOne);
        channelTwoButton = (RadioButton)rootView.findViewById(R.id.rbTwo);
        channelThreeButton = (RadioButton)rootView.findViewById(R.id.rbThree);



        LinearLayout contentDataSplitLayout = (LinearLayout) rootView.findViewById(R.id.llListLayout);

        receivedListView = (ListView) rootView.findViewById(R.id.lv_tableReceived);
        clearButton = (Button) rootView.findViewById(R.id.btn_clear);
        logoAnimation = (RallerenLogoAnimation)rootView.findViewById(R.id.animationView);

    }

    /**
     * set attribute of views.
     */
    private void setupView() {

        // State is pushed into the widgets before the listeners are attached, so the initial
        // checks are not echoed back into RallerenSDK.
        bindViews();
        refreshAllState();
        setupListeners();

        initReceivedTable();
    }



    //////////////////////////////////////////////////////////////////////
    // Fragment methods
    //////////////////////////////////////////////////////////////////////
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(R.layout.fragment_demo_data_recieve, container, false);
        // Defaults go into RallerenSDK before setupView so the widgets show them. startReceiving
        // comes last because dataListener needs the table list created in setupView.
        applyDefaultSettings();
        setupView();
        startReceiving();
        return rootView;
    }

    @Override
    public void onDestroy() {
        // Unregisters so the SDK stops calling into this fragment's list and adapter. The pending
        // poll is cancelled as well, and the animation is stopped.
        RallerenSDK.removeDataListener(dataListener);
        handler.removeCallbacks(statusPoller);
        logoAnimation.stop();
        super.onDestroy();
    }
}
