/*
 * Static entry point that keeps the SDK's shared settings in static fields and forwards each call
 * to the native layer or to the sender, listener and event helpers. init must succeed before most
 * calls do real work; until then they log "Not Initialized!" and return a fallback. Most public
 * methods are synchronized on the class, so calls from different threads are serialized. Values
 * that cross the native boundary travel as enum ordinals, and changing the data mode or the data
 * frequency range also resets the channel to NONE through setChannel. Exceptions from the helpers
 * are caught, logged, recorded as errors and replaced by a fallback return value.
 */
package com.ralleren.sdk;

import android.app.PendingIntent;
import android.content.Context;
import android.util.Log;

import androidx.lifecycle.ProcessLifecycleOwner;

import java.util.HashSet;
import java.util.Set;

public final class RallerenSDK {
    public static final String VERSION = "5.1.1";
    public static final float IMMUTABLE_VOLUME = -1.0f;
    public static final int FOREVER = -1;
    private static final String TAG = "RallerenSDK";
    /**
     * getVolume returns this when the sender throws, so callers still get a usable level.
     */
    public static final float DEFAULT_VOLUME = 0.75f;
    /**
     * getDataMode returns this until setDataMode changes it, including before init.
     */
    public static final DataMode DEFAULT_DATA_MODE = DataMode.B;
    public static final SymbolMode DEFAULT_SYMBOL_MODE = SymbolMode.D;
    /**
     * Becomes true only as the last step of a successful init, after native init, the sender and
     * the receiver have started. The catch block in init resets it to false, so a half-finished
     * init never reports itself as ready.
     */
    private static boolean initialized = false;
    private static DataMode dataMode = DEFAULT_DATA_MODE;
    private static SymbolMode symbolMode = DEFAULT_SYMBOL_MODE;
    /**
     * Starts at NONE and changes only through setChannel. Any change of data mode or data
     * frequency range writes NONE back here.
     */
    private static Channel channel = Channel.NONE;
    /**
     * Left at the int default of 0 until init reads it from native code. The success path sets it,
     * and so do the platform, package and expiry failure branches, so it can hold a value even
     * after a failed init.
     */
    private static int customerId;
    /**
     * Set only on a successful init, as native seconds times 1000L. The long literal makes the
     * product a long, so for example 3,000,000 s gives 3,000,000,000 ms, which is past the int
     * maximum.
     */
    private static long expirationMillis;
    /**
     * Package-visible so other classes in this package can read it. init assigns it before any
     * native or helper call, and the catch blocks here use it to load log strings.
     */
    static Context appContext = null;
    /**
     * One observer for every init attempt; the lifecycle ignores an observer added again.
     */
    private static final ForegroundBackgroundListener foregroundBackgroundListener = new ForegroundBackgroundListener();

    /**
     * Package-private accessor for the value that init copies from native code.
     */
    static int getCustomerId() {
        return customerId;
    }

    /**
     * The call is recorded before the add, so the attempt is logged even when the add fails. There
     * is no init check, so listeners can be registered before init. An exception from the add is
     * caught and recorded instead of being thrown.
     */
    public static synchronized void addDataListener(DataListener listener) {
        try {
            EventManager.recordApiCall(EventManager.ApiCallType.ADD_DATA_LISTENER, null);
            ListenerManager.addDataListener(listener);
        } catch (Exception e) {
            Log.e(TAG, appContext.getString(R.string.log_exception_caught) + e.getMessage());
            EventManager.recordError(EventManager.ErrorType.EXCEPTION, Log.getStackTraceString(e));
        }
    }

    /**
     * Follows the same pattern as addDataListener: the call is recorded first, there is no init
     * check, and a failure is caught and recorded.
     */
    public static synchronized void addSymbolDetector(SymbolDetector detector) {
        try {
            EventManager.recordApiCall(EventManager.ApiCallType.ADD_SYMBOL_DETECTOR, null);
            ListenerManager.addSymbolDetector(detector);
        } catch (Exception e) {
            Log.e(TAG, appContext.getString(R.string.log_exception_caught) + e.getMessage());
            EventManager.recordError(EventManager.ErrorType.EXCEPTION, Log.getStackTraceString(e));
        }
    }

    /**
     * The call is recorded before the clear, and the method works whether or not init has run.
     */
    public static synchronized void clearDataListeners() {
        try {
            EventManager.recordApiCall(EventManager.ApiCallType.CLEAR_DATA_LISTENER, null);
            ListenerManager.clearDataListeners();
        } catch (Exception e) {
            Log.e(TAG, appContext.getString(R.string.log_exception_caught) + e.getMessage());
            EventManager.recordError(EventManager.ErrorType.EXCEPTION, Log.getStackTraceString(e));
        }
    }

    /**
     * The call is recorded before the clear, and there is no init check.
     */
    public static synchronized void clearSymbolDetectors() {
        try {
            EventManager.recordApiCall(EventManager.ApiCallType.CLEAR_SYMBOL_DETECTOR, null);
            ListenerManager.clearSymbolDetectors();
        } catch (Exception e) {
            Log.e(TAG, appContext.getString(R.string.log_exception_caught) + e.getMessage());
            EventManager.recordError(EventManager.ErrorType.EXCEPTION, Log.getStackTraceString(e));
        }
    }

    /**
     * Plain unsynchronized read of the cached channel, with no native query.
     */
    public static Channel getChannel() {
        return channel;
    }

    /**
     * The native int is used as an index into values(), so its order must match the enum: 0 is
     * HIGH and 1 is VERY_HIGH. An index of 2 would throw, and the catch block would return
     * VERY_HIGH. setChannel also relies on this method, and neither checks init.
     */
    public static DataFrequencyRange getDataFrequencyRange() {
        try {
            int nativeDataFrequencyRange = NativeMethods.getDataFrequencyRange();
            return DataFrequencyRange.values()[nativeDataFrequencyRange];
        } catch (Exception e) {
            Log.e(TAG, appContext.getString(R.string.log_exception_caught) + e.getMessage());
            EventManager.recordError(EventManager.ErrorType.EXCEPTION, Log.getStackTraceString(e));
            return DataFrequencyRange.VERY_HIGH;
        }
    }

    /**
     * Returns whatever set ListenerManager hands back. If that call throws, the caller gets a new
     * empty set instead.
     */
    public static synchronized Set<DataListener> getDataListeners() {
        try {
            return ListenerManager.getDataListeners();
        } catch (Exception e) {
            Log.e(TAG, appContext.getString(R.string.log_exception_caught) + e.getMessage());
            EventManager.recordError(EventManager.ErrorType.EXCEPTION, Log.getStackTraceString(e));
            // A fresh empty set, so a caller that iterates the result does not need a null check
            // on this path.
            return new HashSet<>();
        }
    }

    /**
     * Returns the Java-side field. This value is not read back from native code.
     */
    public static DataMode getDataMode() {
        return dataMode;
    }

    /**
     * The data itself is passed to the event record. A result of -1 marks a failure and cannot be
     * confused with a real size, which is never negative.
     */
    public static int getDataSizeInBytes(String data) {
        try {
            EventManager.recordApiCall(EventManager.ApiCallType.GET_DATA_SIZE_IN_BYTES, data);
            return NativeMethods.getDataSizeInBytes(data);
        } catch (Exception e) {
            Log.e(TAG, appContext.getString(R.string.log_exception_caught) + e.getMessage());
            EventManager.recordError(EventManager.ErrorType.EXCEPTION, Log.getStackTraceString(e));
            return -1;
        }
    }

    /**
     * Before init and on any error this returns MID. Otherwise the native ordinal is mapped to
     * OFF, MIN, MID or MAX, in that order.
     */
    public static synchronized ECCLevel getECCLevel() {
        try {
            if (!initialized) {
                Log.e(TAG, "Not Initialized!");
                return ECCLevel.MID;
            }
            int nativeECCLevel = NativeMethods.getECCLevel();
            return ECCLevel.values()[nativeECCLevel];
        } catch (Exception e) {
            Log.e(TAG, appContext.getString(R.string.log_exception_caught) + e.getMessage());
            EventManager.recordError(EventManager.ErrorType.EXCEPTION, Log.getStackTraceString(e));
            return ECCLevel.MID;
        }
    }

    /**
     * Returns -1 before init or on error. Otherwise it returns the millisecond value that init
     * stored.
     */
    public static synchronized long getExpirationMillis() {
        try {
            if (!initialized) {
                Log.e(TAG, "Not Initialized!");
                return -1;
            }
            return expirationMillis;
        } catch (Exception e) {
            Log.e(TAG, appContext.getString(R.string.log_exception_caught) + e.getMessage());
            EventManager.recordError(EventManager.ErrorType.EXCEPTION, Log.getStackTraceString(e));
            return -1;
        }
    }

    /**
     * Native 0 maps to 44100 and native 1 maps to 48000. An index out of range throws, and the
     * catch block falls back to 44100.
     */
    public static SampleRate getSampleRate() {
        try {
            int nativeSampleRate = NativeMethods.getSampleRate();
            return SampleRate.values()[nativeSampleRate];
        } catch (Exception e) {
            Log.e(TAG, appContext.getString(R.string.log_exception_caught) + e.getMessage());
            EventManager.recordError(EventManager.ErrorType.EXCEPTION, Log.getStackTraceString(e));
            return SampleRate.SAMPLE_RATE_44100;
        }
    }

    /**
     * Returns null before init, but an empty set when the lookup throws. Callers must handle both
     * results.
     */
    public static synchronized Set<SymbolDetector> getSymbolDetectors() {
        try {
            if (!initialized) {
                Log.e(TAG, "Not Initialized!");
                return null;
            }
            return ListenerManager.getSymbolDetectors();
        } catch (Exception e) {
            Log.e(TAG, appContext.getString(R.string.log_exception_caught) + e.getMessage());
            EventManager.recordError(EventManager.ErrorType.EXCEPTION, Log.getStackTraceString(e));
            return new HashSet<>();
        }
    }

    /**
     * Same ordinal mapping as getDataFrequencyRange, falling back to VERY_HIGH on any exception.
     */
    public static SymbolFrequencyRange getSymbolFrequencyRange() {
        try {
            int nativeSymbolFrequencyRange = NativeMethods.getSymbolFrequencyRange();
            return SymbolFrequencyRange.values()[nativeSymbolFrequencyRange];
        } catch (Exception e) {
            Log.e(TAG, appContext.getString(R.string.log_exception_caught) + e.getMessage());
            EventManager.recordError(EventManager.ErrorType.EXCEPTION, Log.getStackTraceString(e));
            return SymbolFrequencyRange.VERY_HIGH;
        }
    }

    /**
     * Returns the cached field, which setSymbolMode changes. It is not read from native code.
     */
    public static SymbolMode getSymbolMode() {
        return symbolMode;
    }

    /**
     * There is no init check; the sender's level is returned as is, or DEFAULT_VOLUME (0.75) if
     * the sender throws.
     */
    public static synchronized float getVolume() {
        try {
            return SoundSender.getVolume();
        } catch (Exception e) {
            Log.e(TAG, appContext.getString(R.string.log_exception_caught) + e.getMessage());
            EventManager.recordError(EventManager.ErrorType.EXCEPTION, Log.getStackTraceString(e));
            return DEFAULT_VOLUME;
        }
    }

    /**
     * Returns true on success or when init has already run; a second call does not check the new
     * key. On failure it returns false and leaves the flag false, so the caller can call init
     * again.
     */
    public static synchronized boolean init(String apiKey, Context context) {
        try {
            // The context is checked first because every later step, including loading log
            // strings, needs it.
            if (context == null) {
                Log.w(TAG, "Context Is Null!");
                Log.e(TAG, "Initialization Failed!");
                return false;
            }
            // An earlier successful init short-circuits here, so the observer, the native init and
            // the sender are set up only once.
            if (initialized) {
                Log.w(TAG, context.getString(R.string.log_sdk_already_initialized));
                return true;
            }

            // The context is stored before any helper or native call, so that code and this
            // class's catch blocks can resolve string resources.
            appContext = context;
            ProcessLifecycleOwner.get().getLifecycle().addObserver(foregroundBackgroundListener);

            Log.i(TAG, context.getString(R.string.log_sdk_initializing));

            final String packageName = context.getPackageName();

            // A key saved by UpdateApiKeyManager takes priority over the key passed in, and the
            // saved key is the one used from here on.
            String storedApiKey = UpdateApiKeyManager.loadApiKey();
            if (storedApiKey != null) {
                apiKey = storedApiKey;
            }

            // The native result is an ordinal into InitResult, so the enum's order must match the
            // native codes.
            int nativeInitResult = NativeMethods.init(3, packageName, apiKey);
            InitResult initResult = InitResult.values()[nativeInitResult];

            // The key manager receives the key and the result even on failure. EventManager.init
            // runs before the first recordApiCall.
            UpdateApiKeyManager.initialize(apiKey, initResult);
            EventManager.init();
            EventManager.recordApiCall(EventManager.ApiCallType.INIT, apiKey);

            // On any non-success result init stops here, before the expiry, the sender, the
            // receiver and the flag are set.
            if (initResult != InitResult.SUCCESS) {
                Log.d(TAG, context.getString(R.string.log_native_sdk_could_not_initialize));
                Log.e(TAG, initResult.getDescription());
                Log.e(TAG, "Initialization Failed!");

                // Only three failure kinds add detail. The other failure results leave customData
                // empty and customerId unchanged.
                String customData = "";
                switch (initResult) {
                    case FAILURE_VALIDATE_PLATFORM:
                        customData = NativeMethods.getPlatform();
                        customerId = NativeMethods.getCustomerID();
                        break;

                    case FAILURE_VALIDATE_PACKAGE:
                        customerId = NativeMethods.getCustomerID();
                        break;

                    case FAILURE_EXPIRED:
                        // For example, an expiry of 86400 s becomes the text "86400000".
                        customData = String.valueOf(NativeMethods.getExpirationSec() * 1000L);
                        customerId = NativeMethods.getCustomerID();
                        break;

                }
                // With the expiry example the message reads "Initialization Failed! - Key Expired
                // - 86400000".
                EventManager.recordError(EventManager.ErrorType.INITIALIZATION_FAILURE, "Initialization Failed! - " + initResult.getDescription() + " - " + customData);

                // appContext and the lifecycle observer stay set after this return, and a retry
                // adds the same observer again.
                return false;
            } else {
                customerId = NativeMethods.getCustomerID();
            }

            // Reached only after a successful native init, so getExpirationMillis returns this
            // value only after init succeeds.
            expirationMillis = NativeMethods.getExpirationSec() * 1000L;

            // The sender and then the receiver start before the flag is set. If either throws, the
            // catch block leaves the SDK uninitialized.
            SoundSender.initialize();

            ListenerManager.startReceiverIfNeeded();

            // Setting the flag here is what unlocks the init-gated methods.
            initialized = true;

            Log.i(TAG, appContext.getString(R.string.log_sdk_initialized));

            EventManager.recordInternalEvent(EventManager.InternalEventType.INITIALIZED, null, null, null, null, null, null, null);

            return true;
        } catch (Exception e) {
            // Clears the flag in case an exception came after the flag was set. context is not
            // null here because the null case returned earlier.
            initialized = false;

            Log.e(TAG, context.getString(R.string.log_exception_caught) + e.getMessage());
            Log.e(TAG, "Initialization Failed!");
            EventManager.recordError(EventManager.ErrorType.EXCEPTION, Log.getStackTraceString(e));
            return false;
        }
    }

    /**
     * Both the Java flag and the native layer must report ready, so a native reset makes this
     * return false even after a successful init.
     */
    public static synchronized boolean isInitialized() {
        try {
            return (initialized && NativeMethods.isInitialized());
        } catch (Exception e) {
            Log.e(TAG, appContext.getString(R.string.log_exception_caught) + e.getMessage());
            EventManager.recordError(EventManager.ErrorType.EXCEPTION, Log.getStackTraceString(e));
            return false;
        }
    }

    public static synchronized boolean isSending() {
        // Short-circuit evaluation keeps SoundSender from being queried before init. There is no
        // try block, so an exception from the sender reaches the caller.
        return (initialized && SoundSender.isSending());
    }

    /**
     * Unlike most calls here, this one is not recorded as an API call; the event is recorded only
     * after init.
     */
    public static synchronized void onEvent(Event event) {
        try {
            if (!initialized) {
                Log.e(TAG, "Not Initialized!");
                return;
            }
            EventManager.recordExternalEvent(event);
        } catch (Exception e) {
            Log.e(TAG, appContext.getString(R.string.log_exception_caught) + e.getMessage());
            EventManager.recordError(EventManager.ErrorType.EXCEPTION, Log.getStackTraceString(e));
        }
    }

    /**
     * The call is recorded before the removal, and there is no init check.
     */
    public static synchronized void removeDataListener(DataListener listener) {
        try {
            EventManager.recordApiCall(EventManager.ApiCallType.REMOVE_DATA_LISTENER, null);
            ListenerManager.removeDataListener(listener);
        } catch (Exception e) {
            Log.e(TAG, appContext.getString(R.string.log_exception_caught) + e.getMessage());
            EventManager.recordError(EventManager.ErrorType.EXCEPTION, Log.getStackTraceString(e));
        }
    }

    /**
     * Same pattern as removeDataListener: the call is recorded, the detector is removed, and
     * failures are caught.
     */
    public static synchronized void removeSymbolDetector(SymbolDetector detector) {
        try {
            EventManager.recordApiCall(EventManager.ApiCallType.REMOVE_SYMBOL_DETECTOR, null);
            ListenerManager.removeSymbolDetector(detector);
        } catch (Exception e) {
            Log.e(TAG, appContext.getString(R.string.log_exception_caught) + e.getMessage());
            EventManager.recordError(EventManager.ErrorType.EXCEPTION, Log.getStackTraceString(e));
        }
    }

    /**
     * The call is recorded even before init. The callback's onFailure runs on the caller's thread
     * with the original data when the SDK is not initialized or when sending throws. This overload
     * plays once with a 0.0 s interval.
     */
    public static synchronized void send(String data, SendDataCallback callback) {
        try {
            EventManager.recordApiCall(EventManager.ApiCallType.SEND_DATA, data);
            if (!initialized) {
                Log.e(TAG, "Not Initialized!");
                if (callback != null) {
                    callback.onFailure(data);
                }
                return;
            }

            SoundSender.sendData(data, callback, 0.0f, 1);
        } catch (Exception e) {
            Log.e(TAG, appContext.getString(R.string.log_exception_caught) + e.getMessage());
            if (callback != null) {
                callback.onFailure(data);
            }
            EventManager.recordError(EventManager.ErrorType.EXCEPTION, Log.getStackTraceString(e));
        }
    }

    /**
     * Same rules as send, with the caller choosing the interval in seconds and the number of plays.
     */
    public static synchronized void sendInLoop(String data, SendDataCallback callback, float intervalSeconds, int numOfPlays) {
        try {
            EventManager.recordApiCall(EventManager.ApiCallType.SEND_DATA_IN_LOOP, data);
            if (!initialized) {
                Log.e(TAG, "Not Initialized!");
                if (callback != null) {
                    callback.onFailure(data);
                }
                return;
            }

            // The interval and play count reach the sender unchanged; this method does no range
            // checks on them.
            SoundSender.sendData(data, callback, intervalSeconds, numOfPlays);
        } catch (Exception e) {
            Log.e(TAG, appContext.getString(R.string.log_exception_caught) + e.getMessage());
            if (callback != null) {
                callback.onFailure(data);
            }
            EventManager.recordError(EventManager.ErrorType.EXCEPTION, Log.getStackTraceString(e));
        }
    }

    /**
     * The rules are applied in order: init first, then data mode A allows only NONE, then
     * CHANNEL_THREE is refused under VERY_HIGH range or mode D or E. For example, mode B with
     * range HIGH accepts CHANNEL_THREE, while mode D refuses it. A null channel throws at name()
     * and the method returns false.
     */
    public static synchronized boolean setChannel(Channel channel) {
        try {
            EventManager.recordApiCall(EventManager.ApiCallType.SET_CHANNEL, channel.name());
            if (!initialized) {
                Log.e(TAG, "Not Initialized!");
                return false;
            }

            // This local shadows the field, which is why the field is written below through the
            // class name.
            DataMode dataMode = getDataMode();
            if ((dataMode == DataMode.A) && (channel != Channel.NONE)) {
                return false;
            }

            // The range is read from native code without caching. If that read fails, the getter's
            // fallback of VERY_HIGH blocks CHANNEL_THREE.
            DataFrequencyRange dataFrequencyRange = getDataFrequencyRange();
            if (((dataFrequencyRange == DataFrequencyRange.VERY_HIGH) || (dataMode == DataMode.D) || (dataMode == DataMode.E))
                    && (channel == Channel.CHANNEL_THREE)) {
                return false;
            }

            // Setting the current channel again only logs it and still returns true.
            if (RallerenSDK.channel == channel) {
                Log.i(TAG, appContext.getString(R.string.log_channel_is) + " " + channel.name());
            } else {
                RallerenSDK.channel = channel;
                Log.i(TAG, appContext.getString(R.string.log_channel_set_to) + " " + channel.name());
            }
            return true;
        } catch (Exception e) {
            Log.e(TAG, appContext.getString(R.string.log_exception_caught) + e.getMessage());
            EventManager.recordError(EventManager.ErrorType.EXCEPTION, Log.getStackTraceString(e));
            return false;
        }
    }

    /**
     * A range already set in native code returns true without calling the setter or touching the
     * channel.
     */
    public static synchronized boolean setDataFrequencyRange(DataFrequencyRange dataFrequencyRange) {
        try {
            EventManager.recordApiCall(EventManager.ApiCallType.SET_DATA_FREQUENCY_RANGE, dataFrequencyRange.name());
            if (!initialized) {
                Log.e(TAG, "Not Initialized!");
                return false;
            }

            if (NativeMethods.getDataFrequencyRange() == dataFrequencyRange.ordinal()) {
                Log.i(TAG, appContext.getString(R.string.log_data_frequency_range_is) + dataFrequencyRange.name());
                return true;
            }
            boolean success = NativeMethods.setDataFrequencyRange(dataFrequencyRange.ordinal());

            if (success) {
                // A successful change resets the channel. This nested call is allowed because the
                // class lock is reentrant, and it records its own SET_CHANNEL call.
                setChannel(Channel.NONE);
                Log.i(TAG, appContext.getString(R.string.log_data_frequency_range_set_to) + dataFrequencyRange.name());
            }

            return success;
        } catch (Exception e) {
            Log.e(TAG, appContext.getString(R.string.log_exception_caught) + e.getMessage());
            EventManager.recordError(EventManager.ErrorType.EXCEPTION, Log.getStackTraceString(e));
            return false;
        }
    }

    /**
     * Only the Java field changes here; the new mode is not passed to native code. Setting the
     * same mode again leaves the channel alone, while a different mode resets it to NONE.
     */
    public static synchronized boolean setDataMode(DataMode dataMode) {
        try {
            EventManager.recordApiCall(EventManager.ApiCallType.SET_DATA_MODE, dataMode.name());
            if (!initialized) {
                Log.e(TAG, "Not Initialized!");
                return false;
            }

            if (RallerenSDK.dataMode == dataMode) {
                Log.i(TAG, appContext.getString(R.string.log_data_mode_is) + " " + dataMode.name() + "!");
            } else {
                RallerenSDK.dataMode = dataMode;
                setChannel(Channel.NONE);
                Log.i(TAG, appContext.getString(R.string.log_data_mode_set_to) + " " + dataMode.name());
            }
            return true;
        } catch (Exception e) {
            Log.e(TAG, appContext.getString(R.string.log_exception_caught) + e.getMessage());
            EventManager.recordError(EventManager.ErrorType.EXCEPTION, Log.getStackTraceString(e));
            return false;
        }
    }

    /**
     * The native call's outcome is neither checked nor returned, so the caller cannot tell whether
     * the level was applied.
     */
    public static synchronized void setECCLevel(ECCLevel eccLevel) {
        try {
            EventManager.recordApiCall(EventManager.ApiCallType.SET_ECC_LEVEL, eccLevel.name());
            if (!initialized) {
                Log.e(TAG, "Not Initialized!");
                return;
            }
            NativeMethods.setECCLevel(eccLevel.ordinal());
        } catch (Exception e) {
            Log.e(TAG, appContext.getString(R.string.log_exception_caught) + e.getMessage());
            EventManager.recordError(EventManager.ErrorType.EXCEPTION, Log.getStackTraceString(e));
        }
    }

    public static synchronized void setNotificationSettings(Integer iconResId, String appLabel, String notificationText, PendingIntent pendingIntent) {
        try {
            // Null parts are recorded as empty text. For example, appLabel "App" with null text is
            // recorded as "App, ".
            String callData = (appLabel != null ? appLabel : "") + ", " + (notificationText != null ? notificationText : "");
            EventManager.recordApiCall(EventManager.ApiCallType.SET_NOTIFICATION_SETTINGS, callData);
            if (!initialized) {
                Log.e(TAG, "Not Initialized!");
                return;
            }

            // The settings are passed to the service only after init. Before init they are only
            // recorded and otherwise dropped.
            RallerenForegroundService.applyNotificationConfig(iconResId, appLabel, notificationText, pendingIntent);
        } catch (Exception e) {
            Log.e(TAG, appContext.getString(R.string.log_exception_caught) + e.getMessage());
            EventManager.recordError(EventManager.ErrorType.EXCEPTION, Log.getStackTraceString(e));
        }
    }

    /**
     * Unlike the frequency-range setters, there is no same-value shortcut and the channel is not
     * reset. The native result is the return value.
     */
    public static synchronized boolean setSampleRate(SampleRate sampleRate) {
        try {
            EventManager.recordApiCall(EventManager.ApiCallType.SET_SAMPLE_RATE, sampleRate.name());
            if (!initialized) {
                Log.e(TAG, "Not Initialized!");
                return false;
            }

            boolean success = NativeMethods.setSampleRate(sampleRate.ordinal());

            if (success) {
                Log.i(TAG, appContext.getString(R.string.log_sample_rate_set_to) + " " + sampleRate.name() + "!");
            }

            return success;
        } catch (Exception e) {
            Log.e(TAG, appContext.getString(R.string.log_exception_caught) + e.getMessage());
            EventManager.recordError(EventManager.ErrorType.EXCEPTION, Log.getStackTraceString(e));
            return false;
        }
    }

    /**
     * Same shape as setDataFrequencyRange, except a successful change leaves the channel as it is.
     */
    public static synchronized boolean setSymbolFrequencyRange(SymbolFrequencyRange symbolFrequencyRange) {
        try {
            EventManager.recordApiCall(EventManager.ApiCallType.SET_SYMBOL_FREQUENCY_RANGE, symbolFrequencyRange.name());
            if (!initialized) {
                Log.e(TAG, "Not Initialized!");
                return false;
            }

            if (NativeMethods.getSymbolFrequencyRange() == symbolFrequencyRange.ordinal()) {
                Log.i(TAG, appContext.getString(R.string.log_symbol_frequency_range_is) + symbolFrequencyRange.name());
                return true;
            }
            boolean success =
                    NativeMethods.setSymbolFrequencyRange(symbolFrequencyRange.ordinal());

            if (success) {
                Log.i(TAG, appContext.getString(R.string.log_symbol_frequency_range_set_to) + symbolFrequencyRange.name());
            }

            return success;
        } catch (Exception e) {
            Log.e(TAG, appContext.getString(R.string.log_exception_caught) + e.getMessage());
            EventManager.recordError(EventManager.ErrorType.EXCEPTION, Log.getStackTraceString(e));
            return false;
        }
    }

    /**
     * Only the cached field changes, and the channel is not affected. Setting the same mode again
     * just logs it and returns true.
     */
    public static synchronized boolean setSymbolMode(SymbolMode symbolMode) {
        try {
            EventManager.recordApiCall(EventManager.ApiCallType.SET_SYMBOL_MODE, symbolMode.name());
            if (!initialized) {
                Log.e(TAG, "Not Initialized!");
                return false;
            }

            if (RallerenSDK.symbolMode == symbolMode) {
                Log.i(TAG, appContext.getString(R.string.log_symbol_mode_is) + " " + symbolMode.name() + "!");
            } else {
                RallerenSDK.symbolMode = symbolMode;
                Log.i(TAG, appContext.getString(R.string.log_symbol_mode_set_to) + " " + symbolMode.name());
            }
            return true;
        } catch (Exception e) {
            Log.e(TAG, appContext.getString(R.string.log_exception_caught) + e.getMessage());
            EventManager.recordError(EventManager.ErrorType.EXCEPTION, Log.getStackTraceString(e));
            return false;
        }
    }

    /**
     * There is no init check, so the volume can be set before init; SoundSender decides which
     * values are accepted.
     */
    public static synchronized boolean setVolume(float volume) {
        try {
            EventManager.recordApiCall(EventManager.ApiCallType.SET_VOLUME, String.valueOf(volume));
            return SoundSender.setVolume(volume);
        } catch (Exception e) {
            Log.e(TAG, appContext.getString(R.string.log_exception_caught) + e.getMessage());
            EventManager.recordError(EventManager.ErrorType.EXCEPTION, Log.getStackTraceString(e));
            return false;
        }
    }

    /**
     * The call is recorded even when the SDK is not initialized. In that case nothing is stopped.
     */
    public static synchronized void stopSending() {
        try {
            EventManager.recordApiCall(EventManager.ApiCallType.STOP_SENDING, null);
            if (!initialized) {
                Log.e(TAG, "Not Initialized!");
                return;
            }

            SoundSender.stopSending();
        } catch (Exception e) {
            Log.e(TAG, appContext.getString(R.string.log_exception_caught) + e.getMessage());
            EventManager.recordError(EventManager.ErrorType.EXCEPTION, Log.getStackTraceString(e));
        }
    }

    /**
     * Same flow as the data send: the call is recorded first, and onFailure receives the symbol id
     * before init or when sending throws. durationMs goes to the sender unchanged.
     */
    public static synchronized void send(int symbolId, SendSymbolCallback callback, int durationMs) {
        try {
            EventManager.recordApiCall(EventManager.ApiCallType.SEND_SYMBOL, String.valueOf(symbolId));
            if (!initialized) {
                Log.e(TAG, "Not Initialized!");
                if (callback != null) {
                    callback.onFailure(symbolId);
                }
                return;
            }

            SoundSender.sendSymbol(symbolId, callback, durationMs);
        } catch (Exception e) {
            Log.e(TAG, appContext.getString(R.string.log_exception_caught) + e.getMessage());
            if (callback != null) {
                callback.onFailure(symbolId);
            }
            EventManager.recordError(EventManager.ErrorType.EXCEPTION, Log.getStackTraceString(e));
        }
    }

    enum SignalType {
        DATA,
        SYMBOL
    }

    /**
     * The constant order is the native result code: SUCCESS is 0 and FAILURE_EXPIRED is 7. SUCCESS
     * has a null description, which init never reads because it is used only on the failure path.
     */
    enum InitResult {
        SUCCESS(null),
        FAILURE_BAD_PLATFORM("Unexpected Failure - Code 1"),
        FAILURE_BASE_64_DECODE("Bad Key format"),
        FAILURE_DESERIALIZE("Invalid Key"),
        FAILURE_VALIDATE_PLATFORM("Wrong Platform"),
        FAILURE_VALIDATE_PACKAGE("Wrong Package"),
        FAILURE_VALIDATE_CONFIGURATIONS("Authentication Failure"),
        FAILURE_EXPIRED("Key Expired");

        final String description;

        InitResult(String description) {
            this.description = description;
        }

        public String getDescription() {
            return description;
        }
    }

    /**
     * toString returns the rate as a number, such as "48000", while the setter logs name(), such
     * as "SAMPLE_RATE_48000". The ordinal is what crosses to native code.
     */
    public enum SampleRate {
        SAMPLE_RATE_44100(44100),
        SAMPLE_RATE_48000(48000);

        final int value;

        SampleRate(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        @Override
        public String toString() {
            return String.valueOf(getValue());
        }
    }

    /**
     * Held only in the Java field. setChannel allows only NONE under data mode A, and it refuses
     * CHANNEL_THREE under VERY_HIGH range or mode D or E.
     */
    public enum Channel {
        NONE,
        CHANNEL_ONE,
        CHANNEL_TWO,
        CHANNEL_THREE
    }

    /**
     * Kept in Java only. A restricts the channel to NONE, and D and E exclude CHANNEL_THREE.
     */
    public enum DataMode {
        A,
        B,
        C,
        D,
        E
    }

    /**
     * Values the app passes to onEvent, which records them as external events after init.
     */
    public enum Event {
        ACTION,
        VIEW,
        CLICK,
        AUTHENTICATED,
        TRANSACTION_COMPLETED
    }

    /**
     * The ordinal is exchanged with native code in both directions, so reordering the constants
     * would change the meaning of stored values.
     */
    public enum DataFrequencyRange {
        HIGH,
        VERY_HIGH
    }

    /**
     * Read and written by ordinal through native code, like DataFrequencyRange.
     */
    public enum SymbolFrequencyRange {
        HIGH,
        VERY_HIGH
    }

    /**
     * The ordinal is sent to native code and read back by getECCLevel, so the constant order must
     * match.
     */
    public enum ECCLevel {
        OFF,
        MIN,
        MID,
        MAX
    }

    /**
     * Stored only in the Java field by setSymbolMode.
     */
    public enum SymbolMode {
        A,
        B,
        C,
        D,
        E,
        F
    }

    public interface DataListener {
        void onDataReceived(String data);
    }

    public interface SymbolDetector {
        void onSymbolDetected(int symbolId);
    }

    /**
     * This class calls only onFailure, passing the data it was given. onSuccess is left to the
     * sender.
     */
    public interface SendDataCallback {
        void onFailure(String data);

        void onSuccess(String data);
    }

    /**
     * This class calls only onFailure, when the SDK is not initialized or a send throws.
     */
    public interface SendSymbolCallback {
        void onFailure(int symbolId);

        void onSuccess(int symbolId);
    }
}
