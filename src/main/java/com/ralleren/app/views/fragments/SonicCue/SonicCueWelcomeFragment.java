/*
 * Waits on the welcome screen for two audio cues and opens the matching screen. Its detector is
 * added in onStart and removed in onStop, and it ignores everything while mIsWaitingForCue is
 * false. Symbol 12 is counted toward the promotion screen, and symbol 14 starts a 10 s value timer
 * that a monitor checks once a second and cancels when symbol 14 stops. The static flags and
 * timers are shared with the promotion and value screens, which turn features off, schedule them
 * back on and set mIsWaitingForCue again when they close.
 */
package com.ralleren.app.views.fragments.SonicCue;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.ralleren.app.R;
import com.ralleren.app.utils.RallerenAppDemo;
import com.ralleren.app.views.activities.MainActivity;
import com.ralleren.sdk.RallerenSDK;

import java.util.Timer;
import java.util.TimerTask;

public class SonicCueWelcomeFragment extends Fragment{

    // View objects
    private TextView demoNameText, usernameText;
    private LinearLayout messageLayout;
    private ImageView logoImage;
    /**
     * False while another screen is open or after stopDetection; the promotion and value screens
     * set it back to true when they dismiss.
     */
    protected static boolean mIsWaitingForCue = true;
    /**
     * mIsValueTimerActive keeps symbol 14 from starting a second value timer while one is pending.
     */
    protected static boolean mIsValueEnabled = true, mIsPromotionEnabled = true, mIsValueTimerActive = false;

    /**
     * Updated on every symbol 14 heard while waiting; the monitor compares it with the current
     * time.
     */
    protected static long mLastSymbolDetectionTime;

    RallerenSDK.SymbolDetector symbolDetector;
    private View rootView;

    protected int mValueSymbolCounter = 0, mPromotionSymbolCounter = 0;
    /**
     * Static, so stopDetection on any instance cancels whichever timers were started last.
     */
    protected static Timer mValueTimer, mLastSymbolDetectedMonitorTimer;

    // bind views in view hierarchy and initialize
    private void setupViews(){
        bindViews();
        showUserInfo();
    }

    private void resetState() {
        mIsWaitingForCue = true;
        mIsPromotionEnabled = true;
        mIsValueEnabled = true;
        mValueSymbolCounter = 0;
        mPromotionSymbolCounter = 0;
    }

    private void createSymbolDetector() {
        symbolDetector = new RallerenSDK.SymbolDetector() {
            @Override
            public void onSymbolDetected(int symbol) {

                // Nothing is counted while another screen is open, so the counters keep their
                // values until registerDetector or resetState clears them.
                if (!mIsWaitingForCue) {
                    return;
                }

                switch(symbol) {
                    case 12:
                        // Trace: eight hearings take the counter to 8, and the ninth opens the
                        // promotion. While promotions are off the counter stays at 8, so the first
                        // symbol 12 after they come back on opens it.
                        if(mPromotionSymbolCounter < 8)
                            mPromotionSymbolCounter++;
                        else if(mPromotionSymbolCounter >= 8  && mIsPromotionEnabled) {
                            mIsWaitingForCue = false;
                            mPromotionSymbolCounter = 0;
                            SonicCuePromotionFragment fragment = new SonicCuePromotionFragment();
                            ((MainActivity) getActivity()).startFragment(fragment, "SonicCuePromotionFragment");
                        }
                        break;
                    case 14:
                        // The time is stamped on every hearing, even when no timer is started, and
                        // this keeps a pending value timer from being cancelled.
                        mLastSymbolDetectionTime = System.currentTimeMillis();
                        if (!mIsValueTimerActive && mIsValueEnabled) {
                            startValueTimer();
                        }
                        break;
                    default: break;
                }
            }
        };
    }

    // set the demo name and username to be displayed
    private void showUserInfo() {
        // Shows only the part before the first "@", so "name@host" gives "name"; with no "@", the
        // whole stored name is shown.
        String username = RallerenAppDemo.mUtils.getPrefUsername().split("@")[0];
        demoNameText.setText("Sonic Cue Demo");
        usernameText.setText(username);
        logoImage.setImageResource(R.drawable.soniccue_logo);
    }

    private void registerDetector() {
        RallerenSDK.addSymbolDetector(symbolDetector);
        // Resets the waiting flag and counters, so each start begins from zero.
        mIsWaitingForCue = true;
        mValueSymbolCounter = 0;
        mPromotionSymbolCounter = 0;
    }

    /**
     * Checks every second, starting after 1 s. More than 1 s without symbol 14 cancels the value
     * timer, so value content needs roughly 10 s of steady symbol 14. Only stopDetection, or the
     * next start of a monitor, cancels this monitor.
     */
    private void startMonitorTimer() {
        if (mLastSymbolDetectedMonitorTimer != null)
            mLastSymbolDetectedMonitorTimer.cancel();
        mLastSymbolDetectedMonitorTimer = new Timer();
        mLastSymbolDetectedMonitorTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                long timeElapsed = System.currentTimeMillis() - mLastSymbolDetectionTime;
                Log.i("SonicCueDemo", "Checking the last time value symbol was detected");
                // Trace: symbol 14 is heard at 0 s and 0.5 s, then stops. The tick at 1 s sees 500
                // ms and passes, the tick at 2 s sees 1500 ms and cancels, and the next symbol 14
                // starts a new 10 s wait.
                if (timeElapsed > 1000) {
                    Log.i("SonicCueDemo", "Shutting down the timer - its been too long since last value symbol was detected");
                    mIsValueTimerActive = false;
                    // The monitor keeps ticking after this and cancels mValueTimer again on each
                    // silent tick; cancelling a Timer more than once has no further effect.
                    mValueTimer.cancel();
                }
            }
        }, 1000, 1000);
    }

    private void openValueFragment() {
        SonicCueValueFragment fragment = new SonicCueValueFragment();
        ((MainActivity) getActivity()).startFragment(fragment, "SonicCueValueFragment");
    }

    /**
     * Opens value content 10 s after the first symbol 14 unless the monitor or stopDetection
     * cancels it first. When the timer fires, value is disabled whether or not it opened the
     * screen.
     */
    private void startValueTimer() {
        mValueTimer = new Timer();
        mIsValueTimerActive = true;
        startMonitorTimer();

        Log.i("SonicCueDemo", "Starting Value Timer");

        mValueTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (mIsValueEnabled) {
                    Log.i("SonicCueDemo", "Starting Value Activity");
                    openValueFragment();
                }
                mIsValueTimerActive = false;
                mIsValueEnabled = false;
            }
        }, 10000);
    }

    private void stopDetection() {
        RallerenSDK.removeSymbolDetector(symbolDetector);

        // Clearing the flag makes any detector callback that arrives after this return at once.
        mIsWaitingForCue = false;

        if (mLastSymbolDetectedMonitorTimer != null)
            mLastSymbolDetectedMonitorTimer.cancel();
        if (mValueTimer != null)
            mValueTimer.cancel();
    }

    private void animateMessageIn() {
        messageLayout.setAlpha(0);
        // Fades the message in from fully transparent over 1000 ms, after a 400 ms delay.
        messageLayout.animate().setStartDelay(400).setDuration(1000).alpha(1);
    }

    private void bindViews(){
        demoNameText = (TextView) rootView.findViewById(R.id.tv_welcome_demo_name);
        usernameText = (TextView) rootView.findViewById(R.id.tv_welcome_username);
        messageLayout = (LinearLayout) rootView.findViewById(R.id.ll_welcome_message);
        LinearLayout logoLayout = (LinearLayout) rootView.findViewById(R.id.ll_logo);
        logoImage = (ImageView) rootView.findViewById(R.id.iv_welcome_demo_logo);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_soniccue_welcome, container, false);
        // The detector is created once per view but added in onStart, so each start registers the
        // same detector object.
        setupViews();
        createSymbolDetector();
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        registerDetector();
        animateMessageIn();
        // Gives stopDetection an unscheduled timer to cancel even if no symbol 14 arrives before
        // the stop.
        mValueTimer = new Timer();
        mIsValueTimerActive = false;
    }

    @Override
    public void onStop() {
        super.onStop();

        stopDetection();
        // Lets the listening screen's symbol 10 handover fire again.
        SonicCueFragment.mIsWaitingForWelcome = true;
        // Turns promotion and value back on, so a return visit does not depend on a re-enable
        // Timer still pending from the last visit.
        resetState();
    }
    
}
