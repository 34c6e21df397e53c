/*
 * Lets the user set up a sound-based data send through the static RallerenSDK settings, then start
 * and stop it. onCreateView first pushes permitted defaults into the SDK with
 * applyPermittedDefaults, then setUpViews binds every view, wires the listeners and refreshes all
 * controls from the SDK getters. Each listener writes the user's choice straight into the SDK. The
 * update methods read SDK state and RallerenSDK.isSending() back to check the matching buttons,
 * enable only permitted options and lock the settings while a send runs. bindViews must run before
 * anything else here, because all later steps use the view fields it fills.
 */
package com.ralleren.app.views.fragments.SdkDemo;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.ralleren.app.R;
import com.ralleren.app.modals.demo_permissions.data.DataConfigurations;
import com.ralleren.app.utils.AppsPermissions;
import com.ralleren.app.utils.RallerenAppDemo;
import com.ralleren.sdk.RallerenSDK;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A simple {@link Fragment} subclass.
 */
public class DemoDataSendFragment extends Fragment {

    // UI references
    // spinners
    private Spinner sampleRateSpinner;
    /**
     * Rows come from DataConfigurations.ECCLevel, but the chosen position is applied as a
     * RallerenSDK.ECCLevel ordinal.
     */
    private Spinner eccLevelSpinner;
    // groups
    private RadioGroup frequencyRangeGroup;
    /**
     * Child order must follow DataConfigurations.DataMode.values(), because updateDataModeControls
     * looks up the permission for child i with that enum's i-th constant.
     */
    private RadioGroup dataModeGroup;
    /**
     * Same order rule as dataModeGroup, against DataConfigurations.Channel.values(); its four
     * buttons are rbNone, rbOne, rbTwo and rbThree.
     */
    private RadioGroup channelGroup;
    /**
     * Held in fields so updateChannelControls can disable these buttons for some mode and range
     * combinations after the permission pass.
     */
    private RadioButton channelOneButton;
    private RadioButton channelTwoButton;
    private RadioButton channelThreeButton;
    // volume
    private SeekBar volumeSeekBar;
    // loop
    private RelativeLayout loopOnLayout;
    /**
     * Paired with loopOnLayout: only one is visible at a time. Clicking the visible one flips
     * loopEnabled and swaps which one shows.
     */
    private RelativeLayout loopOffLayout;
    // repeats
    private RelativeLayout repeatsOnLayout;
    /**
     * Same pairing as the loop layouts; these clicks also show or hide repeatsInputLayout.
     */
    private RelativeLayout repeatsOffLayout;
    // input
    private EditText intervalInput;
    /**
     * Each edit is parsed into repeatCount, and messageInput's edits are copied into
     * messageToSend.
     */
    private EditText repeatsInput;
    private EditText messageInput;
    // buttons
    private ImageView sendButton;
    private ImageView stopButton;
    // layouts
    private LinearLayout intervalLayout;
    private LinearLayout repeatsLayout;
    /**
     * Shown only while repeatsEnabled is true; INVISIBLE rather than GONE keeps its space in the
     * layout.
     */
    private LinearLayout repeatsInputLayout;
    // extra labels
    private TextView volumeLabel;

    /**
     * Set in onCreateView before setUpViews, since bindViews finds every view through it.
     */
    private View rootView;

    /**
     * Labels for the sample rate spinner; their order is fixed by sampleRateLabels below.
     */
    private static final String samplerate44 = "44100 Hz";
    private static final String samplerate48 = "48000 Hz";
    /**
     * Order must match RallerenSDK.SampleRate and DataConfigurations.SampleRate, since spinner
     * positions index both enums.
     */
    private static final String[] sampleRateLabels = new String[]{
            samplerate44,
            samplerate48
    };

    /**
     * Every permission query here asks about the SEND direction.
     */
    private final AppsPermissions.CommunicationDirection direction = AppsPermissions.CommunicationDirection.SEND;
    /**
     * When true, a looped send gets repeatCount as its count; when false it gets
     * RallerenSDK.FOREVER.
     */
    private boolean repeatsEnabled = false;
    /**
     * Chooses between sendInLoop and a single send, and shows the interval and repeats rows.
     */
    private boolean loopEnabled = false;
    /**
     * Passed to sendInLoop. The first edit of intervalInput replaces it, and text that does not
     * parse sets it to 0.5.
     */
    private float interval = 1;

    /**
     * Static, so the text outlives this view and is shared by every instance. The send handler
     * writes it back into messageInput.
     */
    static String messageToSend="abcd";
    /**
     * Static like messageToSend; 3 is also the value used when the repeats field is empty or does
     * not parse.
     */
    private static int repeatCount = 3;

    /**
     * here u can see some of the default configurations that will be used
     * make sure to check the permissions first
     */
    public static final RallerenSDK.SampleRate DEFAULT_SDK_SAMPLE_RATE = RallerenSDK.SampleRate.SAMPLE_RATE_44100;
    /**
     * applyPermittedDefaults uses each of these only if the matching DataConfigurations default is
     * permitted; otherwise it picks a fallback.
     */
    public static final RallerenSDK.DataFrequencyRange DEFAULT_SDK_DATA_FREQUENCY_RANGE = RallerenSDK.DataFrequencyRange.VERY_HIGH;
    public static final RallerenSDK.ECCLevel DEFAULT_SDK_ECC_LEVEL = RallerenSDK.ECCLevel.MID;
    public static final RallerenSDK.DataMode DEFAULT_SDK_DATA_MODE = RallerenSDK.DataMode.B;
    public static final RallerenSDK.Channel DEFAULT_SDK_CHANNEL = RallerenSDK.Channel.NONE;

    /**
     * Listeners are attached before the refresh, so the checks, selections and seek bar progress
     * set by the refresh can fire them. They then write back values just read from the SDK.
     */
    private void setUpViews() {
        // initialize all references
        bindViews();

        // setup handlers
        setUpListeners();

        refreshAllControls();
    }

    public DemoDataSendFragment() {
        // Required empty public constructor
        super();
    }

    /**
     * applyPermittedDefaults runs on every view creation, so choices made in an earlier view are
     * replaced by the permitted defaults before the controls are drawn.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        rootView = inflater.inflate(R.layout.fragment_demo_data_send, container, false);

        applyPermittedDefaults();
        setUpViews();
        return rootView;
    }

    /**
     * Both outcomes re-enable the message field and refresh every control from isSending(),
     * unlocking the settings locked during the send; a failure also shows the data that was sent in
     * a toast.
     */
    private final RallerenSDK.SendDataCallback sendCallback = new RallerenSDK.SendDataCallback() {
        // These refreshes run at once, unlike the 200 ms delayed button refresh in the send
        // handler.
        @Override
        public void onSuccess(String data) {
            messageInput.setEnabled(true);
            updateSendStopButtons();
            updateLoopControls();
            updateChannelControls();
            updateDataModeControls();
            updateFrequencyControls();
            updateSampleRateSpinnerEnabled();
            updateEccSpinnerEnabled();
        }

        @Override
        public void onFailure(String data) {
            // A failure reported after the screen was left has nothing to show.
            if (!isAdded()) return;
            // The toast shows the failed_send string, a space, then the data the SDK passed back.
            Toast.makeText(getActivity(), getResources().getString(R.string.failed_send) + " " + data, Toast.LENGTH_SHORT).show();
            messageInput.setEnabled(true);
            updateSendStopButtons();
            updateLoopControls();
            updateChannelControls();
            updateDataModeControls();
            updateFrequencyControls();
            updateSampleRateSpinnerEnabled();
            updateEccSpinnerEnabled();
        }
    };

    /**
     * Works in three passes. It checks the button for the SDK's channel, then enables each button
     * only if it is permitted and no send is running, then disables some buttons for certain mode
     * and range settings. The last pass only disables. For example, with mode A, channel NONE and
     * every channel permitted, only rbNone stays enabled.
     */
    private void updateChannelControls() {

        // 1) Reflect current selection
        switch (RallerenSDK.getChannel()) {
            case NONE:
                channelGroup.check(R.id.rbNone);
                break;
            case CHANNEL_ONE:
                channelGroup.check(R.id.rbOne);
                break;
            case CHANNEL_TWO:
                channelGroup.check(R.id.rbTwo);
                break;
            case CHANNEL_THREE:
                channelGroup.check(R.id.rbThree);
                break;
        }

        // 2) Toggle enabled state from permissions + sending state
        for (int i = 0; i < channelGroup.getChildCount(); i++) {
            boolean isPermitted = RallerenAppDemo.mAppsPermissions
                    .isChannelPermitted(
                            direction,
                            DataConfigurations.Channel.values()[i]
                    );
            boolean isSending = RallerenSDK.isSending();
            channelGroup.getChildAt(i).setEnabled(isPermitted && !isSending);
        }
        // In mode A with no channel chosen, channels one to three cannot be picked, even when
        // permitted.
        if(RallerenSDK.getDataMode() == RallerenSDK.DataMode.A && RallerenSDK.getChannel() == RallerenSDK.Channel.NONE){
            channelOneButton.setEnabled(false);
            channelTwoButton.setEnabled(false);
            channelThreeButton.setEnabled(false);
        }
        // The very high range, and modes D and E, rule out channel three. setEnabled(false) only
        // blocks new taps; a channel already checked stays selected.
        if(RallerenSDK.getDataFrequencyRange() == RallerenSDK.DataFrequencyRange.VERY_HIGH || RallerenSDK.getDataMode() == RallerenSDK.DataMode.D|| RallerenSDK.getDataMode() == RallerenSDK.DataMode.E){
            channelThreeButton.setEnabled(false);
        }
    }

    /**
     * Ends with a channel refresh, because which channels can be picked depends on the data mode.
     */
    private void updateDataModeControls() {

        // 1) Reflect current mode
        switch (RallerenSDK.getDataMode()) {
            // Each check() fires dataModeGroup's listener, which sets the same mode and refreshes
            // the channels.
            case A: dataModeGroup.check(R.id.rbA); break;
            case B: dataModeGroup.check(R.id.rbB); break;
            case C: dataModeGroup.check(R.id.rbC); break;
            case D: dataModeGroup.check(R.id.rbD); break;
            case E: dataModeGroup.check(R.id.rbE); break;
        }

        // 2) Disable buttons not permitted
        for (int i = 0; i < dataModeGroup.getChildCount(); i++) {
            boolean isPermitted = RallerenAppDemo.mAppsPermissions
                    .isDataModePermitted(
                            direction,
                            DataConfigurations.DataMode.values()[i]
                    );
            boolean isSending = RallerenSDK.isSending();
            dataModeGroup.getChildAt(i).setEnabled(isPermitted && !isSending);
        }

        updateChannelControls();
    }

    /**
     * One row per DataConfigurations.ECCLevel, labelled by its toString(). Rows that are not
     * permitted are drawn light grey and return false from isEnabled, so they cannot be picked
     * from the dropdown.
     */
    private void setUpEccSpinner() {
        List<CharSequence> eccLevels = new ArrayList<>();
        for (DataConfigurations.ECCLevel level : DataConfigurations.ECCLevel.values()) {
            eccLevels.add(level.toString());
        }

        ArrayAdapter<CharSequence> adapter =
                new ArrayAdapter<CharSequence>(getActivity(), R.layout.spinner_item, eccLevels) {
                    @Override
                    public View getDropDownView(int position, View convertView, ViewGroup parent) {
                        View view = super.getDropDownView(position, convertView, parent);
                        // The cast holds because an ArrayAdapter built with only a layout id needs
                        // that layout to be a TextView.
                        TextView tv = (TextView) view;
                        if (!RallerenAppDemo.mAppsPermissions
                                .isECCLevelPermitted(
                                        direction,
                                        DataConfigurations.ECCLevel.values()[position]
                                )) {
                            tv.setTextColor(Color.LTGRAY);
                        } else {
                            tv.setTextColor(Color.BLACK);
                        }
                        return view;
                    }

                    @Override
                    public boolean isEnabled(int position) {
                        return RallerenAppDemo.mAppsPermissions
                                .isECCLevelPermitted(
                                        direction,
                                        DataConfigurations.ECCLevel.values()[position]
                                );
                    }
                };
        // The same layout draws the closed spinner and its dropdown rows.
        adapter.setDropDownViewResource(R.layout.spinner_item);
        eccLevelSpinner.setAdapter(adapter);
    }



    // Call this any time data-sending starts or stops:
    private void updateEccSpinnerEnabled() {
        // Locks the whole spinner during a send, whatever the permissions say.
        boolean isSending = RallerenSDK.isSending();
        eccLevelSpinner.setEnabled(!isSending);
    }


    /**
     * Every listener writes straight to the SDK. The range and mode listeners then refresh the
     * channel buttons, because those settings limit which channels can be picked.
     */
    private void setUpListeners() {
        sampleRateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Spinner position indexes RallerenSDK.SampleRate.values(), so sampleRateLabels
                // must list rates in that enum's order.
                RallerenSDK.setSampleRate(RallerenSDK.SampleRate.values()[position]);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });

        frequencyRangeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // An id other than the two range buttons leaves the SDK range unchanged, but the
                // channels are still refreshed.
                switch (checkedId) {
                    case R.id.rbHigh:
                        RallerenSDK.setDataFrequencyRange(RallerenSDK.DataFrequencyRange.HIGH);
                        break;
                    case R.id.rbVeryHigh:
                        RallerenSDK.setDataFrequencyRange(RallerenSDK.DataFrequencyRange.VERY_HIGH);
                        break;
                }
                updateChannelControls();
            }
        });

        eccLevelSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position indexes RallerenSDK.ECCLevel.values(), while the adapter rows and
                // permission checks use DataConfigurations.ECCLevel.values(); both enums must list
                // levels in the same order.
                RallerenSDK.setECCLevel(RallerenSDK.ECCLevel.values()[position]);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });

        dataModeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Mode A, D and E each restrict channels, so the refresh below follows every
                // change.
                switch (checkedId) {
                    case R.id.rbA:
                        RallerenSDK.setDataMode(RallerenSDK.DataMode.A);
                        break;
                    case R.id.rbB:
                        RallerenSDK.setDataMode(RallerenSDK.DataMode.B);
                        break;
                    case R.id.rbC:
                        RallerenSDK.setDataMode(RallerenSDK.DataMode.C);
                        break;
                    case R.id.rbD:
                        RallerenSDK.setDataMode(RallerenSDK.DataMode.D);
                        break;
                    case R.id.rbE:
                        RallerenSDK.setDataMode(RallerenSDK.DataMode.E);
                        break;
                }
                updateChannelControls();
            }
        });

        channelGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // If checkedId matches none of the four ids, as with the -1 a cleared RadioGroup
                // reports, null is passed to setChannel.
                RallerenSDK.Channel ch = null;
                switch (checkedId) {
                    case R.id.rbNone:
                        ch = RallerenSDK.Channel.NONE;
                        break;
                    case R.id.rbOne:
                        ch = RallerenSDK.Channel.CHANNEL_ONE;
                        break;
                    case R.id.rbTwo:
                        ch = RallerenSDK.Channel.CHANNEL_TWO;
                        break;
                    case R.id.rbThree:
                        ch = RallerenSDK.Channel.CHANNEL_THREE;
                        break;
                }
                RallerenSDK.setChannel(ch);
            }
        });
        // Example: progress 37 gives 0.37 and the label "0.37". Locale.ENGLISH keeps a dot as the
        // decimal mark on every device. fromUser is ignored, so programmatic setProgress calls run
        // this too.
        volumeSeekBar.setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar,
                                                  int progress,
                                                  boolean fromUser) {
                        // Map progress (0–100) into a 0.0–1.0 volume range
                        float volume = (float) progress / 100.0f;
                        // Update the label to show the new volume value
                        volumeLabel.setText(
                                String.format(Locale.ENGLISH, "%.2f", volume)
                        );
                        // Send the volume change to the SDK
                        RallerenSDK.setVolume(volume);
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        // no behavior needed here
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // no behavior needed here
                    }
                }
        );

        // The visible "on" layout turns the loop off; updateLoopControls then hides the interval
        // and repeats rows.
        loopOnLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loopEnabled = false;
                loopOnLayout.setVisibility(View.GONE);
                loopOffLayout.setVisibility(View.VISIBLE);
                updateLoopControls();
            }
        });

        loopOffLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loopEnabled = true;
                loopOffLayout.setVisibility(View.GONE);
                loopOnLayout.setVisibility(View.VISIBLE);
                updateLoopControls();
            }
        });

        // Unlike the loop toggles, this sets the visibility of the repeats input directly instead
        // of calling updateLoopControls.
        repeatsOnLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                repeatsEnabled = false;
                repeatsOnLayout.setVisibility(View.GONE);
                repeatsOffLayout.setVisibility(View.VISIBLE);
                repeatsInputLayout.setVisibility(View.INVISIBLE);
            }
        });

        repeatsOffLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                repeatsEnabled = true;
                repeatsOffLayout.setVisibility(View.GONE);
                repeatsOnLayout.setVisibility(View.VISIBLE);
                repeatsInputLayout.setVisibility(View.VISIBLE);
            }
        });

        // Float.valueOf accepts text such as "2.5" or "1e1". Empty text, "." or "abc" throws, and
        // the catch sets 0.5.
        intervalInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                try {
                    interval = Float.valueOf(intervalInput.getText().toString());
                } catch (Exception e) {
                    interval=0.5f;
                }
            }
        });

        // Examples: "7" gives 7, and "" gives 3. "-2" parses to -2. "99999999999" overflows int
        // and throws NumberFormatException, which also gives 3.
        repeatsInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                // An empty field, or text that does not parse as an int, means 3 repeats.
                if (s.length() == 0) repeatCount=3;
                else {
                    try {
                        repeatCount = Integer.valueOf(repeatsInput.getText().toString());
                    } catch (NumberFormatException e) {
                        repeatCount = 3;
                    }
                }
            }
        });

        // Keeps the static messageToSend in step with the field on each edit.
        messageInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                messageToSend = messageInput.getText().toString();
            }
        });



        // The button refresh is posted 200 ms ahead, so it reads RallerenSDK.isSending() after the
        // send call below has been made; the other controls are refreshed at the end of this
        // handler.
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Delay the UI update slightly
                sendButton.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        updateSendStopButtons();
                    }
                }, 200); // 200ms delay before refreshing the send/stop buttons
                // Re-enabled by sendCallback on success or failure.
                messageInput.setEnabled(false);
                // An empty field is filled with the value in use, for example "1.0". The watcher
                // then parses it back to the same number, so the value sent does not change.
                if(intervalInput.getText().length() == 0) intervalInput.setText(String.valueOf(interval));
                if(repeatsInput.getText().length() == 0) repeatsInput.setText(String.valueOf(repeatCount));
                // Puts the static message back into the field. Its watcher then sets messageToSend
                // to the same text.
                messageInput.setText(messageToSend);
                // sendCallback receives the result of either branch.
                if (loopEnabled) {
                    // FOREVER (-1) repeats without limit
                    RallerenSDK.sendInLoop(
                            messageToSend,
                            sendCallback,
                            interval,
                            repeatsEnabled ? repeatCount
                                    : RallerenSDK.FOREVER
                    );
                } else {
                    RallerenSDK.send(messageToSend, sendCallback);
                }
                // Runs after the send call, so isSending() can report the new send and lock the
                // settings.
                updateLoopControls();
                updateChannelControls();
                updateDataModeControls();
                updateFrequencyControls();
                updateSampleRateSpinnerEnabled();
                updateEccSpinnerEnabled();
            }
        });


        // Stops the SDK first, so the refreshes below read the state after stopping.
        stopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RallerenSDK.stopSending();
                updateSendStopButtons();
                // Disables stop even if isSending() still reports true right after stopSending
                // returns.
                stopButton.setEnabled(false);
                updateLoopControls();
                updateChannelControls();
                updateDataModeControls();
                updateFrequencyControls();
                updateSampleRateSpinnerEnabled();
                updateEccSpinnerEnabled();
            }
        });
    }

    /**
     * Locks the loop and repeats toggles and both inputs while a send runs, and sets which rows
     * are visible from loopEnabled and repeatsEnabled.
     */
    private void updateLoopControls() {
        // gather current state
        boolean isSending = RallerenSDK.isSending();

        // 1) Disable/enable buttons themselves
        loopOffLayout.setEnabled(!isSending);
        loopOnLayout.setEnabled(!isSending);
        // This colour is replaced in step 3 below, where grey also needs loopEnabled.
        intervalInput.setTextColor(isSending ? Color.LTGRAY : Color.BLACK);
        intervalInput.setEnabled(!isSending);
        repeatsInput.setEnabled(!isSending);
        repeatsOffLayout.setEnabled(!isSending);
        repeatsOnLayout.setEnabled(!isSending);

        // 2) Toggle visibility of the inputs
        repeatsInputLayout.setVisibility(
                repeatsEnabled ? View.VISIBLE : View.INVISIBLE
        );

        // 3) Grey out inputs while sending
        intervalInput.setTextColor(
                isSending && loopEnabled
                        ? Color.LTGRAY
                        : Color.BLACK
        );
        // For example, while sending with loop off, both inputs stay black but are still disabled
        // above.
        repeatsInput.setTextColor(
                isSending && loopEnabled
                        ? Color.LTGRAY
                        : Color.BLACK
        );

        // The interval and repeats rows appear only in loop mode; INVISIBLE keeps their space in
        // the layout.
        intervalLayout.setVisibility(loopEnabled?View.VISIBLE:View.INVISIBLE);
        repeatsLayout.setVisibility(loopEnabled?View.VISIBLE:View.INVISIBLE);
    }

    /**
     * After its own buttons, it refreshes the data modes, which refresh the channels, and then
     * refreshes the channels once more.
     */
    private void updateFrequencyControls() {
        // reflect current
        switch (RallerenSDK.getDataFrequencyRange()) {
            case HIGH:
                frequencyRangeGroup.check(R.id.rbHigh);
                break;
            case VERY_HIGH:
                frequencyRangeGroup.check(R.id.rbVeryHigh);
                break;
        }

        // disable based on permissions + sending state
        for (int i = 0; i < frequencyRangeGroup.getChildCount(); i++) {
            // Child i is matched to DataConfigurations.FrequnecyRange.values()[i], so the group's
            // buttons must follow that enum's order.
            boolean isPermitted = RallerenAppDemo.mAppsPermissions.isDataFrequencyRangePermitted(direction,DataConfigurations.FrequnecyRange.values()[i]);
            boolean isSending = RallerenSDK.isSending();
            frequencyRangeGroup.getChildAt(i)
                    .setEnabled(isPermitted && !isSending);
        }
        updateDataModeControls();
        updateChannelControls();
    }


    /**
     * Sets the spinners' enabled state, tints their backgrounds white, builds both adapters, then
     * selects the rows for the SDK's current values. The selection uses RallerenSDK enum ordinals,
     * so those enums must list values in the same order as the adapter rows.
     */
    private void populateSpinners() {

        updateSampleRateSpinnerEnabled();
        updateEccSpinnerEnabled();

        sampleRateSpinner.getBackground().setColorFilter(
                getResources().getColor(R.color.white),
                PorterDuff.Mode.SRC_ATOP);
        eccLevelSpinner.getBackground().setColorFilter(
                getResources().getColor(R.color.white),
                PorterDuff.Mode.SRC_ATOP);


        setUpSampleRateSpinner();
        setUpEccSpinner();

        RallerenSDK.SampleRate currentSdkSampleRate = RallerenSDK.getSampleRate();
        // If the SDK returns the enum's second constant, ordinal 1 selects the second label in
        // sampleRateLabels.
        sampleRateSpinner.setSelection(currentSdkSampleRate.ordinal());

        RallerenSDK.ECCLevel currentSdkEccLevel = RallerenSDK.getECCLevel();
        eccLevelSpinner.setSelection(currentSdkEccLevel.ordinal());
    }


    /**
     * Like setUpEccSpinner, but the labels come from the fixed sampleRateLabels array and
     * permissions from DataConfigurations.SampleRate.
     */
    private void setUpSampleRateSpinner() {
        // build the labels
        List<CharSequence> sampleRates = new ArrayList<>();
        for (int i = 0; i < sampleRateLabels.length; i++) {
            sampleRates.add(sampleRateLabels[i]);
        }

        // create the adapter, disabling non-permitted entries
        ArrayAdapter<CharSequence> adapter =
                new ArrayAdapter<CharSequence>(
                        getActivity(),
                        R.layout.spinner_item,
                        sampleRates
                ) {
                    @Override
                    public View getDropDownView(int position, View convertView, ViewGroup parent) {
                        View view = super.getDropDownView(position, convertView, parent);
                        TextView tv = (TextView) view;
                        // The row position picks the DataConfigurations.SampleRate constant, so
                        // the labels must follow that enum's order.
                        if (!RallerenAppDemo.mAppsPermissions
                                .isDataSampleRatePermitted(
                                        direction,
                                        DataConfigurations.SampleRate.values()[position]
                                )) {
                            tv.setTextColor(Color.LTGRAY);
                        } else {
                            tv.setTextColor(Color.BLACK);
                        }
                        return view;
                    }

                    @Override
                    public boolean isEnabled(int position) {
                        // Returning false stops the user from picking this rate in the dropdown.
                        return RallerenAppDemo.mAppsPermissions
                                .isDataSampleRatePermitted(
                                        direction,
                                        DataConfigurations.SampleRate.values()[position]
                                );
                    }
                };

        adapter.setDropDownViewResource(R.layout.spinner_item);
        sampleRateSpinner.setAdapter(adapter);
    }


    /** Call this any time send/stop state changes so the spinner greys out when busy. */
    private void updateSampleRateSpinnerEnabled() {
        // Disables the spinner while sending, so the rate cannot change during a send.
        boolean isSending = RallerenSDK.isSending();
        sampleRateSpinner.setEnabled(!isSending);
    }

    /**
     * Exactly one of send and stop is shown. GONE removes the hidden one from the layout, so the
     * other takes its place.
     */
    private void updateSendStopButtons() {
        boolean sending= RallerenSDK.isSending();
        sendButton.setEnabled(!sending);
        sendButton.setVisibility(sending?View.GONE:View.VISIBLE);
        stopButton.setEnabled(sending);
        stopButton.setVisibility(sending?View.VISIBLE:View.GONE);
    }

    /**
     * For each setting, it asks whether the DataConfigurations default is permitted, then applies
     * the matching RallerenSDK default or a fallback. Sample rate falls back to 48000 and range
     * falls back to HIGH without a permission check. ECC, mode and channel take the findTheMinimal
     * results from AppsPermissions. Volume is always reset to DEFAULT_VOLUME.
     */
    private void applyPermittedDefaults() {
        // — Sample Rate —
        RallerenSDK.SampleRate srToUse = RallerenAppDemo.mAppsPermissions
                .isDataSampleRatePermitted(
                        direction,
                        DataConfigurations.DEFAULT_SAMPLE_RATE
                )
                ? DEFAULT_SDK_SAMPLE_RATE
                : RallerenSDK.SampleRate.SAMPLE_RATE_48000;
        // Must run before setUpViews, whose refresh reads these SDK values to select and check the
        // controls.
        RallerenSDK.setSampleRate(srToUse);

        // — Data Frequency Range —
        RallerenSDK.DataFrequencyRange drToUse = RallerenAppDemo.mAppsPermissions
                .isDataFrequencyRangePermitted(
                        direction,
                        DataConfigurations.DEFAULT_DATA_FREQUENCY_RANGE
                )
                ? DEFAULT_SDK_DATA_FREQUENCY_RANGE
                : RallerenSDK.DataFrequencyRange.HIGH;
        RallerenSDK.setDataFrequencyRange(drToUse);

        // — ECC Level —
        RallerenSDK.ECCLevel eccToUse = RallerenAppDemo.mAppsPermissions
                .isECCLevelPermitted(
                        direction,
                        DataConfigurations.DEFAULT_ECC_LEVEL
                )
                ? DEFAULT_SDK_ECC_LEVEL
                : RallerenAppDemo.mAppsPermissions
                .findTheMinimalDataEccLevelPermitted(direction);
        // The fallback comes from findTheMinimalDataEccLevelPermitted for the SEND direction.
        RallerenSDK.setECCLevel(eccToUse);

        // — Data Mode —
        RallerenSDK.DataMode modeToUse = RallerenAppDemo.mAppsPermissions
                .isDataModePermitted(
                        direction,
                        DataConfigurations.DEFAULT_DATA_MODE
                )
                ? DEFAULT_SDK_DATA_MODE
                : RallerenAppDemo.mAppsPermissions
                .findTheMinimalDataModePermitted(direction);
        // Set before the channel, whose buttons depend on the mode once the controls are
        // refreshed.
        RallerenSDK.setDataMode(modeToUse);

        // — Channel —
        RallerenSDK.Channel chToUse = RallerenAppDemo.mAppsPermissions
                .isChannelPermitted(
                        direction,
                        DataConfigurations.DEFAULT_CHANNEL
                )
                ? DEFAULT_SDK_CHANNEL
                : RallerenAppDemo.mAppsPermissions
                .findTheMinimalDataChannelPermitted(direction);
        // The fallback comes from findTheMinimalDataChannelPermitted for the SEND direction.
        RallerenSDK.setChannel(chToUse);

        // — Volume —
        RallerenSDK.setVolume(RallerenSDK.DEFAULT_VOLUME);
    }

    /**
     * Brings every control in line with the SDK's current settings and sending state.
     */
    private void refreshAllControls() {
        // re-populate spinners (which also updates their enabled/permitted rows)
        populateSpinners();

        // re-check the toggle buttons & all enable-disable logic
        updateChannelControls();
        updateVolumeDisplay();       // update the volume state
        updateLoopControls();
        updateDataModeControls();
        updateSendStopButtons();
        updateVolumeDisplay();

        // Runs last, and it also refreshes the modes and channels, so those end up matching the
        // final range.
        updateFrequencyControls();
    }



    /**
     * Example: volume 0.75 shows "0.75" and sets progress 75. The cast truncates, so 0.567 gives
     * progress 56, and the seek bar listener then writes 0.56 back to the SDK.
     */
    private void updateVolumeDisplay() {
        // show current volume value in the TextView
        volumeLabel.setText(
                String.format(Locale.ENGLISH, "%.2f", RallerenSDK.getVolume())
        );
        // set the SeekBar progress (0–100)
        volumeSeekBar.setProgress(
                (int) (RallerenSDK.getVolume() * 100)
        );
    }


    /**
     * Fills every view field from rootView. It must run before any listener or update method that
     * uses them.
     */
    private void bindViews() {
        // spinners
        sampleRateSpinner = rootView.findViewById(R.id.sprSampleRate);
        eccLevelSpinner   = rootView.findViewById(R.id.sprEccLevel);

        // groups & buttons
        frequencyRangeGroup     = rootView.findViewById(R.id.rgRange);
        dataModeGroup           = rootView.findViewById(R.id.rgMode);
        channelGroup            = rootView.findViewById(R.id.rgChannel);
        RadioButton channelNoneButton = rootView.findViewById(R.id.rbNone);
        channelOneButton        = rootView.findViewById(R.id.rbOne);
        channelTwoButton        = rootView.findViewById(R.id.rbTwo);
        channelThreeButton      = rootView.findViewById(R.id.rbThree);
        RadioButton frequencyHighButton = rootView.findViewById(R.id.rbHigh);
        RadioButton frequencyVeryHighButton = rootView.findViewById(R.id.rbVeryHigh);
        RadioButton dataModeAButton     = rootView.findViewById(R.id.rbA);
        RadioButton dataModeBButton     = rootView.findViewById(R.id.rbB);
        RadioButton dataModeCButton     = rootView.findViewById(R.id.rbC);
        RadioButton dataModeDButton     = rootView.findViewById(R.id.rbD);
        RadioButton dataModeEButton     = rootView.findViewById(R.id.rbE);

        // volume
        volumeSeekBar           = rootView.findViewById(R.id.sbVolume);

        // loop
        loopOnLayout            = rootView.findViewById(R.id.btnLoopOn);
        loopOffLayout           = rootView.findViewById(R.id.btnLoopOff);

        // repeats
        repeatsOnLayout         = rootView.findViewById(R.id.btnRepeatsOn);
        repeatsOffLayout        = rootView.findViewById(R.id.btnRepeatsOff);

        // inputs
        intervalInput           = rootView.findViewById(R.id.etInterval);
        messageInput            = rootView.findViewById(R.id.etMessage);
        repeatsInput            = rootView.findViewById(R.id.etRepeats);

        // action buttons
        sendButton              = rootView.findViewById(R.id.btnSend);
        stopButton              = rootView.findViewById(R.id.btnStop);

        // layouts
        intervalLayout          = rootView.findViewById(R.id.llInterval);
        repeatsLayout           = rootView.findViewById(R.id.llRepeats);
        repeatsInputLayout      = rootView.findViewById(R.id.lletRepeats);

        // extra labels
        volumeLabel             = rootView.findViewById(R.id.tvVolume);

        // looked up but not used
        LinearLayout configurationsLayout   = rootView.findViewById(R.id.llConfigurations);
        LinearLayout messageLayout          = rootView.findViewById(R.id.llInputDataMessage);
        FrameLayout rootLayout              = rootView.findViewById(R.id.dataSendRootView);
    }



}
