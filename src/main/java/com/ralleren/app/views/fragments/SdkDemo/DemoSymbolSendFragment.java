/*
 * Builds a send-only demo screen where the user picks a sample rate, frequency range, symbol mode,
 * volume and optional duration, then sends one integer symbol. onCreateView resets the SDK
 * settings to defaults allowed by mAppsPermissions, then binds views, installs listeners and
 * refreshes every control. Listeners write straight into RallerenSDK's static setters. The update
 * methods read the SDK getters and isSending() back to check radio buttons and enable or disable
 * controls. Send parses the typed symbol and calls RallerenSDK.send with sendCallback, and that
 * callback or the stop button unlocks the controls again.
 */
package com.ralleren.app.views.fragments.SdkDemo;

import static android.view.View.GONE;
import static android.view.View.INVISIBLE;
import static android.view.View.VISIBLE;
import static com.ralleren.app.utils.RallerenAppDemo.mAppsPermissions;
import static com.ralleren.sdk.RallerenSDK.SymbolFrequencyRange.HIGH;
import static com.ralleren.sdk.RallerenSDK.SymbolFrequencyRange.VERY_HIGH;
import static com.ralleren.sdk.RallerenSDK.getSymbolFrequencyRange;
import static com.ralleren.sdk.RallerenSDK.getSymbolMode;
import static com.ralleren.sdk.RallerenSDK.getVolume;
import static com.ralleren.sdk.RallerenSDK.isSending;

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
import com.ralleren.app.modals.demo_permissions.symbol.SymbolConfigurations;
import com.ralleren.app.utils.AppsPermissions;
import com.ralleren.sdk.RallerenSDK;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Demo screen for sending a single numeric symbol through RallerenSDK. Every control reads from and
 * writes to the SDK's static settings, and most controls are locked while isSending() is true.
 */
public class DemoSymbolSendFragment extends Fragment {

    /**
     * Spinner position doubles as an enum ordinal in several places, so these labels must stay in
     * the same order as RallerenSDK.SampleRate and SymbolConfigurations.SampleRate.
     */
    private static final String[] sampleRateLabels = new String[]{"44100 Hz", "48000 Hz"};
    /**
     * Every permission lookup in this class passes this direction, so only the send-side rules of
     * mAppsPermissions apply here.
     */
    private final AppsPermissions.CommunicationDirection communicationDirection = AppsPermissions.CommunicationDirection.SEND;

    /**
     * These SDK-side defaults are applied only when the matching SymbolConfigurations default is
     * permitted; otherwise applyDefaultSdkSettings picks a fallback.
     */
    public static final RallerenSDK.SampleRate DEFAULT_SDK_SAMPLE_RATE = RallerenSDK.SampleRate.SAMPLE_RATE_44100;
    public static final RallerenSDK.SymbolFrequencyRange DEFAULT_SDK_SYMBOL_FREQUENCY_RANGE = RallerenSDK.SymbolFrequencyRange.VERY_HIGH;
    public static final RallerenSDK.SymbolMode DEFAULT_SDK_SYMBOL_MODE = RallerenSDK.SymbolMode.D;

    /**
     * Inclusive upper limits for the symbol value, indexed by the SDK symbol mode's ordinal; which
     * table applies depends on the frequency range. For example, ordinal 0 under HIGH gives 31.
     */
    private static final int[] highRangeMaxSymbols = new int[]{31, 495, 4959, 35959, 201375, 906191};
    private static final int[] veryHighRangeMaxSymbols = new int[]{15, 119, 559, 1819, 4367, 8007};
    
    private View rootView;
    private Spinner sampleRateSpinner;
    private RadioGroup frequencyRangeGroup, symbolModeGroup;
    private SeekBar volumeSeekBar;
    private TextView volumeText;
    private RelativeLayout durationOnButton, durationOffButton;
    private LinearLayout durationLayout;
    private EditText durationInput, symbolInput;
    private ImageView sendButton, stopButton;

    /**
     * Tracks which of the two duration buttons is showing: true means a timed send, false means
     * RallerenSDK.FOREVER.
     */
    private boolean durationEnabled = false;
    /**
     * Static, so the last typed symbol is shared by every instance and kept when the view is
     * recreated; the field shows it only after a send writes it back.
     */
    static String currentSymbol = "1";

    /**
     * Seconds; converted to whole milliseconds at send time and reset to 1 whenever the duration
     * text fails to parse.
     */
    private float durationSeconds = 1f;

    /**
     * Must run before setupListeners and refreshAll, which dereference these fields; the locals
     * found here are looked up but not kept.
     */
    private void bindViews() {
        sampleRateSpinner    = rootView.findViewById(R.id.sprSampleRate);
        frequencyRangeGroup  = rootView.findViewById(R.id.rgRange);
        symbolModeGroup      = rootView.findViewById(R.id.rgMode);
        RadioButton highRangeBtn  = rootView.findViewById(R.id.rbHigh);
        RadioButton veryHighRangeBtn = rootView.findViewById(R.id.rbVeryHigh);
        RadioButton rbA      = rootView.findViewById(R.id.rbA);
        RadioButton rbB      = rootView.findViewById(R.id.rbB);
        RadioButton rbC      = rootView.findViewById(R.id.rbC);
        RadioButton rbD      = rootView.findViewById(R.id.rbD);
        RadioButton rbE      = rootView.findViewById(R.id.rbE);
        RadioButton rbF      = rootView.findViewById(R.id.rbF);
        volumeSeekBar        = rootView.findViewById(R.id.sbVolume);
        durationOnButton     = rootView.findViewById(R.id.btnDurationOn);
        durationOffButton    = rootView.findViewById(R.id.btnDurationOff);
        durationInput        = rootView.findViewById(R.id.etDuration);
        symbolInput          = rootView.findViewById(R.id.etSymbol);
        sendButton           = rootView.findViewById(R.id.btnSend);
        stopButton           = rootView.findViewById(R.id.btnStop);
        volumeText           = rootView.findViewById(R.id.tvVolume);
        durationLayout       = rootView.findViewById(R.id.llDuration);
        LinearLayout inputSymbolLayout = rootView.findViewById(R.id.llInputSymbolMessage);

        FrameLayout symbolSendRootView = rootView.findViewById(R.id.symbolSendRootView);
    }

    /**
     * The order matters: listeners are installed before refreshAll, so the refresh's check() and
     * setSelection() calls pass through them and write the same values back to the SDK.
     */
    private void initialize() {
        bindViews();
        setupListeners();
        refreshAll();
    }
    
    /**
     * Each control listener writes to RallerenSDK immediately; none of them refresh other
     * controls, which is left to the send, stop and callback paths.
     */
    private void setupListeners() {

        sampleRateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The spinner position is used directly as the SampleRate ordinal, so position 1
                // selects the second enum constant.
                RallerenSDK.setSampleRate(RallerenSDK.SampleRate.values()[position]);
            }
            @Override public void onNothingSelected(AdapterView<?> parent) { /* no-op */ }
        });
            
        // Ids not listed are ignored, so the SDK range only changes for the two known buttons.
        frequencyRangeGroup.setOnCheckedChangeListener((group, checkedId) -> {
            switch (checkedId) {
                case R.id.rbHigh:
                    RallerenSDK.setSymbolFrequencyRange(HIGH);
                    break;
                case R.id.rbVeryHigh:
                    RallerenSDK.setSymbolFrequencyRange(VERY_HIGH);
                    break;
            }
        });
            
        symbolModeGroup.setOnCheckedChangeListener((group, checkedId) -> {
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
        });
            
        // Fires for programmatic changes too, so updateVolumeDisplay's setProgress also pushes the
        // volume back into the SDK.
        volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {
                // Progress is scaled by 100: progress 75 becomes 0.75, shown as "0.75" and sent as
                // the volume.
                float value = progress / 100f;
                volumeText.setText(String.format(Locale.ENGLISH, "%.2f", value));
                RallerenSDK.setVolume(value);
            }
            @Override public void onStartTrackingTouch(SeekBar sb) { /* no-op */ }
            @Override public void onStopTrackingTouch(SeekBar sb) { /* no-op */ }
        });

        // This button is visible while the duration is enabled; tapping it turns the duration off
        // and swaps in the other button.
        durationOnButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                durationEnabled = false;
                durationOnButton.setVisibility(View.GONE);
                durationOffButton.setVisibility(View.VISIBLE);
                updateInputState();
            }
        });

        // The mirror of the handler above: it turns the duration on, and updateInputState then
        // shows the duration layout.
        durationOffButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                durationEnabled = true;
                durationOffButton.setVisibility(View.GONE);
                durationOnButton.setVisibility(View.VISIBLE);
                updateInputState();
            }
        });

        durationInput.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // no-op
            }

            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                // no-op
            }

            @Override public void afterTextChanged(Editable editable) {
                try {
                    // Any unparsable text, including an empty field, falls back to 1 second. For
                    // example, "2.5" stores 2.5f and "abc" stores 1f.
                    durationSeconds = Float.valueOf(durationInput.getText().toString());
                } catch (Exception e) {
                    durationSeconds = 1f;
                }
            }
        });

        symbolInput.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // no-op
            }

            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                // no-op
            }

            @Override public void afterTextChanged(Editable editable) {
                // Every edit updates the shared symbol text; it is parsed only when Send is
                // pressed.
                currentSymbol = symbolInput.getText().toString();
            }
        });

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Scheduled before parsing, so the send and stop buttons are re-read from
                // isSending() 200 ms later even if the input is rejected below.
                sendButton.postDelayed(new Runnable() {
                    public void run() {
                        updateSendStopButtons();
                    }
                }, 200);

                // Rewrites the field with the stored text, which fires the symbol watcher again
                // with an unchanged value.
                symbolInput.setText(currentSymbol);

                if (durationEnabled) {
                    try {
                        // Integer.valueOf throws on empty, non-numeric or out-of-int-range text;
                        // the catch shows a toast and returns before any control state is
                        // refreshed.
                        int symbol = Integer.valueOf(currentSymbol);
                        symbolInput.setEnabled(false);
                        // Seconds become truncated milliseconds: 2.5 gives 2500, while 0.0005
                        // gives 0.
                        RallerenSDK.send(symbol, sendCallback, (int) (durationSeconds * 1000f));
                        // An empty duration field was sent as the 1-second fallback, so the field
                        // is filled with "1.0" to match; this setText fires the duration watcher,
                        // which parses 1.0 again.
                        if (durationInput.getText().length() == 0) {
                            durationInput.setText(String.valueOf(durationSeconds));
                        }
                    } catch (Exception e) {
                        Toast.makeText(getActivity(), "Error: Invalid input, could not be parsed into an integer.", Toast.LENGTH_SHORT).show();
                        return;
                    }
                } else {
                    try {
                        // FOREVER (-1) is passed as the duration when the duration option is off.
                        int symbol = Integer.valueOf(currentSymbol);
                        symbolInput.setEnabled(false);
                        RallerenSDK.send(symbol, sendCallback, RallerenSDK.FOREVER);
                        if (durationInput.getText().length() == 0) {
                            durationInput.setText(String.valueOf(durationSeconds));
                        }
                    } catch (Exception e) {
                        Toast.makeText(getActivity(), "Error: Invalid input, could not be parsed into an integer.", Toast.LENGTH_SHORT).show();
                        return;
                    }
                }

                // Runs only after a successful send call, so the locks below reflect whatever
                // isSending() reports at this moment.
                updateInputState();
                updateSymbolModeState();
                updateFrequencyRangeState();
                updateSampleRateSpinnerState();
            }
        });

        stopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // After stopping, the same refresh sequence as Send runs; the stop button is then
                // disabled explicitly, on top of what updateSendStopButtons set.
                RallerenSDK.stopSending();
                updateSendStopButtons();
                stopButton.setEnabled(false);
                updateInputState();
                updateSymbolModeState();
                updateFrequencyRangeState();
                updateSampleRateSpinnerState();
            }
        });
    }

    private void updateFrequencyRangeState() {
        // Update radio group state
        switch (getSymbolFrequencyRange()) {
            // Calling check() fires the range listener, which writes the same range back to the
            // SDK.
            case HIGH:
                frequencyRangeGroup.check(R.id.rbHigh);
                break;
            case VERY_HIGH:
                frequencyRangeGroup.check(R.id.rbVeryHigh);
                break;
            }

        // Radio buttons for frequency range
        for (int i = 0; i < frequencyRangeGroup.getChildCount(); i++) {
            // Child i is matched to the i-th FrequnecyRange constant, so the radio buttons must
            // stay in enum order, and there must be no more children than constants.
            boolean supported = mAppsPermissions.isSymbolFrequencyRangePermitted(communicationDirection,
                    SymbolConfigurations.FrequnecyRange.values()[i]);

            // Disable if not supported OR currently sending
            boolean enabled = supported && !isSending();
            frequencyRangeGroup.getChildAt(i).setEnabled(enabled);
        }

        // Refresh symbol mode state as well
        updateSymbolModeState();
    }

    /**
     * Applies the tint and adapter before restoring the selection, so the selected position refers
     * to the populated labels.
     */
    private void initSampleRateSpinner() {
        updateSampleRateSpinnerState();

        sampleRateSpinner.getBackground().setColorFilter(getResources()
                .getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);

        populateSampleRateSpinner();

        // Selecting by ordinal lets the listener installed earlier write the same rate back to the
        // SDK.
        sampleRateSpinner.setSelection(RallerenSDK.getSampleRate().ordinal());
    }

    private void populateSampleRateSpinner() {
        List<CharSequence> items = new ArrayList<>();
        for (int i = 0; i < sampleRateLabels.length; i++) {
            items.add(sampleRateLabels[i]);
        }
        // Unpermitted rates stay listed but are grayed in the dropdown and refused through
        // isEnabled, so the user cannot pick them from the list.
        ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(getActivity(),
                R.layout.spinner_item, items) {
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View view = super.getDropDownView(position, convertView, parent);
                // The cast requires the root of R.layout.spinner_item to be a TextView.
                TextView tv = (TextView) view;

                boolean isPermitted = mAppsPermissions.isSymbolSampleRatePermitted(communicationDirection,
                        SymbolConfigurations.SampleRate.values()[position]);
                if (!isPermitted) {
                    tv.setTextColor(Color.LTGRAY);
                } else {
                    tv.setTextColor(Color.BLACK);
                }

                return view;
            }

            @Override
            public boolean isEnabled(int position) {
                boolean isPermitted = mAppsPermissions.isSymbolSampleRatePermitted(communicationDirection,
                        SymbolConfigurations.SampleRate.values()[position]);
                return isPermitted;
            }
        };
        adapter.setDropDownViewResource(R.layout.spinner_item);
        sampleRateSpinner.setAdapter(adapter);
    }

    /**
     * Only the enabled flag changes; the selected rate is left as it is.
     */
    private void updateSampleRateSpinnerState() {
        boolean sending = isSending();
        sampleRateSpinner.setEnabled(!sending);
    }

    /**
     * Exactly one of the two buttons is visible and enabled at a time, depending on isSending().
     */
    private void updateSendStopButtons() {
        boolean sending = isSending();
        sendButton.setEnabled(!sending);
        sendButton.setVisibility(sending ? GONE : VISIBLE);
        stopButton.setEnabled(sending);
        stopButton.setVisibility(sending ? VISIBLE : GONE);
    }

    /**
     * Called on every onCreateView, so earlier SDK settings are overwritten each time the view is
     * created. The permission checks use the SymbolConfigurations defaults, while the values set
     * come from this class's SDK defaults.
     */
    private void applyDefaultSdkSettings(){
        // If the default rate is not permitted, 48000 Hz is used without a separate permission
        // check.
        RallerenSDK.setSampleRate(mAppsPermissions.isSymbolSampleRatePermitted(communicationDirection,
                SymbolConfigurations.DEFAULT_SAMPLE_RATE) ? DEFAULT_SDK_SAMPLE_RATE
                : RallerenSDK.SampleRate.SAMPLE_RATE_48000);

        // Falls back to HIGH when the default range is not permitted.
        RallerenSDK.setSymbolFrequencyRange(mAppsPermissions.isSymbolFrequencyRangePermitted(communicationDirection,
                SymbolConfigurations.DEFAULT_SYMBOL_FREQUENCY_RANGE) ? DEFAULT_SDK_SYMBOL_FREQUENCY_RANGE
                : HIGH);

        // Falls back to the smallest permitted mode that mAppsPermissions reports.
        RallerenSDK.setSymbolMode(mAppsPermissions.isSymbolModePermitted(communicationDirection,
                SymbolConfigurations.DEFAULT_SYMBOL_MODE) ? DEFAULT_SDK_SYMBOL_MODE
                : mAppsPermissions.findTheMinimalSymbolModePermitted(communicationDirection));

        RallerenSDK.setVolume(RallerenSDK.DEFAULT_VOLUME);
    }

    /**
     * Brings the radio group in line with the SDK mode; check() fires the mode listener, which
     * sets the same mode again.
     */
    private void updateSymbolModeState() {
        // Update radio group state
        switch (getSymbolMode()) {
            case A:
                symbolModeGroup.check(R.id.rbA);
                break;
            case B:
                symbolModeGroup.check(R.id.rbB);
                break;
            case C:
                symbolModeGroup.check(R.id.rbC);
                break;
            case D:
                symbolModeGroup.check(R.id.rbD);
                break;
            case E:
                symbolModeGroup.check(R.id.rbE);
                break;
            case F:
                symbolModeGroup.check(R.id.rbF);
                break;
        }

        // Radio buttons for symbol mode
        for (int i = 0; i < symbolModeGroup.getChildCount(); i++) {
            // Child i is matched to the i-th SymbolConfigurations.SymbolMode constant, so the
            // buttons must stay in enum order.
            boolean supported = mAppsPermissions.isSymbolModePermitted(communicationDirection,
                    SymbolConfigurations.SymbolMode.values()[i]);

            // Disable if not supported OR currently sending
            boolean enabled = supported && !isSending();
            symbolModeGroup.getChildAt(i).setEnabled(enabled);
        }
    }
    
    /**
     * Locks the duration controls while sending. The layout becomes INVISIBLE rather than GONE, so
     * it keeps its space when the duration is off.
     */
    private void updateInputState() {
        boolean isSending = isSending();

        // Duration buttons state
        durationOffButton.setEnabled(!isSending);
        durationOnButton.setEnabled(!isSending);

        // durationInput state (disabled while sending, gray when duration is enabled and sending)
        durationInput.setTextColor(isSending ? Color.LTGRAY : Color.BLACK);
        durationInput.setEnabled(!isSending);
        // The last color set wins: the text is gray only when the duration is on and a send is
        // running.
        durationInput.setTextColor(durationEnabled && isSending ? Color.LTGRAY : Color.BLACK);

        // Duration visibility
        durationLayout.setVisibility(durationEnabled ? VISIBLE : INVISIBLE);
    }
    
    /**
     * Order matters: the adapter must be populated before other state is read, and the range
     * update ends by refreshing the symbol mode as well.
     */
    private void refreshAll() {
        initSampleRateSpinner();
        updateVolumeDisplay();
        updateInputState();
        updateSymbolModeState();
        updateSendStopButtons();
        updateVolumeDisplay();
        updateFrequencyRangeState();
    }

    private void updateVolumeDisplay() {
        volumeText.setText(String.format(Locale.ENGLISH, "%.2f",
                getVolume()));
        // Setting the progress fires the seek bar listener, so 0.5 becomes progress 50 and is
        // written back as 0.50.
        volumeSeekBar.setProgress((int) (getVolume() * 100));
    }

    /**
     * Both outcomes unlock the symbol field and rerun the same refresh sequence as the stop
     * button.
     */
    private final RallerenSDK.SendSymbolCallback sendCallback = new RallerenSDK.SendSymbolCallback() {

        @Override
        public void onFailure(int input) {
            // A failure reported after the screen was left has nothing to show.
            if (!isAdded()) return;
            // Chooses the message: within the limit reports a plain send failure with the value,
            // otherwise it reports the range. For example, HIGH with ordinal 0 and input 40
            // reports "0 - 31".
            if (isWithinSymbolLimit(input)) {
                Toast.makeText(getActivity(), getResources().getString(R.string.failed_send) + " " + input, Toast.LENGTH_SHORT).show();
            } else {
                // The same table lookup as isWithinSymbolLimit; any range other than HIGH uses the
                // very-high table.
                int maxSymbol = getSymbolFrequencyRange() == HIGH ?
                        highRangeMaxSymbols[getSymbolMode().ordinal()] :
                        veryHighRangeMaxSymbols[getSymbolMode().ordinal()];
                Toast.makeText(getActivity(), "Error: Symbol sent in this configuration " +
                        "must be in the range: 0 - " + maxSymbol, Toast.LENGTH_SHORT).show();
            }

            // Re-enables the field that the send handler disabled before calling send.
            symbolInput.setEnabled(true);
            updateSendStopButtons();
            updateInputState();
            updateSymbolModeState();
            updateFrequencyRangeState();
            updateSampleRateSpinnerState();
        }

        @Override
        public void onSuccess(int input) {

            symbolInput.setEnabled(true);
            updateSendStopButtons();
            updateInputState();
            updateSymbolModeState();
            updateFrequencyRangeState();
            updateSampleRateSpinnerState();
        }
    };

    /**
     * Only the upper bound is compared, against the table for the current range and mode ordinal,
     * so the limit follows the SDK settings at callback time, not at send time.
     */
    private boolean isWithinSymbolLimit(int symbolInput) {
        if (getSymbolFrequencyRange() == HIGH) {
            return symbolInput <= highRangeMaxSymbols[getSymbolMode().ordinal()];
        } else {
            return symbolInput <= veryHighRangeMaxSymbols[getSymbolMode().ordinal()];
        }
    }

    /**
     * The order matters: the view is inflated, the SDK defaults are applied, and only then are the
     * controls bound and refreshed, so the controls show the defaults.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        rootView = inflater.inflate(R.layout.fragment_demo_symbol_send, container, false);

        applyDefaultSdkSettings();

        initialize();

        return rootView;
    }
}
