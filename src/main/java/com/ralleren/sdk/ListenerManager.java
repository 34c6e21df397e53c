package com.ralleren.sdk;

import android.Manifest;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.ralleren.sdk.RallerenSDK.DataListener;
import com.ralleren.sdk.RallerenSDK.SymbolDetector;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Coordinates the {@link AudioReceiver} capture thread with the registered
 * {@link RallerenSDK.DataListener} and {@link RallerenSDK.SymbolDetector}
 * callbacks. The receiver is started on demand and stopped once no listener
 * remains, so the microphone is only active while signals can be consumed.
 */
class ListenerManager {

    /* ================================================================
     * STATIC STATE
     * ================================================================ */

    private static boolean running;
    /**
     * Bound to the main looper so listener callbacks run on the UI thread. handleMessage is empty
     * because only Runnables are posted.
     */
    private static Handler mainHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
        }
    };

    /**
     * Non-null exactly while running is true; startReceiver and stopReceiver change both together
     * under the class lock.
     */
    private static AudioReceiver receiver = null;

    private static Set<DataListener> dataListeners = new HashSet<>();
    private static Set<SymbolDetector> symbolDetectors = new HashSet<>();

    /**
     * Reports whether a symbol should be suppressed as a duplicate of the
     * last one sent by this device: the same symbol dispatched within the
     * last 250 ms.
     */
    private static boolean isDuplicateSymbol(int symbol, long findTime) {
        if (symbol != SoundSender.lastSymbol) {
            return false;
        }

        // Suppresses this device's own output as heard by the microphone. For example, if a symbol
        // is sent at 1000 ms, a detection at 1250 ms is dropped and one at 1251 ms is delivered.
        return findTime - SoundSender.lastSymbolTime <= 250;
    }

    // Getters

    /**
     * Returns a snapshot of the registered data listeners.
     *
     * @return a copy of the current listener set
     */
    static synchronized Set<DataListener> getDataListeners() {
        if (dataListeners == null) {
            return new HashSet<>();
        }

        // Notifier threads iterate this copy, so registrations may change while callbacks are
        // being delivered.
        return new HashSet<>(dataListeners);
    }

    /**
     * Returns a snapshot of the registered symbol detectors.
     *
     * @return a copy of the current detector set
     */
    static synchronized Set<SymbolDetector> getSymbolDetectors() {
        if (symbolDetectors == null) {
            return new HashSet<>();
        }

        return new HashSet<>(symbolDetectors);
    }

    /* ================================================================
     * RECEIVER LIFECYCLE
     * ================================================================ */

    /**
     * Wakes the receiver thread if it paused itself while the SDK was
     * playing. Does nothing when the receiver is not running.
     */
    static synchronized void notifyReceiver() {
        // Returns quietly when no receiver exists, so callers need not check receiver state first.
        // The class lock keeps running and receiver consistent with stopReceiver.
        if (!running) {
            return;
        }

        receiver.resumePausedRecording();
    }

    /**
     * Starts the receiver thread if it is not already running. A redundant
     * start attempt is logged and otherwise ignored.
     */
    private static synchronized void startReceiver() {
        if (running) {
            Log.e("RallerenSDK", RallerenSDK.appContext.getString(R.string.log_receiver_already_running));
            return;
        }

        running = true;
        receiver = new AudioReceiver();
        receiver.start();
    }

    /**
     * Stops the receiver thread if it is running, releasing the audio
     * recorder in the process.
     */
    private static synchronized void stopReceiver() {
        if (!running) {
            return;
        }

        // stopReceiving only signals the thread. The recorder is stopped and released by the
        // receiver thread after receiveLoop exits, so capture may still be winding down when this
        // returns.
        receiver.stopReceiving();
        receiver = null;
        running = false;
        Log.i("RallerenSDK", RallerenSDK.appContext.getString(R.string.log_receiver_stopped));
    }

    /**
     * Starts the receiver only when at least one listener or detector is
     * registered.
     */
    static synchronized void startReceiverIfNeeded() {
        // Listeners added before initialization are stored without starting capture; this starts
        // capture for them.
        if (!dataListeners.isEmpty() || !symbolDetectors.isEmpty()) {
            startReceiver();
        }
    }

    /* ================================================================
     * LISTENER REGISTRATION
     * ================================================================ */

    /**
     * Removes a data listener and stops the receiver if no listeners or
     * detectors remain. May be called before the SDK is initialized, in
     * which case removal proceeds without touching the native decoder.
     *
     * @param listener the listener to remove
     */
    static synchronized void removeDataListener(DataListener listener) {
        if (listener == null) {
            Log.e("RallerenSDK", "Data Listener Is Null.");
            return;
        }

        if (!dataListeners.contains(listener)) {
            Log.e("RallerenSDK", "Data Listener Does Not Exists.");
            return;
        }

        dataListeners.remove(listener);
        Log.i("RallerenSDK", "Data Listener Removed.");

        // Before initialization, removal only updates the set; native state and the receiver are
        // left untouched.
        if (!RallerenSDK.isInitialized()) {
            return;
        }

        if (dataListeners.isEmpty()) {
            // Decoder state is reset as soon as the last data listener leaves, even while symbol
            // detectors keep the receiver running.
            NativeMethods.resetDecoder();

            // The receiver stops only when both sets are empty.
            if (symbolDetectors.isEmpty() && running) {
                stopReceiver();
            }
        }

    }

    /**
     * Registers a data listener and starts the receiver if the SDK is
     * initialized and the receiver is not already running.
     *
     * @param listener the listener to register
     */
    static synchronized void addDataListener(DataListener listener) {
        if (listener == null) {
            Log.e("RallerenSDK", "Data Listener Is Null.");
            return;
        }

        if (dataListeners == null) {
            dataListeners = new HashSet<>();
        }

        if (dataListeners.contains(listener)) {
            Log.e("RallerenSDK", "Data Listener Exists.");
        }

        // Set semantics make a repeated registration a no-op apart from the log line.
        dataListeners.add(listener);
        Log.i("RallerenSDK", "Data Listener Added.");

        // Before initialization the listener is only stored; startReceiverIfNeeded starts capture
        // later.
        if (RallerenSDK.isInitialized() && !running) {
            startReceiver();
        }
    }

    /**
     * Registers a symbol detector and starts the receiver if the SDK is
     * initialized and the receiver is not already running.
     *
     * @param detector the symbol detector to register
     */
    static synchronized void addSymbolDetector(SymbolDetector detector) {
        if (detector == null) {
            Log.e("RallerenSDK", "Symbol Detector Is Null.");
            return;
        }

        if (symbolDetectors == null) {
            symbolDetectors = new HashSet<>();
        }

        if (symbolDetectors.contains(detector)) {
            Log.e("RallerenSDK", "Symbol Detector Exists.");
        }

        symbolDetectors.add(detector);
        Log.i("RallerenSDK", "Symbol Detector Added.");

        if (RallerenSDK.isInitialized() && !running) {
            startReceiver();
        }
    }

    /**
     * Removes all data listeners and stops the receiver if no listeners or
     * detectors remain.
     */
    static synchronized void clearDataListeners() {
        if (dataListeners == null || dataListeners.isEmpty()) {
            return;
        }

        dataListeners.clear();
        Log.i("RallerenSDK", "Data Listeners Cleared.");

        if (!RallerenSDK.isInitialized()) {
            return;
        }

        // The set was non-empty on entry and is now empty, so the decoder is always reset here.
        NativeMethods.resetDecoder();

        if (symbolDetectors.isEmpty() && running) {
            stopReceiver();
        }
    }

    /* ================================================================
     * DETECTOR REGISTRATION
     * ================================================================ */

    /**
     * Removes all symbol detectors and stops the receiver if no listeners
     * or detectors remain.
     */
    static synchronized void clearSymbolDetectors() {
        if (symbolDetectors == null || symbolDetectors.isEmpty()) {
            return;
        }

        symbolDetectors.clear();
        Log.i("RallerenSDK", "Symbol Detector Cleared.");

        if (!RallerenSDK.isInitialized()) {
            return;
        }

        NativeMethods.resetDetector();

        if (dataListeners.isEmpty() && running) {
            stopReceiver();
        }
    }

    /**
     * Removes a symbol detector and stops the receiver if no listeners or
     * detectors remain. May be called before the SDK is initialized, in
     * which case removal proceeds without touching the native detector.
     *
     * @param detector the symbol detector to remove
     */
    static synchronized void removeSymbolDetector(SymbolDetector detector) {
        if (detector == null) {
            Log.e("RallerenSDK", "Symbol Detector Is Null.");
            return;
        }

        if (!symbolDetectors.contains(detector)) {
            Log.e("RallerenSDK", "Symbol Detector Does Not Exists.");
            return;
        }

        symbolDetectors.remove(detector);
        Log.i("RallerenSDK", "Symbol Detector Removed.");

        if (!RallerenSDK.isInitialized()) {
            return;
        }

        if (symbolDetectors.isEmpty()) {
            NativeMethods.resetDetector();

            if (dataListeners.isEmpty() && running) {
                stopReceiver();
            }
        }
    }

    /* ================================================================
     * AUDIO RECEIVER THREAD
     * ================================================================ */

    /**
     * Capture thread that reads PCM audio from the microphone, drives
     * symbol detection and data decoding, and pauses itself while the SDK
     * is playing. Detected symbols and decoded data are delivered to
     * listeners on the main thread and reported to the SDK event pipeline.
     */
    private static class AudioReceiver extends Thread {

        /**
         * Coalesces rapid repeats of a symbol into a single reported event.
         */
        private static class SymbolAggregator extends Thread {

            /**
             * A run of identical symbol detections accumulated within the
             * aggregation window.
             */
            private static class SymbolEvent {
                final int symbol;
                final long firstTime;
                long lastTime;
                int count;

                SymbolEvent(int symbol, long firstTime, long lastTime, int count) {
                    this.symbol = symbol;
                    this.firstTime = firstTime;
                    this.lastTime = lastTime;
                    this.count = count;
                }
            }

            /**
             * Static and shared by all aggregators. Its monitor guards record, the expiry loop in
             * run, and flush.
             */
            private static final ArrayList<SymbolEvent> SYMBOL_EVENTS = new ArrayList<>();

            private boolean running = true;

            /**
             * Folds the detection into the most recent event if it repeats
             * the same symbol within the aggregation window; otherwise opens
             * a new event.
             */
            static void record(long time, int symbol) {
                synchronized (SYMBOL_EVENTS) {
                    if (SYMBOL_EVENTS.isEmpty()) {
                        SYMBOL_EVENTS.add(new SymbolEvent(symbol, time, time, 1));
                        return;
                    }

                    SymbolEvent lastEvent = SYMBOL_EVENTS.get(SYMBOL_EVENTS.size() - 1);
                    // Detections of the same symbol less than 1000 ms apart extend one run. For
                    // example, detections at 0, 400 and 900 ms form one event with count 3 and
                    // duration 900.
                    if (lastEvent.symbol == symbol && time - lastEvent.lastTime < 1000) {
                        lastEvent.count++;
                        lastEvent.lastTime = time;
                    } else {
                        SYMBOL_EVENTS.add(new SymbolEvent(symbol, time, time, 1));
                    }
                }
            }

            /**
             * Emits and clears every pending event regardless of age.
             */
            private void flush() {
                // Only called from run while it holds the SYMBOL_EVENTS monitor.
                for (SymbolEvent event : SYMBOL_EVENTS) {
                    EventManager.recordInternalEvent(
                            EventManager.InternalEventType.RECEIVED,
                            RallerenSDK.SignalType.SYMBOL.name(),
                            RallerenSDK.getSampleRate().getValue(),
                            RallerenSDK.getSymbolMode().name(),
                            String.valueOf(event.symbol),
                            event.lastTime - event.firstTime,
                            event.count,
                            null);
                }

                SYMBOL_EVENTS.clear();
            }

            @Override
            public void run() {
                try {
                    synchronized (SYMBOL_EVENTS) {
                        while (running) {
                            Iterator<SymbolEvent> iterator = SYMBOL_EVENTS.iterator();

                            while (iterator.hasNext()) {
                                SymbolEvent event = iterator.next();

                                // A run is emitted after 1000 ms with no new detection. It is
                                // reported with duration lastTime - firstTime and the number of
                                // detections.
                                if (System.currentTimeMillis() - event.lastTime >= 1000) {
                                    EventManager.recordInternalEvent(
                                            EventManager.InternalEventType.RECEIVED,
                                            RallerenSDK.SignalType.SYMBOL.name(),
                                            RallerenSDK.getSampleRate().getValue(),
                                            RallerenSDK.getSymbolMode().name(),
                                            String.valueOf(event.symbol),
                                            event.lastTime - event.firstTime,
                                            event.count,
                                            null);
                                    iterator.remove();
                                }
                            }

                            try {
                                // wait releases the monitor so record() can add detections. The
                                // loop wakes every 1000 ms or on shutdown's notify, so a run may
                                // be reported up to about 2000 ms after its last detection.
                                SYMBOL_EVENTS.wait(1000);
                            } catch (InterruptedException ignored) {
                            }
                        }

                        // Reached only after shutdown(): emit whatever is
                        // still pending regardless of age.
                        flush();
                    }
                } catch (Exception e) {
                    EventManager.recordError(EventManager.ErrorType.EXCEPTION, Log.getStackTraceString(e));
                }
            }

            void shutdown() {
                // Cleared before notifying, so the woken loop exits and flushes instead of waiting
                // again.
                running = false;

                synchronized (SYMBOL_EVENTS) {
                    SYMBOL_EVENTS.notify();
                }
            }
        }

        /**
         * Notifies registered {@link RallerenSDK.SymbolDetector} callbacks on
         * the main thread. Each invocation blocks until its callbacks have
         * run so detections are delivered in order.
         */
        private static class SymbolNotifier extends Thread {
            private int symbol;

            SymbolNotifier(int symbol) {
                this.symbol = symbol;
            }

            private void notifyDetectors(final int symbol, Set<SymbolDetector> detectors) {
                for (final RallerenSDK.SymbolDetector detector : detectors) {
                    // The post happens while this monitor is held. The main-thread runnable cannot
                    // enter and notify until wait() releases the monitor, so the notify is never
                    // missed.
                    synchronized (this) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                synchronized (SymbolNotifier.this) {
                                    detector.onSymbolDetected(symbol);
                                    SymbolNotifier.this.notify();
                                }
                            }
                        });

                        try {
                            wait();
                        } catch (Exception ignored) {
                        }
                    }
                }
            }

            @Override
            public void run() {
                try {
                    // The class-level lock lets only one SymbolNotifier deliver at a time. Which
                    // waiting notifier goes next depends on lock acquisition.
                    synchronized (SymbolNotifier.class) {
                        notifyDetectors(symbol, getSymbolDetectors());
                    }
                } catch (Exception e) {
                    EventManager.recordError(EventManager.ErrorType.EXCEPTION, Log.getStackTraceString(e));
                }
            }
        }

        /**
         * Notifies registered {@link RallerenSDK.DataListener} callbacks on the
         * main thread. Each invocation blocks until its callbacks have run so
         * decoded payloads are delivered in order.
         */
        private static class DataNotifier extends Thread {
            private String data;

            DataNotifier(String data) {
                this.data = data;
            }

            private void notifyListeners(final String data, Set<RallerenSDK.DataListener> listeners) {
                for (final RallerenSDK.DataListener listener : listeners) {
                    synchronized (this) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                synchronized (DataNotifier.this) {
                                    listener.onDataReceived(data);
                                    DataNotifier.this.notify();
                                }
                            }
                        });

                        try {
                            wait();
                        } catch (Exception ignored) {
                        }
                    }
                }
            }

            @Override
            public void run() {
                try {
                    // The class-level lock lets only one DataNotifier deliver at a time. Each
                    // listener's callback completes before the next one is posted.
                    synchronized (DataNotifier.class) {
                        notifyListeners(data, getDataListeners());
                    }
                } catch (Exception e) {
                    EventManager.recordError(EventManager.ErrorType.EXCEPTION, Log.getStackTraceString(e));
                }
            }
        }

        private final Object stateLock = new Object();
        private final Object pauseLock = new Object();

        private boolean initFailed = false;
        private boolean permissionReported = false;
        private volatile boolean running = true;
        /**
         * Set by resumePausedRecording under pauseLock, so a resume that comes before the wait
         * starts is not lost.
         */
        private boolean resumeRequested = false;

        private AudioRecord recorder = null;
        private SymbolAggregator aggregator = null;

        /**
         * 4096 samples per read, matching the 8192-byte recorder buffer: 4096 mono 16-bit samples.
         */
        private final short[] pcmBuffer = new short[4096];
        private final float[] floatBuffer = new float[4096];

        private void createRecorder() {
            // A recorder left uninitialized by the previous attempt is released before it is
            // replaced.
            if (recorder != null) {
                recorder.release();
                recorder = null;
            }

            try {
                recorder = new AudioRecord(MediaRecorder.AudioSource.DEFAULT, RallerenSDK.getSampleRate().getValue(), AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, 8192);
            } catch (IllegalArgumentException e) {
                Log.d("RallerenSDK", e.getMessage());

                // Reported once per receiver instance, however many times the 250 ms retry loop
                // fails.
                if (!initFailed) {
                    EventManager.recordError(EventManager.ErrorType.FAILURE, Log.getStackTraceString(e));
                    initFailed = true;
                }
            }
        }

        /**
         * Called via {@link ListenerManager#notifyReceiver()}. Resumes a
         * recording thread that paused itself via {@link #pauseRecording()}.
         */
        void resumePausedRecording() {
            synchronized (pauseLock) {
                resumeRequested = true;
                pauseLock.notify();
            }
        }

        /**
         * Stops recording and resets native decoder/detector state while the
         * SDK is playing, then waits to be resumed.
         */
        private void pauseRecording() {
            synchronized (pauseLock) {
                // The recorder is stopped before waiting, so the microphone is not capturing the
                // SDK's own playback.
                recorder.stop();

                NativeMethods.resetDecoder();
                NativeMethods.resetDetector();

                try {
                    // Woken by notifyReceiver or by stopReceiving through pauseLock. Either may
                    // have come before this wait, so the wait is skipped then.
                    if (!resumeRequested && running) {
                        pauseLock.wait();
                    }
                } catch (InterruptedException ignored) {
                }
                resumeRequested = false;

                // Recording restarts even when stopReceiving caused the wake-up; receiveLoop then
                // sees running false and stops and releases the recorder.
                recorder.startRecording();
            }
        }

        /**
         * Reads PCM audio and feeds detectors/decoders until
         * {@link #stopReceiving()} is called. Pauses recording whenever the
         * SDK is playing.
         */
        private void receiveLoop() {
            EventManager.recordInternalEvent(
                    EventManager.InternalEventType.RECEIVING,
                    null,
                    RallerenSDK.getSampleRate().getValue(),
                    null,
                    null,
                    null,
                    null,
                    null);

            while (running) {
                // Checked before every read. After a resume, a sender that is still playing pauses
                // the loop again.
                if (SoundSender.isPlaying()) {
                    pauseRecording();
                    continue;
                }

                recorder.read(pcmBuffer, 0, pcmBuffer.length);

                int silence = 0;

                for (int i = 0; i < floatBuffer.length; i++) {
                    // Dividing by 32768 maps -32768..32767 into -1.0 up to just under 1.0; for
                    // example, 16384 becomes 0.5.
                    floatBuffer[i] = (float) pcmBuffer[i] / 32768;
                    silence += (floatBuffer[i] == 0) ? 1 : 0;
                }

                // Above API 27, a fully silent buffer launches the foreground
                // service if it has not been started yet.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O_MR1
                        && !RallerenForegroundService.isStarted()
                        && silence == 4096) {
                    RallerenForegroundService.launchService();
                }

                if (!symbolDetectors.isEmpty()) {
                    for (int symbol : NativeMethods.detectSymbol(RallerenSDK.getSymbolMode().ordinal(), floatBuffer, floatBuffer.length)) {
                        // -1 marks a slot with no detected symbol.
                        if (symbol == -1) {
                            continue;
                        }

                        long findTime = System.currentTimeMillis();

                        if (!isDuplicateSymbol(symbol, findTime)) {
                            Log.i("RallerenSDK", RallerenSDK.appContext.getString(R.string.log_received) + " \"" + symbol + "\".");

                            dispatchSymbol(symbol);

                            // At most one symbol is dispatched per buffer: the first one that is
                            // not a duplicate.
                            break;
                        }
                    }
                }

                if (!dataListeners.isEmpty()) {
                    String findData = NativeMethods.decode(floatBuffer, floatBuffer.length, RallerenSDK.getDataMode().ordinal(), RallerenSDK.getChannel().ordinal());

                    // The decoder returns "-1" when nothing was decoded from this buffer.
                    if (!findData.equals("-1")) {
                        Log.i("RallerenSDK", RallerenSDK.appContext.getString(R.string.log_received) + " \"" + findData + "\".");

                        dispatchData(findData);
                    }
                }
            }

            // Runs on the receiver thread once stopReceiving has cleared running.
            recorder.stop();
            recorder.release();
            recorder = null;

            EventManager.recordInternalEvent(EventManager.InternalEventType.STOP_RECEIVING, null, null, null, null, null, null, null);
        }

        private void startAndReceive() {
            synchronized (stateLock) {
                while (true) {
                    if (!running) {
                        // A recorder that never started recording is released here.
                        if (recorder != null) {
                            recorder.release();
                            recorder = null;
                        }
                        return;
                    }

                    // Without the permission, the loop retries every 250 ms but logs the warning
                    // only once.
                    if (ContextCompat.checkSelfPermission(RallerenSDK.appContext, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                        if (!permissionReported) {
                            Log.w("RallerenSDK", "Recording Failure: Missing Audio Record Permission.");
                            permissionReported = true;
                        }
                    } else {
                        // Recreated whenever the previous attempt left the recorder missing or
                        // uninitialized.
                        if (recorder == null || recorder.getState() != AudioRecord.STATE_INITIALIZED) {
                            createRecorder();
                        }

                        // The recorder stays null when its creation threw; it is retried after
                        // the pause below.
                        if (recorder != null && recorder.getState() == AudioRecord.STATE_INITIALIZED) {
                            recorder.startRecording();

                            if (recorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                                Log.i("RallerenSDK", RallerenSDK.appContext.getString(R.string.log_receiver_started));
                                // Priority is raised only after recording is confirmed to have
                                // started.
                                Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);

                                // The aggregator is started only if detectors are registered when
                                // recording begins.
                                if (!symbolDetectors.isEmpty()) {
                                    aggregator = new SymbolAggregator();
                                    aggregator.start();
                                }

                                break;
                            }
                        }

                        if (recorder != null) {
                            Log.i("RallerenSDK", "Recording Failure: AudioRecord State - " + recorder.getState() + ", Recording State - " + recorder.getRecordingState());
                        }
                    }

                    try {
                        // stopReceiving notifies stateLock to cut this wait short so a stop is not
                        // delayed by the retry pause.
                        stateLock.wait(250);
                    } catch (InterruptedException ignored) {
                    }
                }
            }

            // Runs outside stateLock, so stopReceiving's notify on that lock never waits for the
            // capture loop.
            receiveLoop();
        }

        void stopReceiving() {
            running = false;

            synchronized (stateLock) {
                stateLock.notify();
            }

            synchronized (pauseLock) {
                pauseLock.notify();
            }

            // Shutdown makes the aggregator flush pending symbol runs regardless of their age.
            if (aggregator != null) {
                aggregator.shutdown();
            }
        }

        @Override
        public void run() {
            try {
                startAndReceive();
            } catch (Exception e) {
                EventManager.recordError(EventManager.ErrorType.EXCEPTION, Log.getStackTraceString(e));
            }
        }

        private void dispatchData(String data) {
            // A separate thread keeps the capture loop reading while callbacks wait their turn on
            // the main thread.
            new DataNotifier(data).start();

            EventManager.recordInternalEvent(
                    EventManager.InternalEventType.RECEIVED,
                    RallerenSDK.SignalType.DATA.name(),
                    RallerenSDK.getSampleRate().getValue(),
                    RallerenSDK.getDataMode().name(),
                    data,
                    null,
                    null,
                    null);
        }

        private void dispatchSymbol(int symbol) {
            new SymbolNotifier(symbol).start();

            // Symbol detections reach the event pipeline through the aggregator as coalesced runs,
            // while data is recorded once per decode.
            SymbolAggregator.record(System.currentTimeMillis(), symbol);
        }
    }
}
