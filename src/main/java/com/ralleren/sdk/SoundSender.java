package com.ralleren.sdk;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

//This class sends sound.
class SoundSender
{
    //region Rate Sending

    //This inner thread is used to send sound.
    private static class TransmitThread extends Thread
    {
        //region Members

        //Scope: class.
        private static AudioTrack track;

        //Scope: object.
        private volatile boolean running = true;
        /**
         * Plays finished in this send. It is reset by transmit and read by requestStop.
         */
        private int count = 0;
        private RallerenSDK.SignalType mode;
        private long intervalMs;
        /**
         * -1 repeats until stopped. 0 plays nothing.
         */
        private int repeatCount;
        private RallerenSDK.SendDataCallback dataCallback;
        private RallerenSDK.SendSymbolCallback symbolCallback;
        private String data;
        private int symbol;
        private long durationMs;
        /**
         * The length of one encoded symbol clip, which is also the length of one repetition.
         */
        private long symbolPeriodMs;

        //endregion

        //region Constructors

        //Constructor for regular data.
        TransmitThread(RallerenSDK.SendDataCallback dataCallback, String data, long intervalMs, int repeatCount)
        {
            //Set members.
            this.dataCallback = dataCallback;
            this.data = data;
            mode = RallerenSDK.SignalType.DATA;
            this.intervalMs = intervalMs;
            this.repeatCount = repeatCount;
        }

        //Constructor for symbols.
        TransmitThread(RallerenSDK.SendSymbolCallback symbolCallback, int symbol, int repeatCount, long durationMs, long symbolPeriodMs)
        {
            //Set members.
            this.symbolCallback = symbolCallback;
            this.symbol = symbol;
            mode = RallerenSDK.SignalType.SYMBOL;
            this.repeatCount = repeatCount;
            this.durationMs = durationMs;
            this.symbolPeriodMs = symbolPeriodMs;

            //Interval is zero for symbol.
            intervalMs = 0;
        }

        //endregion

        //region Private methods

        //Builds the audio track and loads it with the samples.
        private synchronized void loadTrack(double[] samples)
        {
            //Variable used for conversion.
            short sample;

            //The generated sound is an array of doubles.
            //We need to convert it to bytes for writing into the AudioTrack buffer.
            final byte[] buffer = new byte[samples.length * 2];

            //Loop for conversion.
            int index = 0;
            for (final double dSample : samples)
            {
                //Scale the sample to 16 bit, and extract bytes.
                sample = (short) (dSample * Short.MAX_VALUE);
                // The low byte comes first (little-endian), as PCM 16-bit byte writes expect. For
                // example, 16383 = 0x3FFF is written as 0xFF then 0x3F.
                buffer[index++] = (byte) (sample & 0x00ff);
                buffer[index++] = (byte) ((sample & 0xff00) >>> 8);
            }

            //Configure the audio track.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
                // MODE_STATIC with a buffer of exactly 2 bytes per sample holds the whole clip, so
                // it can be replayed without writing it again.
                track = new AudioTrack.Builder()
                        .setAudioAttributes(new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_MEDIA)
                                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                                .build())
                        .setAudioFormat(new AudioFormat.Builder()
                                .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                                .setSampleRate(RallerenSDK.getSampleRate().getValue())
                                .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                                .build())
                        .setBufferSizeInBytes(samples.length * 2)
                        .setTransferMode(AudioTrack.MODE_STATIC)
                        .build();
            }
            else
            {
                //noinspection deprecation
                track = new AudioTrack(
                        AudioManager.STREAM_MUSIC,
                        RallerenSDK.getSampleRate().getValue(),
                        AudioFormat.CHANNEL_OUT_MONO,
                        AudioFormat.ENCODING_PCM_16BIT,
                        samples.length * 2,
                        AudioTrack.MODE_STATIC
                );
            }

            //Set the configured volume unless it is immutable.
            applyVolume();

            //Write to the track.
            track.write(buffer, 0, buffer.length);
        }

        //Plays the loaded track once and records the result.
        private void playOnce(double[] samples)
        {
            // reloadStaticData rewinds the static buffer so every repetition starts from the first
            // sample. The head position counts frames, and a mono 16-bit frame is one sample, so
            // it is compared with samples.length. Any IllegalStateException from the track leaves
            // lastSendOk false.
            try
            {
                //We assume failure.
                lastSendOk = false;

                //Check if null.
                if (samples != null)
                {
                    //Reload memory.
                    track.reloadStaticData();

                    //Start playing.
                    track.play();

                    //Wait until playing is over or sending is stopped.
                    while (running && track.getPlaybackHeadPosition() < samples.length);

                    //Stop.
                    track.stop();

                    //Log the successful sending.
                    if (mode == RallerenSDK.SignalType.DATA) Log.i("RallerenSDK", "\"" + data + "\" " + RallerenSDK.appContext.getString(R.string.log_sent));
                    else Log.i("RallerenSDK", symbol + " " + RallerenSDK.appContext.getString(R.string.log_sent));

                    //Done.
                    lastSendOk = true;
                }
                else
                {
                    //Log.
                    Log.i("RallerenSDK", "\"" + data + "\" " + RallerenSDK.appContext.getString(R.string.log_could_not_be_sent));

                    //Notify failure.
                    lastSendOk = false;
                }
            }
            catch (IllegalStateException ignore)
            {
                //Fail.
                lastSendOk = false;
            }
        }

        //Main algorithm run in the thread.
        private void transmit()
        {
            //Reset count.
            count = 0;

            //The array of samples.
            double[] samples = null;

            //We assume failure.
            lastSendOk = false;

            //Generate sound samples based on mode.
            switch (mode)
            {
                //Normal data.
                case DATA:
                    //Get the sound wave from the native lib.
                    samples = NativeMethods.encode(data, RallerenSDK.getDataMode().ordinal(), RallerenSDK.getChannel().ordinal());
                    // The mode and channel enums are passed to the native encoder by ordinal, so
                    // reordering those enums changes what gets encoded.
                    break;

                case SYMBOL:
                    //Get the sound wave from the native lib.
                    samples = NativeMethods.encodeSymbol(RallerenSDK.getSymbolMode().ordinal(), symbol, (int)symbolPeriodMs);
                    // Only one period is encoded. Repetition supplies the rest of the duration.
                    break;
            }

            //Verify.
            if (samples == null)
            {
                //Fire callbacks with failure.
                finish();

                //Term.
                return;
            }

            //1. Load the memory and set the volume.
            try
            {
                loadTrack(samples);
            }
            catch (RuntimeException ex)
            {
                //Fire callbacks with failure, then let run() record the error.
                finish();
                throw ex;
            }

            //2. Loop while:
            //a. running is true AND
            //b. EITHER repeatCount is -1, OR repeatCount is different than zero AND count is less than repeatCount. ;)
            while (running && (repeatCount == RallerenSDK.FOREVER || (repeatCount != 0 && count < repeatCount)))
            {
                //Play a cycle.
                playOnce(samples);

                //If stopped, we're done.
                synchronized (this)
                {
                    // The count is incremented and compared before waiting, so no gap follows the
                    // last play. With repeatCount -1 the comparison never matches, because count
                    // starts at 0 and only grows. Holding this monitor while checking running and
                    // waiting means a notify from requestStop cannot slip in between the check and
                    // the wait.
                    if (++count == repeatCount || !running) break;

                    //Wait a little.
                    if (intervalMs > 0)
                    {
                        // The receiver is notified only before gaps longer than 100 ms. A 50 ms
                        // gap waits without notifying it.
                        if (intervalMs > 100)
                            ListenerManager.notifyReceiver();

                        try
                        {
                            // The wait can end early when requestStop calls notify. The loop
                            // condition then sees running as false and exits.
                            this.wait(intervalMs);
                        }
                        catch (InterruptedException ignore)
                        {
                        }
                    }
                }
            }

            //We're done.
            finish();
        }

        //Cleanup after sending and fire callbacks.
        private synchronized void finish()
        {
            //Verify.
            if (!sending) return;

            //Release the track.
            if (track != null)
            {
                // The track is static and shared. Setting it to null after release makes
                // isTrackPlaying report false and keeps it from being released twice.
                track.release();
                track = null;
            }

            //Restore the original volume if it was changed.
            restoreVolume();

            //Update state.
            currentSender = null;
            // The state is cleared before sendLock is notified and before the callbacks run, so a
            // waiting stopSending or a callback can start a new send right away.
            sending = false;

            //Signal.
            synchronized (sendLock)
            {
                // This wakes the stopSending call waiting on sendLock, if there is one.
                sendLock.notify();
            }

            //Save the symbol and timestamp if sending symbols.
            if (mode == RallerenSDK.SignalType.SYMBOL)
            {
                //Save the symbol.
                lastSymbol = symbol;

                //Save the timestamp.
                lastSymbolTime = System.currentTimeMillis();
            }

            //Signal the receiver.
            ListenerManager.notifyReceiver();

            //Execute the callbacks.
            if (mode == RallerenSDK.SignalType.SYMBOL)
                new SymbolCallbackThread(lastSendOk, symbolCallback, symbol).start();
            else new DataCallbackThread(lastSendOk, dataCallback, data).start();
        }

        //Record the send event.
        private void recordSendEvent()
        {
            //Initialize vars with defaults.
            final Integer volume = (int) (volumeLevel * 100);
            final String mode, data;
            Long length;
            final Integer count;

            //Init vars with correct values.
            if (this.mode == RallerenSDK.SignalType.DATA)
            {
                mode = RallerenSDK.getDataMode().name();
                data = this.data;
                // For data, the length field carries the interval between plays.
                length = intervalMs;
                count = this.repeatCount;
            }
            else
            {
                mode = RallerenSDK.getSymbolMode().name();
                data = String.valueOf(this.symbol);
                // An unlimited symbol send is recorded with length -1 rather than its duration.
                if (repeatCount == RallerenSDK.FOREVER) length = (long) RallerenSDK.FOREVER;
                else length = durationMs;
                count = null;
            }

            //Write!
            EventManager.recordInternalEvent(EventManager.InternalEventType.SEND, this.mode.name(), RallerenSDK.getSampleRate().getValue(), mode, data, length, count, volume);
        }

        //endregion

        //region Override methods

        //Override Thread.run().
        @Override
        public void run()
        {
            // This runs after transmit has already fired the callbacks through finish(). Any
            // exception is recorded and not rethrown.
            try
            {
                //Start the algorithm.
                transmit(); //-> will fire finish() in the end

                //Save event.
                recordSendEvent();
            }
            catch (final Exception ex)
            {
                //Record the error.
                EventManager.recordError(EventManager.ErrorType.EXCEPTION, Log.getStackTraceString(ex));
            }
        }

        //endregion

        //region Stopping

        //Stop sending
        synchronized void requestStop()
        {
            //If not sending nothing to stop.
            if (!sending) return;

            //Stop the main loop in the thread.
            running = false;

            //Record the event.
            final Integer volume = (int) (volumeLevel * 100);
            final String mode, data;
            Long length;
            final Integer count;

            //Init vars with correct values.
            if (this.mode == RallerenSDK.SignalType.DATA)
            {
                mode = RallerenSDK.getDataMode().name();
                data = this.data;
                length = intervalMs;
                // Unlike recordSendEvent, this reports the plays completed so far, not the
                // requested repeat count.
                count = this.count;
            }
            else
            {
                mode = RallerenSDK.getSymbolMode().name();
                data = String.valueOf(this.symbol);
                // For symbols, the stop event estimates the time played as periods completed times
                // the period length. For example, 3 × 1000 ms = 3000.
                length = this.count * symbolPeriodMs;
                count = null;
            }

            //Write!
            EventManager.recordInternalEvent(EventManager.InternalEventType.STOP_SENDING, this.mode.name(), RallerenSDK.getSampleRate().getValue(), mode, data, length, count, volume);

            //Notify the thread to stop.
            this.notify();
        }

        //endregion

        //region Util methods

        //Utility method to check if a sending thread is sending.
        synchronized boolean isTrackPlaying()
        {
            // Reports false once finish() has released the track.
            return track != null && track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING;
        }

        //endregion
    }

    //This inner thread is used to execute symbol send callbacks on the UI thread.
    private static class SymbolCallbackThread extends Thread
    {
        //region Members

        private boolean success;
        private RallerenSDK.SendSymbolCallback callback;
        private int symbol;

        //endregion

        //region Constructor

        SymbolCallbackThread(boolean success, RallerenSDK.SendSymbolCallback callback, int symbol)
        {
            //Save members.
            this.success = success;
            this.callback = callback;
            this.symbol = symbol;
        }

        //endregion

        //region Private methods

        //Executes the callback.
        private void postSymbolResult(final boolean success, final RallerenSDK.SendSymbolCallback callback, final int symbol)
        {
            //Verify.
            if (callback == null)
            {
                // A null callback is only logged, so the result is dropped.
                Log.w("RallerenSDK", RallerenSDK.appContext.getString(R.string.log_null_callback));
                return;
            }

            try
            {
                //Run the callback on the UI thread.
                mainHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (success) callback.onSuccess(symbol);
                        else callback.onFailure(symbol);
                    }
                });
            }
            catch (NullPointerException ex)
            {
                //Record the error.
                EventManager.recordError(EventManager.ErrorType.EXCEPTION, Log.getStackTraceString(ex));
            }
        }

        //endregion

        //region Override methods

        //Override Thread.run().
        @Override
        public void run()
        {
            try
            {
                //Execute the callback.
                postSymbolResult(success, callback, symbol);
            }
            catch (final Exception ex)
            {
                //Record the error.
                EventManager.recordError(EventManager.ErrorType.EXCEPTION, Log.getStackTraceString(ex));
            }
        }

        //endregion
    }

    //This inner thread is used to execute data send callbacks on the UI thread.
    private static class DataCallbackThread extends Thread
    {
        //region Members

        private boolean success;
        private RallerenSDK.SendDataCallback callback;
        private String data;

        //endregion

        //region Constructor

        //Constructor.
        DataCallbackThread(boolean success, RallerenSDK.SendDataCallback callback, String data)
        {
            //Save members.
            this.success = success;
            this.callback = callback;
            this.data = data;
        }

        //endregion

        //region Override methods

        //Override Thread.run().
        @Override
        public void run()
        {
            try
            {
                //Execute the callback.
                postDataResult();
            }
            catch (final Exception ex)
            {
                //Record the error.
                EventManager.recordError(EventManager.ErrorType.EXCEPTION, Log.getStackTraceString(ex));
            }
        }

        //endregion

        //region Private methods

        //Executes the callback.
        private void postDataResult()
        {
            //Verify.
            if (callback == null)
            {
                Log.w("RallerenSDK", RallerenSDK.appContext.getString(R.string.log_null_callback));
                return;
            }

            //Run the callback on the UI thread.
            mainHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    if (success) callback.onSuccess(data);
                    else callback.onFailure(data);
                }
            });
        }

        //endregion
    }

    //endregion

    //region Members

    //Scope: class.
    private static float volumeLevel = RallerenSDK.DEFAULT_VOLUME;
    private static boolean sending = false;
    /**
     * Shared by all senders and written by the transmitting thread. finish() reads it to choose
     * success or failure.
     */
    private static boolean lastSendOk = false;
    private static TransmitThread currentSender = null;
    /**
     * -1 means there is no saved volume to restore.
     */
    private static int savedVolume = -1;
    /**
     * Bound to the main looper, so posted callbacks run on the UI thread.
     */
    private static Handler mainHandler = new Handler(Looper.getMainLooper());
    private static AudioManager audioManager;
    private static final Object sendLock = new Object();
    private static final Object volumeLock = new Object();
    /**
     * Updated only when a symbol send finishes, whether or not it succeeded.
     */
    static int lastSymbol = 0;
    static long lastSymbolTime = 0;

    //endregion

    //region Getters

    //Get the current volume.
    static float getVolume()
    {
        return volumeLevel;
    }

    //Get sending status.
    static boolean isSending()
    {
        return sending;
    }

    //Utility method to check if there is any sending thread sending.
    static synchronized boolean isPlaying()
    {
        return (currentSender != null && currentSender.isTrackPlaying());
    }

    //endregion

    //region Setters
    static synchronized void initialize()
    {
        //Get an instance of the AudioManager.
        audioManager = (AudioManager) RallerenSDK.appContext.getSystemService(Context.AUDIO_SERVICE);
        Log.i("RallerenSDK", RallerenSDK.appContext.getString(R.string.log_sender_initialized));
    }

    //endregion

    //region Action methods

    //Stops the current send.
    static synchronized void stopSending()
    {
        //Verify.
        if (!sending) return;

        //Wait signal..
        synchronized (sendLock)
        {
            // finish() clears sending before it notifies under sendLock, so a send that finished
            // since the check above has nothing left to wait for.
            if (!sending) return;

            //Stop the current sender.
            final TransmitThread sender = currentSender;
            new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    // requestStop runs on its own thread so that this thread can already be parked
                    // in sendLock.wait(). It does nothing if sending has already turned false. The
                    // sender is null when finish() had cleared it before it was read above.
                    if (sender != null) sender.requestStop();
                }
            }).start();

            try
            {
                // This thread still holds sendLock when the stopper thread starts. finish() can
                // only take sendLock after this wait releases it, so its notify cannot arrive
                // before the wait begins.
                sendLock.wait();
            }
            catch (InterruptedException ignored)
            {
            }
        }
    }

    //Unless the volume is immutable - saves the original volume and sets the configured one.
    private static void applyVolume()
    {
        //Volume lock.
        synchronized (volumeLock)
        {
            //Nothing to do if the volume is immutable.
            if (volumeLevel == RallerenSDK.IMMUTABLE_VOLUME) return;

            //Save the original volume, unless a change during this send already saved it.
            if (savedVolume == -1) savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

            //Set the configured volume.
            Log.i("RallerenSDK", RallerenSDK.appContext.getString(R.string.log_volume_changing_to) + " " + (volumeLevel == RallerenSDK.IMMUTABLE_VOLUME ? "IMMUTABLE_VOLUME" : volumeLevel));
            // The level is a fraction of the stream maximum, rounded up. For example, a maximum of
            // 15 at 0.75 gives 11.25, which becomes 12. The flag 0 shows no volume UI.
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (int) Math.ceil(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * volumeLevel), 0);
        }
    }

    //Restore the original volume if it was changed.
    private static void restoreVolume()
    {
        //Volume lock.
        synchronized (volumeLock)
        {
            //Verify.
            if (savedVolume == -1) return;

            //Log.
            Log.i("RallerenSDK", RallerenSDK.appContext.getString(R.string.log_volume_changing_original));

            //Restore.
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, 0);
            // Resetting to -1 makes each saved volume be restored only once.
            savedVolume = -1;
        }
    }

    //endregion

    //region Setters

    //Sets the volume. Make sure to call initialize() before!
    static synchronized boolean setVolume(float newVolume)
    {
        //Verify.
        if (newVolume != RallerenSDK.IMMUTABLE_VOLUME && (newVolume < 0 || newVolume > 1))
        {
            // -1.0f is accepted as the immutable-volume marker. Any other value must lie in 0..1.
            Log.e("RallerenSDK", "Illegal Volume!");
            return false;
        }

        volumeLevel = newVolume;

        //If sending the change is effective right away.
        if (sending) applyVolume();

        //Log.
        Log.i("RallerenSDK", "Volume Has Been Set To: " + (volumeLevel == RallerenSDK.IMMUTABLE_VOLUME ? "IMMUTABLE_VOLUME" : volumeLevel));
        return true;
    }

    //endregion

    //region Rate Sending

    //Starts sending a string at the given rate.
    static synchronized void sendData(final String data, RallerenSDK.SendDataCallback callback, final float intervalSeconds, final int repeatCount)
    {
        //Flag for failure.
        boolean fail = false;

        //Verify.
        if (sending)
        {
            fail = true;

            //Log
            Log.e("RallerenSDK", RallerenSDK.appContext.getString(R.string.log_sender_busy));
        }
        else if (data == null || data.isEmpty() || data.getBytes().length > 128)
        {
            fail = true;

            //Log.
            Log.e("RallerenSDK", RallerenSDK.appContext.getString(R.string.log_illegal_string));
        }

        if (fail)
        {
            //Execute the callback on the UI thread.
            new DataCallbackThread(false, callback, data).start();
            // Rejected sends still report failure asynchronously on the main thread, the same way
            // as a completed send.
            return;
        }

        //Log.
        Log.i("RallerenSDK", RallerenSDK.appContext.getString(R.string.log_sending_data) + " \"" + data + "\"");

        //Change the state.
        sending = true;

        //Create a new sound transmitter and start it, passing the callback.
        currentSender = new TransmitThread(callback, data, (long) (intervalSeconds * 1000), repeatCount);
        // sending and currentSender are set under the class lock before start, so concurrent send
        // calls see the sender as busy. The interval is truncated to whole milliseconds: 1.5 s
        // becomes 1500 ms, while 0.0004 s becomes 0, which means no gap.
        currentSender.start();
    }

    //Starts sending a symbol.
    static synchronized void sendSymbol(final int symbol, RallerenSDK.SendSymbolCallback callback, final long durationMs)
    {
        //Flag for failure.
        boolean fail = false;

        //Verify.
        if (sending)
        {
            fail = true;

            //Log
            Log.e("RallerenSDK", RallerenSDK.appContext.getString(R.string.log_sender_busy));
        }

        if (fail)
        {
            //Execute the callback on the UI thread.
            new SymbolCallbackThread(false, callback, symbol).start();
            return;
        }

        //Log.
        Log.i("RallerenSDK", RallerenSDK.appContext.getString(R.string.log_sending_symbol) + symbol);

        //We calculate period and rate.
        // 1. For unlimited duration, we repeat one-second periods until stopped.
        // 2. For durationMs <= 20 seconds, we perform one period.
        // 3. Otherwise, we perform one period per full 10 seconds.
        long periodMs;
        int count;
        if (durationMs == RallerenSDK.FOREVER)
        {
            // An unlimited duration repeats 1000 ms periods. A count of -1 makes the transmit loop
            // run until requestStop clears running.
            periodMs = 1000;
            count = RallerenSDK.FOREVER;
        }
        else if (durationMs <= 20000)
        {
            // Any duration up to 20000 ms is played as a single period of exactly that length.
            periodMs = durationMs;
            count = 1;
        }
        else
        {
            // Above 20 seconds the duration is split into whole 10-second slots and each period
            // takes an equal share, so a period lasts between 10 and 20 seconds. For example,
            // 25000 ms gives 2 periods of 12500 ms, and 35000 ms gives 3 periods of 11666 ms
            // (34998 ms in all, because of integer division).
            count = (int) (durationMs / 10000);
            periodMs = durationMs / count;
        }

        //Change the state.
        sending = true;

        //Create a new sound transmitter and start it, passing the callback.
        currentSender = new TransmitThread(callback, symbol, count, durationMs, periodMs);
        currentSender.start();
    }

    //endregion
}
