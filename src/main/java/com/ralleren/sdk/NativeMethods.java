package com.ralleren.sdk;

/**
 * Native Android API for Ralleren NDK library
 */
class NativeMethods {
    /**
     * Initialize Ralleren native library
     *
     * @param customerID unique ID of Ralleren customer
     * @param apiKey API key
     * @param version version of the Native Android API
     * @return initialization status code
     */
    static native int init(int customerID, String apiKey, String version);

    /**
     * Get current status of the native library
     *
     * @return library initialization status - true, not initialized - false
     */
    static native boolean isInitialized();

    /**
     * Set sample rate
     */
    static native boolean setSampleRate(int samplerate);

    /**
     * Get current sample rate
     *
     * @return current sample rate
     */
    static native int getSampleRate();

    /**
     * Get expiration date of API key
     *
     * @return expiration date in seconds
     */
    static native long getExpirationSec();

    /**
     * Set ECC level for encoding
     *
     * @param eccLevel ECC level
     * @return true if it's a valid ECC level
     */
    static native boolean setECCLevel(int eccLevel);

    /**
     * Get current ECC level
     *
     * @return current ECC level
     */
    static native int getECCLevel();

    /**
     * Set data frequency range
     *
     * @param freqRange frequency range
     * @return ok - true, invalid range - false
     */
    static native boolean setDataFrequencyRange(int freqRange);

    /**
     * Get current data frequency range
     *
     * @return current data frequency range
     */
    static native int getDataFrequencyRange();

    /**
     * Set symbol frequency range for synch
     *
     * @param freqRange frequency range
     * @return ok - true, invalid range - false
     */
    static native boolean setSymbolFrequencyRange(int freqRange);

    /**
     * Get current symbol frequency range
     *
     * @return current symbol frequency range
     */
    static native int getSymbolFrequencyRange();

    /**
     * Detect a symbol in an audio sample buffer
     *
     * @param symbolMode symbol mode
     * @param sampleBuffer audio sample buffer
     * @param sampleLength audio sample length to search
     * @return detection result
     */
    static native int[] detectSymbol(int symbolMode, float[] sampleBuffer, int sampleLength);

    /**
     * Decode string symbol with ECC
     *
     * @param sampleBuffer audio sample buffer
     * @param sampleLength audio sample length to decode
     * @param dataMode data mode
     * @param channel data channel
     * @return decoded value
     */
    static native String decode(float[] sampleBuffer, int sampleLength, int dataMode, int channel);

    /**
     * Reset event detection recorder
     *
     */
    static native void resetDetector();

    /**
     * Reset message recorder
     */
    static native void resetDecoder();

    /**
     * Get ECC data size from a string
     *
     * @param data a string payload
     * @return size of output ECC in bytes
     */
    static native int getDataSizeInBytes(String data);

    /**
     * Encode a string value
     *
     * @param value a string value
     * @param dataMode data mode
     * @param channel data channel
     * @return an encoded output
     */
    static native double[] encode(String value, int dataMode, int channel);

    /**
     * Encode a symbol value
     *
     * @param symbolMode symbol mode
     * @param value a symbol value
     * @param symbolPeriodMs length of one symbol period in milliseconds
     * @return an encoded output
     */
    static native double[] encodeSymbol(int symbolMode, int value, int symbolPeriodMs);

    /**
     * Check customer event logging mode: customer-specified API key or customer ID
     *
     * @return customer-specified API key - true, customer ID - false
     */
    static native boolean isDynamicApiKeyMode();

    /**
     * Get unique customer ID
     *
     * @return current customer ID
     */
    static native int getCustomerID();

    /**
     * Get API key notification status
     */
    static native boolean isApiKeyNotificationEnable();

    /**
     * Check if first init event will be logged
     */
    static native boolean isCollectingFirstInit();

    /**
     * Check if failure events will be logged
     */
    static native boolean isCollectingErrorEvents();

    /**
     * Check if message events will be logged
     */
    static native boolean isCollectingMessages();

    /**
     * Check if internal Ralleren events will be logged
     */
    static native boolean isCollectingInternalEvents();

    /**
     * Get device ID collection mode
     */
    static native boolean isCollectingDeviceID();

    /**
     * Get device ID encryption mode
     */
    static native boolean isEncryptingDeviceID();

    /**
     * Check if external Ralleren events will be logged
     */
    static native boolean isCollectingExternalEvents();

    /**
     * Check if metadata will be collected only on WiFi
     */
    static native boolean isCollectingOnWiFiOnly();

    /**
     * Get current platform name
     * @return current platform name
     */
    static native String getPlatform();

    // Load native library
    static {
        // Runs once, when the class is first used, so the library is loaded before any native
        // method below is called. If loading fails, the class cannot be initialized, and every
        // later use of these methods throws instead of reaching native code.
        System.loadLibrary("RallerenNativeSDK-5.1");
    }
}
