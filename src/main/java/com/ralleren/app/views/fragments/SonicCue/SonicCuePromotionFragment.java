/*
 * Shows one promotion with a fixed image and fixed texts, and closes in one of two ways. A tap on
 * the claim button marks interaction, turns promotions off in SonicCueWelcomeFragment and
 * dismisses at once. Otherwise a main-thread callback 10 s after each onStart turns promotions
 * off, schedules a Timer to turn them back on after 120 s, and dismisses. Both ways pop the back
 * stack and set the welcome screen back to waiting for cues.
 */
package com.ralleren.app.views.fragments.SonicCue;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.ralleren.app.R;

import java.util.Timer;
import java.util.TimerTask;

public class SonicCuePromotionFragment extends Fragment {

    View rootView;
    /**
     * Reset on each onStart, so only a tap during the current start stops the auto-dismiss.
     */
    protected boolean mDidUserInteractWithPromotion = false;
    TextView promotionText, claimButton;
    ImageView promotionImage;
    private final Handler autoDismissHandler = new Handler(Looper.getMainLooper());

    private void setupViews() {
        bindViews();
        populateContent();
    }

    private void setupClickListener() {
        claimButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Set before dismissing, so the pending auto-dismiss does nothing if it still
                // runs.
                mDidUserInteractWithPromotion = true;

                // Disable future promotions
                SonicCueWelcomeFragment.mIsPromotionEnabled = false;

                dismissPromotion();
            }
        });
    }

    private void populateContent() {
        promotionImage.setImageResource(R.drawable.value_image1);
        promotionText.setText("Promotion Optional Text Here");
        claimButton.setText("Claim Promotion");
    }

    private void schedulePromotionEnable() {
        // Re-enable future promotions after 2 minutes
        Timer promotionTimerStart = new Timer();
        // Runs on the Timer's own thread and is not cancelled by onStop, so promotions come back
        // 120000 ms (2 min) later even after this screen is gone. SonicCueWelcomeFragment's
        // resetState can turn them on sooner.
        promotionTimerStart.schedule(new TimerTask() {
            @Override
            public void run() {
                SonicCueWelcomeFragment.mIsPromotionEnabled = true;
            }
        }, 120000);
    }

    // Cancel promotion and return to waiting state after 10 seconds
    private void scheduleAutoDismiss() {
        autoDismissHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // A claim tap skips this branch; the claim path has already turned promotions off
                // without scheduling a re-enable.
                if (!mDidUserInteractWithPromotion) {
                    // Do not enable future promotions
                    SonicCueWelcomeFragment.mIsPromotionEnabled = false;

                    schedulePromotionEnable();

                    dismissPromotion();

                }
            }
        }, 10000);
    }


    private void dismissPromotion() {
        // The welcome screen's detector checks this flag first, so it reacts to cues again from
        // here on.
        SonicCueWelcomeFragment.mIsWaitingForCue = true;
        getActivity().getSupportFragmentManager().popBackStack();
        onDestroy();
    }

    private void bindViews(){
        promotionText = (TextView) rootView.findViewById(R.id.tv_promotion_text);
        claimButton = (TextView) rootView.findViewById(R.id.tv_promotion_button);
        promotionImage = (ImageView) rootView.findViewById(R.id.iv_promotion);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_soniccue_promotion, container, false);
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Views are bound and filled in onStart, after onCreateView has inflated rootView, and
        // again on every later start.
        setupViews();
        setupClickListener();

        mDidUserInteractWithPromotion = false;

        // Return to waiting state after 10 seconds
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
