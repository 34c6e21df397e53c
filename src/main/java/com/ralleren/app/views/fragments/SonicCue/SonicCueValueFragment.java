/*
 * Shows two fixed value sections and a Find Out More button, and tracks whether the user engaged.
 * A tap on the button, or any touch on the body or the scroll view, marks interaction. The button
 * also turns value content off in SonicCueWelcomeFragment and dismisses. A main-thread callback 10
 * s after each onStart dismisses only if nothing was touched, turning value off and scheduling a
 * Timer to turn it on again after 30 s. Dismissal pops the back stack and sets the welcome screen
 * back to waiting for cues.
 */
package com.ralleren.app.views.fragments.SonicCue;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.ralleren.app.R;

import java.util.Timer;
import java.util.TimerTask;

public class SonicCueValueFragment extends Fragment {
    View rootView;
    /**
     * Never reset after creation, so once the user has touched this instance, later starts never
     * auto-dismiss it.
     */
    protected boolean mDidUserInteractWithValue = false;
    ImageView valueImage1, valueImage2;
    TextView valueHeader1, valueHeader2, valueContent1, valueContent2, findOutMoreButton;
    RelativeLayout bodyLayout;
    ScrollView scrollView;
    private final Handler autoDismissHandler = new Handler(Looper.getMainLooper());

    private void setupViews() {
        bindViews();
        populateContent();
    }

    private void setupListeners() {
        findOutMoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Marks interaction, so the pending auto-dismiss does nothing if it still runs.
                mDidUserInteractWithValue = true;

                // Disable future value actions
                SonicCueWelcomeFragment.mIsValueEnabled = false;

                // No re-enable is scheduled on this path. Value stays off until
                // SonicCueWelcomeFragment's resetState, or a Timer left by an earlier
                // auto-dismiss, turns it on.
                onFindOutMore();
            }
        });

        bodyLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                mDidUserInteractWithValue = true;
                // Returning false leaves the event unconsumed, so scrolling and child clicks still
                // work while the touch is recorded.
                return false;
            }
        });
        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                mDidUserInteractWithValue = true;
                // Same as the body listener, because touches that the scroll view handles may
                // never reach the body layout.
                return false;
            }
        });
    }

    private void populateContent() {
        valueImage1.setImageResource(R.drawable.value_image1);
        valueImage2.setImageResource(R.drawable.value_image2);

        valueHeader1.setText("Value Header 1");
        valueHeader2.setText("Value Header 2");

        valueContent1.setText("Lorem Ipsum is simply dummy text of the printing and typesetting industry. Lorem Ipsum has been the industry\\'s standard dummy text ever since the 1500s, when an unknown printer took a galley of type and scrambled it to make a type specimen book. It has survived not only five centuries, but also the leap into electronic typesetting, remaining essentially unchanged. It was popularised in the 1960s with the release of Letraset sheets containing Lorem Ipsum passages, and more recently with desktop publishing software like Aldus PageMaker including versions of Lorem Ipsum.\n");
        valueContent2.setText("Lorem Ipsum is simply dummy text of the printing and typesetting industry. Lorem Ipsum has been the industry\\'s standard dummy text ever since the 1500s, when an unknown printer took a galley of type and scrambled it to make a type specimen book. It has survived not only five centuries, but also the leap into electronic typesetting, remaining essentially unchanged. It was popularised in the 1960s with the release of Letraset sheets containing Lorem Ipsum passages, and more recently with desktop publishing software like Aldus PageMaker including versions of Lorem Ipsum.\n");

        findOutMoreButton.setText("Find Out More");
    }

    private void scheduleValueEnable() {
        // Re-enable future values after 30 seconds
        Timer valueTimerStart = new Timer();
        // Runs on the Timer's own thread and is not cancelled by onStop, so value returns 30000 ms
        // (30 s) after an auto-dismiss even when this screen is gone.
        valueTimerStart.schedule(new TimerTask() {
            @Override
            public void run() {
                SonicCueWelcomeFragment.mIsValueEnabled = true;
            }
        }, 30000);
    }

    private void scheduleAutoDismiss() {
        // Cancel value and return to waiting state after 10 seconds
        autoDismissHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Any earlier touch, scroll or button tap skips this branch and leaves the screen
                // open.
                if (!mDidUserInteractWithValue) {
                    // Do not enable future values
                    SonicCueWelcomeFragment.mIsValueEnabled = false;

                    scheduleValueEnable();

                    dismissValue();
                }
            }
        }, 10000);
    }

    /**
     * Find Out More does nothing beyond dismissing; the listener has already turned value off.
     */
    private void onFindOutMore() {
        dismissValue();
    }

    private void dismissValue() {
        // The welcome screen reacts to cues again only after the last line sets its waiting flag.
        onDestroy();

        // Return to waiting state
        getActivity().getSupportFragmentManager().popBackStack();
        SonicCueWelcomeFragment.mIsWaitingForCue = true;
    }

    // bind views in view hierarchy
    private void bindViews(){
        valueImage1 = (ImageView) rootView.findViewById(R.id.iv_value_image1);
        valueImage2 = (ImageView) rootView.findViewById(R.id.iv_value_image2);

        valueHeader1 = (TextView) rootView.findViewById(R.id.tv_value_header1);
        valueHeader2 = (TextView) rootView.findViewById(R.id.tv_value_header2);

        valueContent1 = (TextView) rootView.findViewById(R.id.tv_value_content1);
        valueContent2 = (TextView) rootView.findViewById(R.id.tv_value_content2);

        findOutMoreButton = (TextView) rootView.findViewById(R.id.tv_value_button);

        bodyLayout = (RelativeLayout) rootView.findViewById(R.id.rl_value_body);
        scrollView = (ScrollView) rootView.findViewById(R.id.sv_value);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_soniccue_value, container, false);
        // Unlike the promotion screen, views and listeners are set up once per created view, not
        // on every start.
        setupViews();
        setupListeners();

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        scheduleAutoDismiss();
    }

    /**
     * The pending auto-dismiss is dropped on stop; onStart schedules a new one.
     */
    @Override
    public void onStop() {
        super.onStop();
        autoDismissHandler.removeCallbacksAndMessages(null);
    }

}
