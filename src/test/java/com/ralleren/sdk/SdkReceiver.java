package com.ralleren.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

/**
 * Hands a symbol or data to the detectors and listeners that the screens registered, as the SDK's
 * receiver would once past the licence gate: posted to the main thread, which then runs. The gate
 * itself is not touched.
 */
public final class SdkReceiver {
    private SdkReceiver() {
    }

    public static void deliverSymbol(int symbol) {
        for (RallerenSDK.SymbolDetector detector : ListenerManager.getSymbolDetectors()) {
            onMainThread(() -> detector.onSymbolDetected(symbol));
        }
    }

    public static void deliverData(String data) {
        for (RallerenSDK.DataListener listener : ListenerManager.getDataListeners()) {
            onMainThread(() -> listener.onDataReceived(data));
        }
    }

    private static void onMainThread(Runnable delivery) {
        new Handler(Looper.getMainLooper()).post(delivery);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
