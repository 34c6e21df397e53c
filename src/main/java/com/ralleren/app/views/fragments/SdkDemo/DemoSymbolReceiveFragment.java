/*
 * Shows a screen that listens for audio symbols through RallerenSDK and lists each detected symbol
 * with the time it arrived. When the view is created it picks permitted defaults for sample rate,
 * frequency range and symbol mode. It then binds the controls and syncs them to the SDK's current
 * values, attaches listeners, and registers the detector. Each control change pushes the new
 * setting into the SDK and re-registers the detector. Controls are enabled only for settings the
 * receive permissions allow and only while the SDK is not sending, and a 200 ms poller tracks
 * sending state to drive the logo animation.
 */
package com.ralleren.app.views.fragments.SdkDemo;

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
import com.ralleren.app.modals.demo_permissions.symbol.SymbolConfigurations;
import com.ralleren.app.utils.AppsPermissions;
import com.ralleren.app.utils.RallerenAppDemo;
import com.ralleren.sdk.RallerenSDK;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class DemoSymbolReceiveFragment extends Fragment {
    private View rootView;

    private Spinner sampleRateSpinner;
    private RadioGroup modeGroup, rangeGroup;
    private RadioButton modeButtonA, modeButtonB, modeButtonC, modeButtonD, modeButtonE, modeButtonF;
    private ListView receivedListView;
    private Button clearButton;
    /**
     * Backing list shared with receivedAdapter; the detector appends to it and the clear button
     * empties it, and both then notify the adapter so the list view redraws.
     */
    private ArrayList<ReceivedTableAdapter.ReceivedTableRaw> receivedItems;
    private ReceivedTableAdapter receivedAdapter;
    private RallerenLogoAnimation logoAnimation;

    /**
     * Every permission lookup in this class passes this direction, so receive-side permissions
     * alone decide which options are enabled.
     */
    private final AppsPermissions.CommunicationDirection communicationDirection = AppsPermissions.CommunicationDirection.RECEIVE;

    // Ralleren SDK DEFAULTS
    public static final RallerenSDK.SampleRate DEFAULT_SDK_SAMPLE_RATE = RallerenSDK.SampleRate.SAMPLE_RATE_44100;
    /**
     * First-choice defaults; applyDefaultSettings replaces each with a fallback when the receive
     * permissions reject the matching SymbolConfigurations default.
     */
    public static final RallerenSDK.SymbolFrequencyRange DEFAULT_SDK_SYMBOL_FREQUENCY_RANGE = RallerenSDK.SymbolFrequencyRange.VERY_HIGH;
    public static final RallerenSDK.SymbolMode DEFAULT_SDK_SYMBOL_MODE = RallerenSDK.SymbolMode.D;

    /**
     * Order must match RallerenSDK.SampleRate and SymbolConfigurations.SampleRate, because a
     * spinner position is used directly as an index into both enums.
     */
    private final static String[] sampleRateLabels = {"44100 Hz", "48000 Hz"};

    /**
     * Created with the no-argument constructor, so it posts to the Looper of the thread that
     * constructs the fragment; only sendingPoller is posted to it.
     */
    final Handler handler = new Handler();
    /**
     * While the SDK is sending, stops the logo animation and reposts itself every 200 ms. Once
     * sending ends it starts the animation and does not repost, so polling stops until
     * refreshControls posts it again.
     */
    final Runnable sendingPoller = new Runnable() {
        @Override
        public void run() {
            if (RallerenSDK.isSending()) {
                logoAnimation.stop();
                handler.postDelayed(sendingPoller, 200); //Poll again in 200ms
            } else {//RallerenSDK.Stop State
                logoAnimation.start();
            }
        }
    };

    /**
     * Each detected symbol becomes a row holding its decimal text and the current wall-clock
     * milliseconds. It depends on receivedItems and receivedAdapter, which setupReceivedTable
     * creates before startDetection registers this detector.
     */
    private RallerenSDK.SymbolDetector symbolDetector = new RallerenSDK.SymbolDetector() {
        @Override
        public void onSymbolDetected(int symbol) {
            Calendar calendar = Calendar.getInstance();
            receivedItems.add(new ReceivedTableAdapter.ReceivedTableRaw(String.valueOf(symbol), calendar.getTimeInMillis()));
            receivedAdapter.notifyDataSetChanged();
        }
    };

    public DemoSymbolReceiveFragment() {
        // Required empty public constructor
    }

    /**
     * Re-registers the detector after a setting changes. Removing it first means the add follows a
     * removal rather than stacking a second registration.
     */
    private void resetSymbolDetector() {
        RallerenSDK.removeSymbolDetector(symbolDetector);
        RallerenSDK.addSymbolDetector(symbolDetector);
    }

    private void setupReceivedTable() {
        receivedItems = new ArrayList<>();
        receivedAdapter = new ReceivedTableAdapter(getActivity(), receivedItems);
        receivedListView.setAdapter(receivedAdapter);
    }

    private void setupListeners() {
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empties the same list object that was handed to the adapter, so the notify call
                // is what makes the rows disappear.
                receivedItems.clear();
                receivedAdapter.notifyDataSetChanged();
            }
        });

        sampleRateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The spinner position is used directly as an enum index, e.g. position 1 selects
                // SampleRate.values()[1].
                RallerenSDK.setSampleRate(RallerenSDK.SampleRate.values()[position]);
                resetSymbolDetector();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                /*** Not Implemented ***/
            }
        });


        rangeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // An id matching neither case leaves the range unchanged, but the detector is
                // still reset and the mode controls refreshed.
                switch (checkedId) {
                    case R.id.rbHigh:
                        RallerenSDK.setSymbolFrequencyRange(RallerenSDK.SymbolFrequencyRange.HIGH);
                        break;
                    case R.id.rbVeryHigh:
                        RallerenSDK.setSymbolFrequencyRange(RallerenSDK.SymbolFrequencyRange.VERY_HIGH);
                        break;
                }
                resetSymbolDetector();
                // The allowed symbol modes can depend on the range, so the mode buttons' checked
                // state and enablement are recomputed after every range change.
                updateModeControls();
            }
        });

        modeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.rbA:
                        RallerenSDK.setSymbolMode(RallerenSDK.SymbolMode.A);
                        break;
                    case R.id.rbB:
                        RallerenSDK.setSymbolMode(RallerenSDK.SymbolMode.B);
                        break;
                    case R.id.rbC:
                        RallerenSDK.setSymbolMode(RallerenSDK.SymbolMode.C);
                        break;
                    case R.id.rbD:
                        RallerenSDK.setSymbolMode(RallerenSDK.SymbolMode.D);
                        break;
                    case R.id.rbE:
                        RallerenSDK.setSymbolMode(RallerenSDK.SymbolMode.E);
                        break;
                    case R.id.rbF:
                        RallerenSDK.setSymbolMode(RallerenSDK.SymbolMode.F);
                        break;
                }
                // Runs for every mode change, including ids outside the six cases, which leave the
                // SDK mode as it was.
                resetSymbolDetector();
            }
        });
    }

    private void updateRangeControls() {
        // Makes the radio group reflect the SDK's current range rather than the last user click,
        // e.g. after applyDefaultSettings fell back to HIGH.
        switch (RallerenSDK.getSymbolFrequencyRange()) {
            case VERY_HIGH:
                rangeGroup.check(R.id.rbVeryHigh);
                break;
            case HIGH:
                rangeGroup.check(R.id.rbHigh);
                break;
        }
        //enablement && disablement according to permissions
        for (int i = 0; i < rangeGroup.getChildCount(); i++) {
            // Child i is matched with FrequnecyRange.values()[i], so the layout order of the range
            // buttons must match that enum's order. A child is enabled only when its range is
            // permitted and the SDK is not sending.
            boolean permitted = RallerenAppDemo.mAppsPermissions.isSymbolFrequencyRangePermitted(communicationDirection,
                    SymbolConfigurations.FrequnecyRange.values()[i]);
            boolean isStopped = !RallerenSDK.isSending();
            boolean enabled = permitted && isStopped;
            rangeGroup.getChildAt(i).setEnabled(enabled);
        }

        // Called here so that refreshing the range also refreshes the mode buttons;
        // refreshControls therefore updates the mode controls twice.
        updateModeControls();
    }

    private void setupSampleRateSpinner() {
        populateSampleRates();
        // The SDK's current rate ordinal doubles as the spinner position, relying on the label
        // order matching the enum.
        sampleRateSpinner.setSelection(RallerenSDK.getSampleRate().ordinal());
        sampleRateSpinner.getBackground().setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
    }

    private void populateSampleRates() {
        //Populate sample rate spinner from strings
        List<CharSequence> sampleRates = new ArrayList<>();
        for (int i = 0; i < sampleRateLabels.length; i++) {
            sampleRates.add(sampleRateLabels[i]);
        }

        // Create an ArrayAdapter using the string array and a default shared spinner layout
        ArrayAdapter<CharSequence> sampleRateAdapter = new ArrayAdapter<CharSequence>(getActivity(), R.layout.spinner_item, sampleRates) {
            // Greys out dropdown rows whose sample rate the receive permissions reject, looking
            // the rate up by position in SymbolConfigurations.SampleRate.
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View view = super.getDropDownView(position, convertView, parent);
                TextView textView = (TextView) view;
                //According to permissions
                if (RallerenAppDemo.mAppsPermissions.isSymbolSampleRatePermitted(communicationDirection, SymbolConfigurations.SampleRate.values()[position]))
                    textView.setTextColor(Color.BLACK);
                else
                    textView.setTextColor(Color.LTGRAY);

                return view;
            }

            // Returning false makes the row unselectable, so a rejected rate can be seen in the
            // list but not chosen.
            public boolean isEnabled(int position) {
                if (RallerenAppDemo.mAppsPermissions.isSymbolSampleRatePermitted(communicationDirection, SymbolConfigurations.SampleRate.values()[position]))
                    return true;
                else
                    return false;
            }
        };
        // Specify the layout to use when the list of choices appears
        sampleRateAdapter.setDropDownViewResource(R.layout.spinner_item);

        // Apply the adapter to the spinner
        sampleRateSpinner.setAdapter(sampleRateAdapter);
    }

    private void applyDefaultSettings() {
        //Software-Defaults for initialization ONLY
        //Permitted Sample Rate
        RallerenSDK.SampleRate defaultSampleRate = DEFAULT_SDK_SAMPLE_RATE;
        // Permission is tested against SymbolConfigurations.DEFAULT_SAMPLE_RATE; if it is denied,
        // 48000 Hz is used whatever that default is.
        defaultSampleRate = (RallerenAppDemo.mAppsPermissions.isSymbolSampleRatePermitted(communicationDirection, SymbolConfigurations.DEFAULT_SAMPLE_RATE)) ? defaultSampleRate : RallerenSDK.SampleRate.SAMPLE_RATE_48000;
        RallerenSDK.setSampleRate(defaultSampleRate);

        //Permitted Symbol Frequency Range
        RallerenSDK.SymbolFrequencyRange defaultSymbolFrequencyRange = DEFAULT_SDK_SYMBOL_FREQUENCY_RANGE;
        // Same pattern as the sample rate: keep VERY_HIGH if the configured default range is
        // permitted, otherwise use HIGH.
        defaultSymbolFrequencyRange = (RallerenAppDemo.mAppsPermissions.isSymbolFrequencyRangePermitted(communicationDirection, SymbolConfigurations.DEFAULT_SYMBOL_FREQUENCY_RANGE)) ? defaultSymbolFrequencyRange : RallerenSDK.SymbolFrequencyRange.HIGH;
        RallerenSDK.setSymbolFrequencyRange(defaultSymbolFrequencyRange);

        //Permitted Symbol Mode
        RallerenSDK.SymbolMode defaultSymbolMode = DEFAULT_SDK_SYMBOL_MODE;
        // When the default mode is not permitted, the fallback comes from the permissions object
        // instead of a fixed constant.
        defaultSymbolMode = (RallerenAppDemo.mAppsPermissions.isSymbolModePermitted(communicationDirection, SymbolConfigurations.DEFAULT_SYMBOL_MODE)) ? defaultSymbolMode : RallerenAppDemo.mAppsPermissions.findTheMinimalSymbolModePermitted(communicationDirection);
        RallerenSDK.setSymbolMode(defaultSymbolMode);

        // Volume is reset along with the symbol settings each time this screen's view is created.
        RallerenSDK.setVolume(RallerenSDK.DEFAULT_VOLUME);
    }

    private void updateModeControls() {
        // Checks the radio button matching the SDK's mode; a mode outside A–F would leave the
        // previous check in place.
        switch (RallerenSDK.getSymbolMode()) {
            case A:
                modeGroup.check(modeButtonA.getId());
                break;
            case B:
                modeGroup.check(modeButtonB.getId());
                break;
            case C:
                modeGroup.check(modeButtonC.getId());
                break;
            case D:
                modeGroup.check(modeButtonD.getId());
                break;
            case E:
                modeGroup.check(modeButtonE.getId());
                break;
            case F:
                modeGroup.check(modeButtonF.getId());
                break;
        }

        //enablement && disablement according to permissions
        for (int i = 0; i < modeGroup.getChildCount(); i++) {
            // Same index mapping as the range loop: child i ↔
            // SymbolConfigurations.SymbolMode.values()[i], enabled only if permitted and not
            // sending.
            boolean permitted = RallerenAppDemo.mAppsPermissions.isSymbolModePermitted(communicationDirection,
                    SymbolConfigurations.SymbolMode.values()[i]);
            boolean isStopped = !RallerenSDK.isSending();
            boolean enabled = permitted && isStopped;
            modeGroup.getChildAt(i).setEnabled(enabled);
        }
    }

    private void refreshControls() {
        // Starts the sending poll 200 ms later; it also restarts the poll, because sendingPoller
        // stops reposting once sending ends.
        handler.postDelayed(sendingPoller, 200); //'RallerenSDK.isSending()' polling
        setupSampleRateSpinner();
        updateModeControls();
        updateRangeControls();
    }

    private void startDetection() {
        RallerenSDK.addSymbolDetector(symbolDetector);
        logoAnimation.start();
    }

    private void bindViews() {
        sampleRateSpinner = (Spinner) rootView.findViewById(R.id.sprSampleRate);
        modeGroup = (RadioGroup) rootView.findViewById(R.id.rgMode);
        rangeGroup = (RadioGroup) rootView.findViewById(R.id.rgRange);
        modeButtonA = (RadioButton) rootView.findViewById(R.id.rbA);
        modeButtonB = (RadioButton) rootView.findViewById(R.id.rbB);
        modeButtonC = (RadioButton) rootView.findViewById(R.id.rbC);
        modeButtonD = (RadioButton) rootView.findViewById(R.id.rbD);
        modeButtonE = (RadioButton) rootView.findViewById(R.id.rbE);
        modeButtonF = (RadioButton) rootView.findViewById(R.id.rbF);
        LinearLayout parentLayout = (LinearLayout) rootView.findViewById(R.id.llListLayout);
        receivedListView = (ListView) rootView.findViewById(R.id.lv_tableReceived);
        clearButton = (Button) rootView.findViewById(R.id.btn_clear);
        logoAnimation = (RallerenLogoAnimation) rootView.findViewById(R.id.animationView);
    }

    private void initializeView() {
        // Controls are synced to the SDK before listeners are attached, so the programmatic check
        // and selection calls during setup do not trigger the SDK setters and detector resets.
        bindViews();
        refreshControls();
        setupListeners();
        setupReceivedTable();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_demo_symbol_receive, container, false);
        // Defaults go into the SDK before the views are initialized, because the controls read
        // their state back from the SDK.
        applyDefaultSettings();
        initializeView();
        // Registered last, after the received table exists, so the first callback has a list and
        // adapter to write into.
        startDetection();
        return rootView;
    }

    @Override
    public void onDestroy() {
        // Unregisters the detector and cancels any pending poll so neither touches this fragment's
        // views after it is destroyed.
        RallerenSDK.removeSymbolDetector(symbolDetector);
        handler.removeCallbacks(sendingPoller);
        logoAnimation.stop();
        super.onDestroy();
    }
}
