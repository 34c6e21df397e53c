/*
 * Shows a logo whose colored cover image fades in and out in an endless cycle on a background
 * thread until stopped. start creates the worker thread and stop interrupts it; both guard the
 * animationThread field with a lock on the class object, so that lock is shared by every instance.
 * The worker never touches views directly: it posts image changes and fade animations to the
 * cover's UI queue, and each posted fade first checks under the same lock that animationThread is
 * still set, so fades queued before stop are skipped.
 */
package com.ralleren.app.animation;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.ralleren.app.R;

import java.util.Random;

public class RallerenLogoAnimation extends RelativeLayout {
    private ImageView logoCover;
    /**
     * Non-null exactly while a cycle is meant to run; both the worker loop and the posted UI tasks
     * read it as their run flag.
     */
    private Thread animationThread = null;

    public RallerenLogoAnimation(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater inflater = LayoutInflater.from(context);
        // The layout is inflated with attachToRoot false and then added by hand, giving one extra
        // RelativeLayout level inside this view.
        RelativeLayout view = (RelativeLayout) inflater.inflate(R.layout.ralleren_logo_animation, this, false);
        addView(view);
        findViews();
    }

    public void start() {
        synchronized (RallerenLogoAnimation.class) {
            if (animationThread != null)
                return; // Already started

            // A fresh thread is created on each start, since a Java Thread cannot be started
            // twice.
            animationThread = new Thread(new LogoCycleRunnable());
            animationThread.start();
        }
    }

    public void stop() {
        synchronized (RallerenLogoAnimation.class) {
            if (animationThread == null)
                return; // Already stopped

            // Interrupting cuts short any sleep in the worker, which then leaves its loop through
            // the InterruptedException catch; clearing the field also ends the loop at its next
            // check.
            animationThread.interrupt();
            animationThread = null;

            // The reset is posted rather than done here so it runs on the UI thread after any fade
            // tasks the worker already queued, leaving the cover fully transparent.
            logoCover.post(new Runnable() {
                @Override
                public void run() {
                    synchronized (RallerenLogoAnimation.class) {
                        if (animationThread == null) {
                            // Hide the cover only if no new animation was started in the meantime.

                            logoCover.clearAnimation();
                            logoCover.animate()
                                    .alpha(0.0f)
                                    .setDuration(0);
                        }
                    }
                }
            });
        }
    }

    private void findViews() {
        logoCover = (ImageView) findViewById(R.id.logo_cover);
    }

    private class LogoCycleRunnable implements Runnable {

        @Override
        public void run() {
            // Both start at -1, which no pick can equal, so the first two picks are limited only
            // by each other.
            int previous = -1;
            int previousPrevious = -1;

            try {
                Random rand = new Random();
                while (animationThread != null) {
                    // Seeding rnd with previous forces the inner loop to draw at least once; with
                    // previous 5 and previousPrevious 12, draws repeat until one is neither 5 nor
                    // 12.
                    int rnd = previous;

                    // Pick an image different from the previous two
                    while (rnd == previous || rnd == previousPrevious) {
                        rnd = rand.nextInt(18);
                    }
                    previousPrevious = previous;
                    previous = rnd;

                    final int drawableRes;

                    // Maps each of the 18 possible draws to its own colored logo drawable.
                    switch (rnd) {
                        case 0:
                            drawableRes = R.drawable.logo_colored_00;
                            break;
                        case 1:
                            drawableRes = R.drawable.logo_colored_01;
                            break;
                        case 2:
                            drawableRes = R.drawable.logo_colored_02;
                            break;
                        case 3:
                            drawableRes = R.drawable.logo_colored_03;
                            break;
                        case 4:
                            drawableRes = R.drawable.logo_colored_04;
                            break;
                        case 5:
                            drawableRes = R.drawable.logo_colored_05;
                            break;
                        case 6:
                            drawableRes = R.drawable.logo_colored_06;
                            break;
                        case 7:
                            drawableRes = R.drawable.logo_colored_07;
                            break;
                        case 8:
                            drawableRes = R.drawable.logo_colored_08;
                            break;
                        case 9:
                            drawableRes = R.drawable.logo_colored_09;
                            break;
                        case 10:
                            drawableRes = R.drawable.logo_colored_10;
                            break;
                        case 11:
                            drawableRes = R.drawable.logo_colored_11;
                            break;
                        case 12:
                            drawableRes = R.drawable.logo_colored_12;
                            break;
                        case 13:
                            drawableRes = R.drawable.logo_colored_13;
                            break;
                        case 14:
                            drawableRes = R.drawable.logo_colored_14;
                            break;
                        case 15:
                            drawableRes = R.drawable.logo_colored_15;
                            break;
                        case 16:
                            drawableRes = R.drawable.logo_colored_16;
                            break;
                        case 17:
                            drawableRes = R.drawable.logo_colored_17;
                            break;
                        default:
                            continue;
                    }

                    // Posted before the fade-in task, and both go through the same UI queue in
                    // order, so the new image is in place before the cover becomes visible.
                    logoCover.post(new Runnable() {
                        @Override
                        public void run() {
                            logoCover.setImageResource(drawableRes);
                        }
                    });

                    // Show and Hide the logo cover
                    logoCover.post(new Runnable() {
                        @Override
                        public void run() {
                            synchronized (RallerenLogoAnimation.class) {
                                if (animationThread != null) {
                                    logoCover.animate()
                                            .alpha(1.0f)
                                            .setDuration(400)
                                            .setInterpolator(new AccelerateInterpolator(2.0f));
                                }
                            }
                        }
                    });

                    // One cycle takes about a second: this 600 ms wait covers the 400 ms fade-in
                    // plus 200 ms fully shown, and the 400 ms fade-out fills the next wait.
                    Thread.sleep(600);

                    logoCover.post(new Runnable() {
                        @Override
                        public void run() {
                            synchronized (RallerenLogoAnimation.class) {
                                if (animationThread != null) {
                                    logoCover.animate()
                                            .alpha(0.0f)
                                            .setDuration(400)
                                            .setInterpolator(new AccelerateInterpolator(2.5f));
                                }
                            }
                        }
                    });

                    // Waiting out the fade-out before the next pick keeps a new image from being
                    // swapped in while the old one is still visible.
                    Thread.sleep(400);
                }
            } catch (InterruptedException e) {
            }
        }
    }
}
