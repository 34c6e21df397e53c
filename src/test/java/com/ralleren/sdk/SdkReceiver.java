package com.ralleren.sdk;

/**
 * Hands a symbol or data to the detectors and listeners that the screens registered, as the SDK's
 * receiver would once past the licence gate. The gate itself is not touched.
 */
public final class SdkReceiver {
    private SdkReceiver() {
    }

    public static void deliverSymbol(int symbol) {
        for (RallerenSDK.SymbolDetector detector : ListenerManager.getSymbolDetectors()) {
            detector.onSymbolDetected(symbol);
        }
    }

    public static void deliverData(String data) {
        for (RallerenSDK.DataListener listener : ListenerManager.getDataListeners()) {
            listener.onDataReceived(data);
        }
    }
}
