package com.ralleren.app.utils;

import androidx.fragment.app.Fragment;

import com.ralleren.app.managers.FirebaseEventManager;
import com.ralleren.sdk.RallerenSDK;

/**
 * Singleton holding the data listener that SonicCueFragment adds to the SDK while listening in
 * the background. Received data is recorded as a sonic cue event.
 */
public class DataLinkerManager {

    private static DataLinkerManager instance;


    public RallerenSDK.DataListener mOnDataReceivedListener = new RallerenSDK.DataListener() {
        @Override
        public void onDataReceived(String data) {
            RallerenAppDemo.mFirebaseEventManager.sendFirebaseEvent(FirebaseEventManager.SonicCueEvent.TITLE,
                    FirebaseEventManager.SonicCueEvent.SONIC_CUE_DETECTED, data);
        }
    };

    /**
     * Every call returns the instance made by the first call, whichever fragment asks.
     */
    public static DataLinkerManager getInstance(Fragment fragment) {
        if (instance == null) {
            instance = new DataLinkerManager();
        }
        return instance;
    }
}
