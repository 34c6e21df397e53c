/*
 * Listens for location symbols 15 to 20 and moves a location icon to a fixed fraction of the
 * layout's width and height for each one. A symbol only acts after it fills all five slots of
 * recentSymbols and differs from lastSymbol, so a stray detection cannot move the icon and a
 * repeated one does not restart its animation. A background loop hides the icon and resets
 * lastSymbol once no symbol at all has arrived for over 2 seconds. The static stopped flag ends
 * that loop when the view is destroyed.
 */
package com.ralleren.app.views.fragments.IPS;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.ralleren.app.R;
import com.ralleren.sdk.RallerenSDK;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class IpsReceiveFragment extends Fragment {
    private RelativeLayout receiveLayout;
    private View rootView;
    private int layoutWidth;
    private int layoutHeight;
    /**
     * Volatile because the executor thread reads it while the UI thread writes it; being static,
     * it is shared by every instance.
     */
    private static volatile boolean stopped;

    public static ScheduledExecutorService mExecutor;

    ImageView locationIcon;
    Animation fadeInAnimation;
    Animation fadeOutAnimation;
    /**
     * -1 means no location is shown; the timeout sets it back so the same symbol can show the icon
     * again after a gap.
     */
    int lastSymbol = -1;
    int recentSymbols[];

    private void stopReceiving() {
        RallerenSDK.clearSymbolDetectors();
        RallerenSDK.stopSending();
        stopped = true;
    }

    private void initViews() {
        locationIcon = (ImageView) rootView.findViewById(R.id.iconLocation);

        ImageView apartmentIcon = (ImageView) rootView.findViewById(R.id.ivApartment);

        receiveLayout = (RelativeLayout) rootView.findViewById(R.id.activity_receive);

        fadeInAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.ips_fade_in);
        fadeOutAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.ips_fade_out);
    }

    /**
     * Updated on every detection, matched or not; the starting value of 0 makes the monitor hide
     * the icon on its first pass.
     */
    private long lastDetectionTime = 0;

    /**
     * True only when every slot equals slot 0. For example, after four 16s following start-up the
     * window is [0,16,16,16,16] and this returns false; a fifth 16 gives [16,16,16,16,16] and
     * true.
     */
    private boolean allSymbolsMatch() {
        int matchingSymbol = recentSymbols[0];

        for (int i = 1; i < recentSymbols.length; i++) {
            if (recentSymbols[i] != matchingSymbol)
                return false;
        }

        return true;
    }

    RallerenSDK.SymbolDetector symbolDetector = new RallerenSDK.SymbolDetector() {
        @Override
        public void onSymbolDetected(int symbol) {
            Log.d("IPS DEMO: ", "Symbol Detected: " + symbol);

            recordSymbol(symbol);

            // Timestamped before the match check, so even an unsettled stream of symbols keeps the
            // icon from timing out.
            lastDetectionTime = System.currentTimeMillis();

            //return early if not all items match
            if (!allSymbolsMatch())
                return;

            if (lastSymbol == symbol)
                return;
            else
                lastSymbol = symbol;

            // Symbols outside 15 to 20 match no case and move nothing, though they have already
            // become lastSymbol.
            switch (symbol) {
                case 20:
                    locationIcon.startAnimation(fadeOutAnimation);
                    // Positions scale with the size captured by the global-layout listener. With a
                    // width of 1000 and a height of 2000, this puts the icon at x 170, y 900.
                    // Before the first layout pass both are 0, so the icon would land at 0, 0.
                    locationIcon.setX((float) layoutWidth * (0.17f)); //dynamic layout width
                    locationIcon.setY((float) layoutHeight * (0.45f)); //dynamic layout height
                    locationIcon.setVisibility(View.VISIBLE);
                    locationIcon.startAnimation(fadeInAnimation);
                    break;
                case 15:
                    locationIcon.startAnimation(fadeOutAnimation);
                    locationIcon.setX((float) layoutWidth * (0.15f)); //dynamic layout width
                    locationIcon.setY((float) layoutHeight * (.28f)); //dynamic layout height
                    locationIcon.setVisibility(View.VISIBLE);
                    locationIcon.startAnimation(fadeInAnimation);
                    break;
                case 16:
                    locationIcon.startAnimation(fadeOutAnimation);
                    locationIcon.setX((float) layoutWidth * (.65f)); //dynamic layout width
                    locationIcon.setY((float) layoutHeight * (.15f)); //dynamic layout height
                    locationIcon.setVisibility(View.VISIBLE);
                    locationIcon.startAnimation(fadeInAnimation);
                    break;
                case 17:
                    locationIcon.startAnimation(fadeOutAnimation);
                    locationIcon.setX((float) layoutWidth * (.15f)); //dynamic layout width
                    locationIcon.setY((float) layoutHeight * (.75f)); //dynamic layout height
                    locationIcon.setVisibility(View.VISIBLE);
                    locationIcon.startAnimation(fadeInAnimation);
                    break;
                case 18:
                    locationIcon.startAnimation(fadeOutAnimation);
                    locationIcon.setX((float) layoutWidth * (.68f)); //dynamic layout width
                    locationIcon.setY((float) layoutHeight * (0.48000002f)); //dynamic layout height
                    locationIcon.setVisibility(View.VISIBLE);
                    locationIcon.startAnimation(fadeInAnimation);
                    break;
                case 19:
                    locationIcon.startAnimation(fadeOutAnimation);
                    locationIcon.setX((float) layoutWidth * (0.71999997f)); //dynamic layout width
                    locationIcon.setY((float) layoutHeight * (.73f)); //dynamic layout height
                    locationIcon.setVisibility(View.VISIBLE);
                    locationIcon.startAnimation(fadeInAnimation);
                    break;
            }
        }
    };

    private void registerDetector() {
        RallerenSDK.addSymbolDetector(symbolDetector);
    }

    private void startTimeoutMonitor() {
        mExecutor = Executors.newSingleThreadScheduledExecutor();

        Runnable mTask = new Runnable() {
            @Override
            public void run() {
                // The task polls every 500 ms until stopped is set, so a single run covers the
                // whole visible period. Fixed-rate runs never overlap, so the 2-second schedule
                // only starts a new run after the previous one has returned.
                while (!stopped) {
                    long currentTime = System.currentTimeMillis();

                    // Views may only be changed on the UI thread, so the hide and reset are posted
                    // there; while detections stay absent, this repeats every 500 ms.
                    if(currentTime > lastDetectionTime + 2000) {
                        // Its been longer than 2 seconds of not receiving a symbol
                        // Hide the icon.

                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                locationIcon.setVisibility(View.INVISIBLE);
                                lastSymbol = -1;
                            }
                        });
                    }

                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        // Do nothing
                    }
                }
            }
        };

        // With an initial delay of 0, a run that sees stopped still true from a destroyed view
        // exits at once. A later fixed-rate run resumes the loop once onStart or onResume has
        // cleared the flag.
        mExecutor.scheduleAtFixedRate(mTask, 0, 2, TimeUnit.SECONDS);

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_ips_receive, container, false);
        registerDetector();
        initViews();

        startTimeoutMonitor();

        // callback to know layout size (width & height)
        receiveLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener is never removed, so these fields follow every later layout pass.
                layoutWidth = receiveLayout.getWidth();
                layoutHeight = receiveLayout.getHeight();
            }
        });

        // Five entries means five identical detections in a row are needed. recordSymbol writes
        // index 4 directly, so a different length needs a matching change there.
        recentSymbols = new int[5];

        for (int i = 0; i < recentSymbols.length; i++) {
            recentSymbols[i] = 0;
        }

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears every detector registered with the SDK, not only this one, stops sending, ends
        // the timeout loop and shuts down its executor.
        stopReceiving();
        mExecutor.shutdown();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clearing the flag lets the next scheduled monitor run enter its loop again.
        stopped = false;
        registerDetector();
    }

    @Override
    public void onStart() {
        super.onStart();
        registerDetector();
        stopped = false;
    }

    /**
     * Shifts every entry one slot toward index 0, dropping the oldest, then stores the new symbol
     * last: [1,2,3,4,5] with 6 becomes [2,3,4,5,6].
     */
    private void recordSymbol(int symbol) {
        for (int i = 1; i < recentSymbols.length; i++) {
            recentSymbols[i-1] = recentSymbols[i];
        }

        recentSymbols[4] = symbol;
    }
}
