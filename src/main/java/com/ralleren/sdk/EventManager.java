/*
 * Collects SDK analytics events into EventDatabase and uploads them as one JSON document on a
 * background SendThread. init must run first. It opens the preferences, reads the native
 * collection flags, sets enabled, and records a first-install or version-upgrade event. The
 * package-level record* methods each check enabled and their own flag, then go through
 * recordEvent. recordEvent stores the record unless the database is full and makes sure a
 * SendThread is running. That thread posts everything stored and clears it on success, then moves
 * pending records into the main store and starts a successor if there were any; all state is
 * static and shared between callers and send threads.
 */
package com.ralleren.sdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("ApplySharedPref")
class EventManager {
    /**
     * Null until init; every preference helper below dereferences it, so none of them may run
     * before init.
     */
    private static SharedPreferences prefs;
    /**
     * Gate checked by every record* method; init sets it once and nothing here clears it.
     */
    private static boolean enabled = false;
    private static String analyticsUrl;
    /**
     * Read and replaced only under the SendThread.class lock, by startSendThread and by a
     * SendThread that has pending records left.
     */
    private static SendThread sendThread;

    /**
     * Holds a fresh UUID without dashes, its SHA-256 in Base64, an empty string when hashing
     * fails, or the value read back from preferences; it is uploaded only when collectDeviceId is
     * set.
     */
    private static String deviceId;

    /**
     * All flags start false, so nothing is collected until loadCollectionFlags copies the native
     * settings during init.
     */
    private static boolean firstInitEnabled = false,
            collectDeviceId = false,
            encryptDeviceId = false,
            collectInternalEvents = false,
            collectMessages = false,
            collectErrorEvents = false,
            collectExternalEvents = false,
            collectOnWiFiOnly = false;

    /**
     * Runs only from init, and init returns early once enabled is true, so these flags are never
     * reread later.
     */
    private static void loadCollectionFlags() {
        firstInitEnabled = NativeMethods.isCollectingFirstInit();
        collectDeviceId = NativeMethods.isCollectingDeviceID();
        encryptDeviceId = NativeMethods.isEncryptingDeviceID();
        collectInternalEvents = NativeMethods.isCollectingInternalEvents();
        collectMessages = NativeMethods.isCollectingMessages();
        collectErrorEvents = NativeMethods.isCollectingErrorEvents();
        collectExternalEvents = NativeMethods.isCollectingExternalEvents();
        collectOnWiFiOnly = NativeMethods.isCollectingOnWiFiOnly();
    }

    /**
     * The marker and version are written first so the next start takes the else branch of init;
     * the device id is then created, and the FIRST_INITIALIZATION event is stored only when that
     * native flag is on.
     */
    private static void onFirstInit() {
        markNotFirstInit();
        saveVersion();
        generateDeviceId();
        if (firstInitEnabled) {
            recordInternalEvent(InternalEventType.FIRST_INITIALIZATION,
                    null, null, null, null, null, null, null);
        }
    }

    private static void markNotFirstInit() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(RallerenSDK.appContext.getString(R.string.pref_is_first_init), false);
        // commit writes synchronously, as the class-level ApplySharedPref suppression allows, so
        // the marker is on disk before init continues.
        editor.commit();
    }

    private static boolean isFirstInit() {
        // A missing key reads as true, so a fresh install or cleared preferences count as a first
        // init.
        return prefs.getBoolean(RallerenSDK.appContext.getString(R.string.pref_is_first_init), true);
    }

    private static void saveVersion() {
        SharedPreferences.Editor editor = prefs.edit();
        // isVersionChanged compares the stored value with the same RallerenSDK.VERSION, so a start
        // of a new version looks like an upgrade once.
        editor.putString(RallerenSDK.appContext.getString(R.string.pref_version), RallerenSDK.VERSION);
        editor.commit();
    }

    private static String getSavedVersion() {
        // When no version is stored, the UNKNOWN default differs from RallerenSDK.VERSION unless
        // that constant is itself UNKNOWN, so isVersionChanged reports a change.
        return prefs.getString(RallerenSDK.appContext.getString(R.string.pref_version), "UNKNOWN");
    }

    private static boolean isVersionChanged() {
        return !getSavedVersion().equals(RallerenSDK.VERSION);
    }

    private static void generateDeviceId() {
        // Removing the four dashes leaves 32 hex characters.
        deviceId = UUID.randomUUID().toString().replaceAll("-", "");

        if (encryptDeviceId) {
            MessageDigest digest;
            try {
                digest = MessageDigest.getInstance("SHA-256");
                digest.update(deviceId.getBytes());
                // SHA-256 yields 32 bytes; Base64 without padding or line breaks turns them into
                // 43 characters (256 bits / 6, rounded up), where padding would have added one
                // '='.
                deviceId = Base64.encodeToString(digest.digest(), Base64.NO_PADDING | Base64.NO_WRAP);
            } catch (NoSuchAlgorithmException e) {
                recordError(ErrorType.EXCEPTION, Log.getStackTraceString(e));
                // Hashing is reachable from init only after enabled is set, so this error can be
                // recorded; the empty id is what gets stored and sent.
                deviceId = "";
            }
        }

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(RallerenSDK.appContext.getString(R.string.pref_device_id), deviceId);
        editor.commit();
    }

    private static String getSavedDeviceId() {
        // Null if no id was ever stored; JSONObject.put with a null value removes the mapping, so
        // buildPayload then leaves out the deviceId key.
        return prefs.getString(RallerenSDK.appContext.getString(R.string.pref_device_id), null);
    }

    private static void onVersionUpgrade() {
        // VERSION_UPGRADE is gated on firstInitEnabled, the same native flag as
        // FIRST_INITIALIZATION, and it carries the new version in its data field, which
        // toJsonArray emits under the version key.
        saveVersion();
        if (firstInitEnabled) {
            recordInternalEvent(InternalEventType.VERSION_UPGRADE,
                    null, null, null, RallerenSDK.VERSION, null, null, null);
        }
    }

    private static String buildPayload() {
        EventRecord[] records = EventDatabase.getEvents();
        JSONArray events = toJsonArray(records);
        JSONObject root = new JSONObject();
        try {
            root.put(RallerenSDK.appContext.getString(R.string.json_customerId), RallerenSDK.getCustomerId());
            // An empty string replaces the id when device-id collection is off, so the key stays
            // present.
            root.put(RallerenSDK.appContext.getString(R.string.json_deviceId), collectDeviceId ? deviceId : "");
            root.put(RallerenSDK.appContext.getString(R.string.json_sdk), RallerenSDK.appContext.getString(R.string.android));
            root.put(RallerenSDK.appContext.getString(R.string.json_version), RallerenSDK.VERSION);
            root.put(RallerenSDK.appContext.getString(R.string.json_bundleId), RallerenSDK.appContext.getPackageName());
            root.put(RallerenSDK.appContext.getString(R.string.json_events), events);
            // return human readable JSON indented by 2
            return root.toString(2);
        } catch (JSONException e) {
            // A null payload makes SendThread skip the post, and the stored events remain for a
            // later attempt.
            return null;
        }
    }

    private static boolean isSendThreadAlive() {
        // This is the same lock that startSendThread and SendThread.run hold when replacing the
        // thread; a created but unstarted thread, like the one init makes, reports not alive.
        synchronized (SendThread.class) {
            return (sendThread != null) && sendThread.isAlive();
        }
    }

    private static void startSendThread() {
        synchronized (SendThread.class) {
            // The nested call takes the same monitor again, which Java allows; checking and
            // starting under one lock keeps two callers from each starting a thread.
            if (isSendThreadAlive()) {
                return;
            }

            sendThread = new SendThread();
            sendThread.start();
        }
    }

    private static void storeRecord(EventRecord record) {
        synchronized (EventManager.class) {
            // The second argument is whether an upload is in flight at save time. The
            // EventManager.class lock only serializes concurrent storeRecord calls, while
            // SendThread synchronizes on EventDatabase.class instead.
            EventDatabase.saveEvent(record, isSendThreadAlive());
        }
    }

    private static void recordEvent(EventCategory category,
                            String eventName,
                            String dataType,
                            Integer sampleRate,
                            String rangeMode,
                            String data,
                            Long duration,
                            Integer repeats,
                            Integer volume
    ) {
        try {
            // When the database is full the event is dropped, but the send thread is still
            // started, since a successful upload clears the store and resets the full flag.
            if (!EventDatabase.isDbFull()) {
                EventRecord record = new EventRecord(System.currentTimeMillis(), category, eventName,
                        dataType, sampleRate, rangeMode, data, duration, repeats, volume);
                storeRecord(record);
            }
            startSendThread();
        } catch (Exception e) {
            // Any exception here, including one from EventDatabase, becomes an EXCEPTION error
            // event through this same path.
            recordError(ErrorType.EXCEPTION, Log.getStackTraceString(e));
        }
    }

    /**
     * Each record maps to one JSON object with time, category and event name, then gets
     * category-specific fields. EXTERNAL records and internal types not listed in the switch get
     * only those three fields. The first JSONException makes the whole result null instead of a
     * partial array.
     */
    private static JSONArray toJsonArray(EventRecord[] records) {
        JSONArray events = new JSONArray();
        for (EventRecord record : records) {
            JSONObject event = new JSONObject();
            try {
                event.put(RallerenSDK.appContext.getString(R.string.json_time), record.timestamp);
                event.put(RallerenSDK.appContext.getString(R.string.json_eventType), record.category);
                event.put(RallerenSDK.appContext.getString(R.string.json_event), record.eventName);
                switch (record.category) {
                    case API:
                        event.put(RallerenSDK.appContext.getString(R.string.json_data), record.data);
                        break;
                    case INTERNAL:
                        // eventName holds the enum name that recordInternalEvent wrote. Renaming
                        // an InternalEventType constant makes valueOf throw
                        // IllegalArgumentException for rows stored earlier; the JSONException
                        // catch does not handle that, so it reaches SendThread's catch.
                        InternalEventType internalEventType = InternalEventType.valueOf(record.eventName);
                        switch (internalEventType) {
                            case VERSION_UPGRADE:
                                event.put(RallerenSDK.appContext.getString(R.string.json_version), record.data);
                                break;
                            case SEND:
                            case STOP_SENDING:
                            case RECEIVED:
                                event.put(RallerenSDK.appContext.getString(R.string.json_communicationType), record.dataType);
                                event.put(RallerenSDK.appContext.getString(R.string.json_sampleRate), record.sampleRate);
                                event.put(RallerenSDK.appContext.getString(R.string.json_rangeMode), record.rangeMode);
                                // For SEND, STOP_SENDING and RECEIVED, dataType holds a
                                // SignalType name.
                                RallerenSDK.SignalType commType = RallerenSDK.SignalType.valueOf(record.dataType);
                                switch (commType) {
                                    case DATA:
                                        event.put(RallerenSDK.appContext.getString(R.string.json_data), record.data);
                                        break;
                                    case SYMBOL:
                                        // Symbol events keep the symbol as a decimal string in
                                        // data, for example "7" becomes 7. Data withheld while
                                        // messages are not collected is null and leaves the key out.
                                        event.put(RallerenSDK.appContext.getString(R.string.json_symbol), record.data == null ? null : Integer.valueOf(record.data));
                                        break;
                                }
                                // Example: a DATA SEND yields communicationType, sampleRate,
                                // rangeMode, data, interval (taken from duration), repeats and
                                // volume, while a SYMBOL send puts duration instead of interval
                                // and has no repeats.
                                if ((internalEventType == InternalEventType.SEND) ||
                                        (internalEventType == InternalEventType.STOP_SENDING)) {
                                    switch (commType) {
                                        case DATA:
                                            event.put(RallerenSDK.appContext.getString(R.string.json_interval), record.duration);
                                            event.put(RallerenSDK.appContext.getString(R.string.json_repeats), record.repeats);
                                            event.put(RallerenSDK.appContext.getString(R.string.json_volume), record.volume);
                                            break;
                                        case SYMBOL:
                                            event.put(RallerenSDK.appContext.getString(R.string.json_duration), record.duration);
                                            event.put(RallerenSDK.appContext.getString(R.string.json_volume), record.volume);
                                            break;
                                    }
                                } else if ((internalEventType == InternalEventType.RECEIVED) && (commType == RallerenSDK.SignalType.SYMBOL)) {
                                    event.put(RallerenSDK.appContext.getString(R.string.json_duration), record.duration);
                                    event.put(RallerenSDK.appContext.getString(R.string.json_count), record.repeats);
                                }
                                break;
                        }
                        break;
                    case ERROR:
                        event.put(RallerenSDK.appContext.getString(R.string.json_error), record.data);
                        break;
                }
            } catch (JSONException e) {
                recordError(ErrorType.EXCEPTION, Log.getStackTraceString(e));
                return null;
            }
            events.put(event);
        }
        return events;
    }

    static void recordApiCall(ApiCallType apiCallType, String parameters) {
        if (!enabled) {
            return;
        }

        // API calls are gated by the internal-events flag, not by a separate one.
        if (!collectInternalEvents) {
            return;
        }

        // The parameters of these three calls count as message content, so they are withheld
        // unless messages are collected; every other call keeps its parameters.
        String data = (((apiCallType == ApiCallType.SEND_DATA)
                        || (apiCallType == ApiCallType.SEND_DATA_IN_LOOP)
                        || (apiCallType == ApiCallType.GET_DATA_SIZE_IN_BYTES))
                        && !collectMessages) ? null : parameters;
        recordEvent(EventCategory.API, apiCallType.name(),
                null, null, null, data, null, null, null);
    }

    static void recordInternalEvent(InternalEventType eventType,
                                    String communicationType,
                                    Integer sampleRate,
                                    String rangeMode,
                                    String data,
                                    Long duration,
                                    Integer repeats,
                                    Integer volume
    ) {
        if (!enabled) {
            return;
        }

        if (!collectInternalEvents) {
            return;
        }

        // Only SEND and RECEIVED drop their data without message collection; STOP_SENDING and the
        // other types keep theirs.
        if ((eventType == InternalEventType.SEND) ||
                (eventType == InternalEventType.RECEIVED)) {
            if (!collectMessages) {
                data = null;
            }
        }
        recordEvent(EventCategory.INTERNAL, eventType.name(),
                communicationType, sampleRate, rangeMode, data, duration, repeats,volume);
    }

    static void recordError(ErrorType errorType, String errorDetails) {
        if (!enabled) {
            // INITIALIZATION_FAILURE is the only type recorded while disabled; it still needs
            // collectErrorEvents, which keeps its false default until init has loaded the flags.
            if (errorType != ErrorType.INITIALIZATION_FAILURE) {
                return;
            }
        }

        if (!collectErrorEvents) {
            return;
        }

        recordEvent(EventCategory.ERROR, errorType.name(),
                null, null, null, errorDetails, null, null, null);
    }

    static void recordExternalEvent(RallerenSDK.Event event) {
        if (!enabled) {
            return;
        }

        if (!collectExternalEvents) {
            return;
        }

        // Only the event name is kept, and toJsonArray has no EXTERNAL case, so nothing else about
        // it is uploaded.
        recordEvent(EventCategory.EXTERNAL, event.name(),
                null, null, null, null, null, null, null);
    }

    static void init() {
        // Runs once per process; a second call returns without reloading flags or preferences.
        if (enabled) {
            return;
        }

        prefs = RallerenSDK.appContext.getSharedPreferences(RallerenSDK.appContext.getString(R.string.prefs), Context.MODE_PRIVATE);
        analyticsUrl = RallerenSDK.appContext.getString(R.string.ralleren_analytics_url_address);
        // An unstarted placeholder: isSendThreadAlive stays false until the first recordEvent
        // starts a real thread.
        sendThread = new SendThread();

        loadCollectionFlags();

        EventDatabase.initialize();
        // enabled must be true before the branch below, or the FIRST_INITIALIZATION and
        // VERSION_UPGRADE events and any hashing error would be dropped by the enabled checks.
        enabled = true;

        if (isFirstInit()) {
            onFirstInit();
        } else {
            // A returning install reuses the stored id instead of generating a new one.
            deviceId = getSavedDeviceId();
            if (isVersionChanged()) {
                onVersionUpgrade();
            }
        }
    }

    /**
     * Immutable row passed between the record* methods, EventDatabase and toJsonArray. Boxed
     * fields allow null for values an event type lacks, and toJsonArray reads each field only for
     * the types that set it.
     */
    static class EventRecord {
        final Long timestamp;
        final EventCategory category;
        final String eventName;
        final String dataType;
        final Integer sampleRate;
        final String rangeMode;
        final String data;
        final Long duration;
        final Integer repeats;
        final Integer volume;

        EventRecord(Long timestamp,
                    EventCategory category,
                    String eventName,
                    String dataType,
                    Integer sampleRate,
                    String rangeMode,
                    String data,
                    Long duration,
                    Integer repeats,
                    Integer volume
        ) {
            this.timestamp = timestamp;
            this.category = category;
            this.eventName = eventName;
            this.dataType = dataType;
            this.sampleRate = sampleRate;
            this.rangeMode = rangeMode;
            this.data = data;
            this.duration = duration;
            this.repeats = repeats;
            this.volume = volume;
        }
    }

    enum EventCategory {
        API,
        INTERNAL,
        EXTERNAL,
        ERROR
    }

    enum ErrorType {
        INITIALIZATION_FAILURE,
        FAILURE,
        UNEXPECTED,
        EXCEPTION
    }

    enum InternalEventType {
        FIRST_INITIALIZATION,
        VERSION_UPGRADE,
        INITIALIZED,
        SEND,
        STOP_SENDING,
        RECEIVING,
        RECEIVED,
        STOP_RECEIVING
    }

    /**
     * Only SEND_DATA, SEND_DATA_IN_LOOP and GET_DATA_SIZE_IN_BYTES have their parameters withheld
     * when messages are not collected.
     */
    enum ApiCallType {
        INIT,
        IS_INITIALIZED,
        GET_EXPIRATION,
        SET_SAMPLE_RATE,
        GET_SAMPLE_RATE,
        SET_DATA_FREQUENCY_RANGE,
        GET_DATA_FREQUENCY_RANGE,
        SET_SYMBOL_FREQUENCY_RANGE,
        GET_SYMBOL_FREQUENCY_RANGE,
        SET_DATA_MODE,
        GET_DATA_MODE,
        SET_SYMBOL_MODE,
        GET_SYMBOL_MODE,
        SET_CHANNEL,
        GET_CHANNEL,
        SET_ECC_LEVEL,
        GET_ECC_LEVEL,
        SET_VOLUME,
        GET_VOLUME,
        IS_SENDING,
        SEND_DATA,
        SEND_DATA_IN_LOOP,
        SEND_SYMBOL,
        STOP_SENDING,
        ADD_DATA_LISTENER,
        REMOVE_DATA_LISTENER,
        CLEAR_DATA_LISTENER,
        GET_DATA_LISTENER,
        ADD_SYMBOL_DETECTOR,
        REMOVE_SYMBOL_DETECTOR,
        CLEAR_SYMBOL_DETECTOR,
        GET_SYMBOL_DETECTOR,
        SET_NOTIFICATION_SETTINGS,
        GET_DATA_SIZE_IN_BYTES
    }

    /**
     * One upload pass that never loops; it starts a successor only when pending records remain.
     */
    private static class SendThread extends Thread {
        @Override
        public void run() {
            try {
                // The WiFi-only collection flag is passed on; without a suitable network nothing
                // is posted and the stored events wait.
                boolean networkAvailable = Communicator.isNetworkAvailable(collectOnWiFiOnly);
                if (networkAvailable) {
                    String json = buildPayload();
                    if (json != null) {
                        if (Communicator.postJson(analyticsUrl, json)) {
                            // Events are cleared only after the post succeeded, and the full flag
                            // is reset only if clearing succeeded, so a failed post or clear keeps
                            // the records.
                            if (EventDatabase.clearEvents()) {
                                EventDatabase.setDbFull(false);
                            }
                        }
                    }
                }
                boolean formingNewThread = false;
                // The pending step runs whether or not a post happened, and moving and clearing
                // under EventDatabase.class keeps those two calls together.
                synchronized (EventDatabase.class) {
                    EventRecord[] pending = EventDatabase.getPendingEvents();
                    if (pending.length > 0) {
                        EventDatabase.saveEvents(pending, false);
                        if (EventDatabase.clearPendingEvents()) {
                            EventDatabase.setDbFull(false);
                        }
                        // The moved records were not part of this upload, so another pass is
                        // needed to send them.
                        formingNewThread = true;
                    }
                }
                synchronized (SendThread.class) {
                    if (formingNewThread) {
                        // This thread is still alive when its successor starts; assigning the
                        // field under SendThread.class lets startSendThread see the new thread.
                        sendThread = new SendThread();
                        sendThread.start();
                    }
                }
            } catch (Exception e) {
                recordError(ErrorType.EXCEPTION, Log.getStackTraceString(e));
            }
        }
    }
}
