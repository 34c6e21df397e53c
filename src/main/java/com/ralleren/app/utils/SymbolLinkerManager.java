package com.ralleren.app.utils;

import androidx.fragment.app.Fragment;

import com.ralleren.app.managers.FirebaseEventManager;
import com.ralleren.sdk.RallerenSDK;

/**
 * Singleton holding the symbol detector that SonicCueFragment adds to the SDK while listening in
 * the background, and the flag telling whether it is added. A detected symbol is recorded as a
 * sonic cue event; the fragment reacts to symbols through its own detector.
 */
public class SymbolLinkerManager {

    private static SymbolLinkerManager instance;

    private boolean mIsRunningInBackground = false;

    public RallerenSDK.SymbolDetector mSymbolDetector = new RallerenSDK.SymbolDetector() {
        @Override
        public void onSymbolDetected(int symbolId) {
            RallerenAppDemo.mFirebaseEventManager.sendFirebaseEvent(FirebaseEventManager.SonicCueEvent.TITLE,
                    FirebaseEventManager.SonicCueEvent.SONIC_CUE_DETECTED, String.valueOf(symbolId));
        }
    };

    /**
     * Every call returns the instance made by the first call, whichever fragment asks.
     */
    public static SymbolLinkerManager getInstance(Fragment fragment) {
        if (instance == null) {
            instance = new SymbolLinkerManager();
        }
        return instance;
    }

    public boolean isRunningInBackground() {
        return mIsRunningInBackground;
    }

    public void setRunningInBackground(boolean isRunningInBackground) {
        mIsRunningInBackground = isRunningInBackground;
    }
}
