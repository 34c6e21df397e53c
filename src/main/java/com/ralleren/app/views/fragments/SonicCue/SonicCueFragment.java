/*
 * Runs the listening screen's toggle. A tap, or onDetected, either adds or removes three SDK
 * callbacks: the symbol linker's detector, the data linker's listener and this screen's own
 * detector. It records the result in the symbol linker's running flag, which updateButtonText,
 * onCreateView and onResume read back. onCreateView sets the SDK data, symbol and frequency modes
 * and fades the button in, and onResume starts listening if it is off. The screen's own detector
 * counts symbol 10 and, once it has enough, hands over to the welcome screen and removes itself.
 */
package com.ralleren.app.views.fragments.SonicCue;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.ralleren.app.R;
import com.ralleren.app.utils.DataLinkerManager;
import com.ralleren.app.utils.RallerenAppDemo;
import com.ralleren.app.utils.SymbolLinkerManager;
import com.ralleren.app.views.activities.MainActivity;
import com.ralleren.sdk.RallerenSDK;

/**
 * Screen that switches listening for audio symbols on and off. Hearing symbol 10 enough times
 * while waiting opens the welcome screen. The waiting flag is static, so every instance shares
 * it.
 */
public class SonicCueFragment extends Fragment {

    private ImageView glowImage;
    RelativeLayout startButton, animationView;
    TextView statusText;
    private View rootView;
    /**
     * Set false when the handover fires, so later symbol 10 hearings are ignored;
     * SonicCueWelcomeFragment sets it back to true in its onStop.
     */
    protected static boolean mIsWaitingForWelcome = true;

    /**
     * Only this screen's detector; the other detector lives in SymbolLinkerManager. It is created
     * in setupListeners, so it is null until onCreateView has run.
     */
    RallerenSDK.SymbolDetector symbolDetector;
    /**
     * Counts symbol 10 hearings while waiting; reset to zero at the handover.
     */
    protected int mWelcomeSymbolCounter = 0;


    /**
     * Runs after the welcome screen has been started. It removes this fragment by the tag
     * "SonicCueFragment" if found, clears SDK registrations and the running flag through
     * onDestroy, and marks the welcome screen as waiting for cues before the removal is committed.
     */
    private void returnToWelcome() {
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        Fragment soniccue = fragmentManager.findFragmentByTag("SonicCueFragment");
        if(soniccue != null)
            fragmentTransaction.remove(soniccue);
        onDestroy();
        SonicCueWelcomeFragment.mIsWaitingForCue = true;
        fragmentTransaction.commit();
    }

    // bind views in view hierarchy
    private void bindViews(){
        startButton = (RelativeLayout) rootView.findViewById(R.id.buttonStartService);
        statusText = (TextView) rootView.findViewById(R.id.tvBtnService);
        animationView = (RelativeLayout) rootView.findViewById(R.id.animationView);
        ImageView ivAnimation = (ImageView) rootView.findViewById(R.id.ivRallerenBall);
        glowImage = (ImageView) rootView.findViewById(R.id.ivRallerenBallGlow);
    }

    // initialize layout
    private void initialize() {
        // Order matters: resetVisibility and setupListeners read the views bound here, and
        // setupListeners must run before any click can use symbolDetector.
        bindViews();
        resetVisibility();
        setupListeners();
    }

    private void setupListeners() {
        symbolDetector = new RallerenSDK.SymbolDetector() {
            @Override
            public void onSymbolDetected(int symbol) {
                // Symbols other than 10, and any symbol after the handover, are ignored. The first
                // eight hearings take the counter from 0 to 8, so the ninth hearing finds 8 and
                // triggers the handover.
                if(symbol == 10 && mIsWaitingForWelcome) {
                    if(mWelcomeSymbolCounter < 8)
                        mWelcomeSymbolCounter++;
                    else if(mWelcomeSymbolCounter >=  8 ) {
                        mIsWaitingForWelcome = false;
                        mWelcomeSymbolCounter = 0;
                        // The detector is removed before the screen changes, and the flag above is
                        // already false, so a burst of symbol 10 does not start the welcome screen
                        // a second time.
                        RallerenSDK.removeSymbolDetector(symbolDetector);
                        SonicCueWelcomeFragment fragment = new SonicCueWelcomeFragment();
                        ((MainActivity) getActivity()).startFragment(fragment, "SonicCueWelcomeFragment");
                        returnToWelcome();
                    }
                }
            }
        };

        // Start button on click
        startButton.setOnClickListener(new View.OnClickListener() {
            // Toggle listening for audio symbols
            @Override
            public void onClick(View v) {
                // The running flag decides which way the toggle goes. Each branch adds or removes
                // the same three callbacks and then flips the flag, so a second tap undoes the
                // first.
                if (!SymbolLinkerManager.getInstance(SonicCueFragment.this).isRunningInBackground()) {

                    // service is not running meaning symbol detector not added
                    // add the symbol detector to Ralleren
                    RallerenSDK.addSymbolDetector(SymbolLinkerManager.getInstance(SonicCueFragment.this).mSymbolDetector);
                    RallerenSDK.addDataListener(DataLinkerManager.getInstance(SonicCueFragment.this).mOnDataReceivedListener);
                    RallerenSDK.addSymbolDetector(symbolDetector);
                    SymbolLinkerManager.getInstance(SonicCueFragment.this).setRunningInBackground(true);

                    // animate button up
                    animateListeningStatus("Stop Listening");
                    // Reports the switch into listening mode through the app's event manager; only
                    // this branch and resumeListening send it.
                    RallerenAppDemo.mFirebaseEventManager.sendFirebaseEvent("sonic_cue_event", "in_listening_mode", "in_listening_mode");
                } else {

                    // service is running meaning symbol detector is added
                    // remove the symbol detector from Ralleren
                    RallerenSDK.removeSymbolDetector(SymbolLinkerManager.getInstance(SonicCueFragment.this).mSymbolDetector);
                    RallerenSDK.removeDataListener(DataLinkerManager.getInstance(SonicCueFragment.this).mOnDataReceivedListener);
                    RallerenSDK.removeSymbolDetector(symbolDetector);
                    SymbolLinkerManager.getInstance(SonicCueFragment.this).setRunningInBackground(false);

                    // animate button down
                    animationView.setVisibility(View.INVISIBLE);
                    // The animation view is hidden at once here, and again when the slide ends.
                    animateBackgroundStatus("Run In Background");
                }
            }
        });
    }

    /**
     * Uses the same two labels that the toggle animations set, chosen by the running flag.
     */
    private void updateButtonText() {
        if (SymbolLinkerManager.getInstance(this).isRunningInBackground()) {
            statusText.setText("Stop Listening");
        } else {
            statusText.setText("Run In Background");
        }
    }

    /**
     * Runs once from initialize; onCreateView then replaces the text set here with
     * R.string.stop_background.
     */
    private void resetVisibility() {
        animationView.setVisibility(View.INVISIBLE);
        float listenHeight = startButton.getY();

        updateButtonText();
    }

    // Resume the listening and animation states
    private void resumeListening() {

        // Does nothing when the flag is already set. Otherwise it starts listening the same way a
        // tap from the stopped state does, with the animation posted first.
        if (!SymbolLinkerManager.getInstance(this).isRunningInBackground()) {

            // animate button up
            animateListeningStatus("Stop Listening");

            // add the symbol detector
            RallerenSDK.addSymbolDetector(SymbolLinkerManager.getInstance(SonicCueFragment.this).mSymbolDetector);
            RallerenSDK.addDataListener(DataLinkerManager.getInstance(SonicCueFragment.this).mOnDataReceivedListener);
            RallerenSDK.addSymbolDetector(symbolDetector);
            SymbolLinkerManager.getInstance(SonicCueFragment.this).setRunningInBackground(true);
            RallerenAppDemo.mFirebaseEventManager.sendFirebaseEvent("sonic_cue_event", "in_listening_mode", "in_listening_mode");
        }
    }

    private void startGlowAnimation() {
        // Start ball glowing
        Animation glowingAnimation = new AlphaAnimation(1.0f, 0.1f);
        // One fade from full alpha to 0.1 takes 1000 ms. REVERSE with INFINITE repeats makes the
        // glow go down and back up every 2 s until the view's animation is replaced or cleared.
        glowingAnimation.setDuration(1000);
        glowingAnimation.setStartOffset(0);
        glowingAnimation.setRepeatMode(Animation.REVERSE);
        glowingAnimation.setRepeatCount(Animation.INFINITE);
        glowImage.startAnimation(glowingAnimation);
    }

    private void animateBackgroundStatus(final String status) {
        startButton.postDelayed(new Runnable() {
            @Override
            public void run() {
                // getY includes the button's current translation, so the target is half the gap
                // between the two views as they stand now. For example, an animation view at 600
                // and a button at 200 give a translation of 200.
                float finalY = (animationView.getY() - startButton.getY())/2;
                // The label changes only when the 500 ms slide ends, 250 ms after the call.
                startButton.animate().translationY(finalY).setDuration(500).withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        animationView.setVisibility(View.INVISIBLE);
                        statusText.setText(status);
                    }
                });

            }
        }, 250);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_soniccue, container, false);

        initialize();

        // The SDK modes and frequency range are set each time the view is created, before any
        // callback is added here.
        RallerenSDK.setDataMode(RallerenSDK.DataMode.D);
        RallerenSDK.setSymbolMode(RallerenSDK.SymbolMode.B);
        RallerenSDK.setSymbolFrequencyRange(RallerenSDK.SymbolFrequencyRange.HIGH);


        // When the view is created while the flag is set, it re-adds the linker detector and the
        // data listener. It does not add this screen's own detector, which is new for this view.
        if (SymbolLinkerManager.getInstance(SonicCueFragment.this).isRunningInBackground()) {
            RallerenSDK.addSymbolDetector(SymbolLinkerManager.getInstance(this).mSymbolDetector);
            RallerenSDK.addDataListener(DataLinkerManager.getInstance(this).mOnDataReceivedListener);
            animationView.setVisibility(View.VISIBLE);
        }

        // The button is made fully transparent before it is shown, then fades to full opacity over
        // 1500 ms.
        startButton.setVisibility(View.INVISIBLE);
        statusText.setText(R.string.stop_background);
        startButton.setAlpha(0);
        startButton.setVisibility(View.VISIBLE);
        startButton.animate().alpha(1).setDuration(1500).start();

        return rootView;
    }

    @Override
    public void onDestroy() {
        // Clears every detector and listener registered with the SDK, not only this screen's, and
        // marks listening as stopped.
        RallerenSDK.clearSymbolDetectors();
        RallerenSDK.clearDataListeners();
        SymbolLinkerManager.getInstance(this).setRunningInBackground(false);
        super.onDestroy();
    }

    /**
     * Posts a simulated tap to the UI thread, so a caller on any thread toggles listening the same
     * way a user does; it needs the fragment attached because it uses getActivity.
     */
    public void onDetected() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                startButton.callOnClick();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        resumeListening();
        // Reads the flag that resumeListening may have just set, so the animation view matches the
        // listening state.
        if (SymbolLinkerManager.getInstance(SonicCueFragment.this).isRunningInBackground()) {
            animationView.setVisibility(View.VISIBLE);
        } else {
            animationView.setVisibility(View.INVISIBLE);
        }
    }
    
    private void animateListeningStatus(final String message) {
        startButton.postDelayed(new Runnable() {
            @Override
            public void run() {
                float parentY = ((View)startButton.getParent()).getY();
                float startY = startButton.getY();
                float finalAnimationViewY = animationView.getY();
                // translationY(0) moves the button back to its laid-out position; the glow starts
                // and the label changes only when that slide ends.
                startButton.animate().translationY(0.0f).setDuration(500).withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        animationView.setVisibility(View.VISIBLE);
                        startGlowAnimation();
                        statusText.setText(message);
                    }
                });

            }
        }, 250);
    }
}
