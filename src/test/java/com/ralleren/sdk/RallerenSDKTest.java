/*
 * Exercises RallerenSDK's public calls when init has been refused, checking what still works
 * behind the licence gate. Each public call records an API event in the SDK's database. Some of
 * these are written from the sender thread, which is why those checks poll with EventStore.await
 * instead of reading once. The data listeners and symbol detectors live in static state, so both
 * are cleared after each test.
 */
package com.ralleren.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import androidx.lifecycle.ProcessLifecycleOwnerInitializer;

import com.ralleren.app.views.activities.SignActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The SDK's public calls, with the app's Application started as the host starts it: its init
 * has already been refused at the licence gate, so every test begins behind the gate.
 */
@RunWith(RobolectricTestRunner.class)
public class RallerenSDKTest {
    private final Application context = RuntimeEnvironment.getApplication();

    @After
    public void clearListeners() {
        RallerenSDK.clearDataListeners();
        RallerenSDK.clearSymbolDetectors();
    }

    @Test
    public void initIsRefusedAtTheLicenceGate() {
        // The native init refuses on its own, so the failure does not come only from the Java
        // wrapper.
        assertNotEquals(RallerenSDK.InitResult.SUCCESS.ordinal(), NativeMethods.init(3, context.getPackageName(), "any-key"));
        assertFalse(RallerenSDK.init("any-key", context));
        assertFalse(RallerenSDK.isInitialized());
        // The expiration getter gives -1 while no licence is held.
        assertEquals(-1, RallerenSDK.getExpirationMillis());
    }

    @Test
    public void initWithoutContextFailsBeforeTheGate() {
        // INIT records from the earlier refused init are counted first; a null context must add no
        // new ones.
        int before = EventStore.find(EventManager.EventCategory.API, "INIT").size();
        assertFalse(RallerenSDK.init("any-key", null));
        assertEquals(before, EventStore.find(EventManager.EventCategory.API, "INIT").size());
    }

    @Test
    public void sendsEndInTheirFailureCallbacks() {
        final List<String> failedData = new ArrayList<>();
        RallerenSDK.SendDataCallback dataCallback = new RallerenSDK.SendDataCallback() {
            @Override
            public void onFailure(String data) {
                failedData.add(data);
            }

            @Override
            public void onSuccess(String data) {
                fail("sent without a licence");
            }
        };
        final List<Integer> failedSymbols = new ArrayList<>();
        RallerenSDK.SendSymbolCallback symbolCallback = new RallerenSDK.SendSymbolCallback() {
            @Override
            public void onFailure(int symbolId) {
                failedSymbols.add(symbolId);
            }

            @Override
            public void onSuccess(int symbolId) {
                fail("sent without a licence");
            }
        };

        // Every send ends in onFailure before the lists are read, because they are checked without
        // any waiting.
        RallerenSDK.send("hello", dataCallback);
        // The looped send fails as a whole, so its data is reported only once.
        RallerenSDK.sendInLoop("again", dataCallback, 0.5f, 3);
        // The symbol send reports its symbol id, 7, to the symbol callback.
        RallerenSDK.send(7, symbolCallback, 1000);
        RallerenSDK.stopSending();

        assertEquals(Arrays.asList("hello", "again"), failedData);
        assertEquals(Arrays.asList(7), failedSymbols);
        assertFalse(RallerenSDK.isSending());
    }

    @Test
    public void listenersAndDetectorsAreKeptBeforeInit() {
        RallerenSDK.DataListener listener = data -> { };
        RallerenSDK.SymbolDetector detector = symbol -> { };

        RallerenSDK.addDataListener(listener);
        RallerenSDK.addSymbolDetector(detector);
        // Adding works before init, and the data listener getter shows the listener at once.
        assertTrue(RallerenSDK.getDataListeners().contains(listener));
        assertTrue(ListenerManager.getSymbolDetectors().contains(detector));
        // The detector getter is gated, unlike the listener getter.
        assertNull(RallerenSDK.getSymbolDetectors());
        // Both adders drop null, so neither list ends up holding it.
        RallerenSDK.addDataListener(null);
        RallerenSDK.addSymbolDetector(null);
        assertFalse(RallerenSDK.getDataListeners().contains(null));
        assertFalse(ListenerManager.getSymbolDetectors().contains(null));

        RallerenSDK.removeDataListener(listener);
        assertFalse(RallerenSDK.getDataListeners().contains(listener));
        // Clearing works on ListenerManager's list even though the gated getter returned null.
        RallerenSDK.clearSymbolDetectors();
        assertTrue(ListenerManager.getSymbolDetectors().isEmpty());
    }

    @Test
    public void settingsReadTheNativeLibraryAndSettersAreGated() {
        // Before init the getters report the native library's defaults: 44100 Hz, very high
        // frequency ranges and MID error correction.
        assertEquals(RallerenSDK.SampleRate.SAMPLE_RATE_44100, RallerenSDK.getSampleRate());
        assertEquals(RallerenSDK.DataFrequencyRange.VERY_HIGH, RallerenSDK.getDataFrequencyRange());
        assertEquals(RallerenSDK.SymbolFrequencyRange.VERY_HIGH, RallerenSDK.getSymbolFrequencyRange());
        assertEquals(RallerenSDK.ECCLevel.MID, RallerenSDK.getECCLevel());

        // Each mode, channel, range and rate setter returns false behind the gate and leaves its
        // value unchanged, as the getters below show.
        assertFalse(RallerenSDK.setDataMode(RallerenSDK.DataMode.A));
        assertFalse(RallerenSDK.setSymbolMode(RallerenSDK.SymbolMode.F));
        assertFalse(RallerenSDK.setChannel(RallerenSDK.Channel.CHANNEL_ONE));
        assertFalse(RallerenSDK.setDataFrequencyRange(RallerenSDK.DataFrequencyRange.HIGH));
        assertFalse(RallerenSDK.setSymbolFrequencyRange(RallerenSDK.SymbolFrequencyRange.HIGH));
        assertFalse(RallerenSDK.setSampleRate(RallerenSDK.SampleRate.SAMPLE_RATE_48000));
        // setECCLevel returns nothing, so its refusal shows only in the native level still being
        // MID.
        RallerenSDK.setECCLevel(RallerenSDK.ECCLevel.MAX);
        assertEquals(RallerenSDK.DEFAULT_DATA_MODE, RallerenSDK.getDataMode());
        assertEquals(RallerenSDK.DEFAULT_SYMBOL_MODE, RallerenSDK.getSymbolMode());
        assertEquals(RallerenSDK.Channel.NONE, RallerenSDK.getChannel());
        assertEquals(RallerenSDK.DataFrequencyRange.VERY_HIGH, RallerenSDK.getDataFrequencyRange());
        assertEquals(RallerenSDK.SampleRate.SAMPLE_RATE_44100, RallerenSDK.getSampleRate());
        assertEquals(RallerenSDK.ECCLevel.MID.ordinal(), NativeMethods.getECCLevel());
        // Each setter is recorded under its own call, gated or not.
        assertEquals("HIGH", EventStore.await(EventManager.EventCategory.API, "SET_SYMBOL_FREQUENCY_RANGE", 1).get(0).data);

        // Volume is not gated, and is checked against its range.
        assertTrue(RallerenSDK.setVolume(0.5f));
        // 1.5 is out of range and is refused, which leaves the earlier 0.5 in place.
        assertFalse(RallerenSDK.setVolume(1.5f));
        assertEquals(0.5f, RallerenSDK.getVolume(), 0f);

        // The size is counted in UTF-8 bytes, where é takes two: h, é, l, l, o give 1+2+1+1+1 = 6.
        assertEquals(6, RallerenSDK.getDataSizeInBytes("h\u00e9llo"));
        assertEquals(-1, RallerenSDK.getDataSizeInBytes(null));
    }

    @Test
    public void storedApiKeyReplacesTheGivenOne() throws Exception {
        // A key file in the cache directory, with the name given by the SDK's resource string,
        // takes precedence over the key passed to init.
        File keyFile = new File(context.getCacheDir(), context.getString(R.string.api_key_file_name));
        try (FileWriter writer = new FileWriter(keyFile)) {
            writer.write("stored-key");
        }

        assertFalse(RallerenSDK.init("given-key", context));

        List<String> keys = new ArrayList<>();
        // At least two INIT records are awaited, because the earlier init also left one; across
        // all of them the stored key must appear and the given key never.
        for (EventManager.EventRecord record : EventStore.await(EventManager.EventCategory.API, "INIT", 2)) {
            keys.add(record.data);
        }
        assertTrue(keys.contains("stored-key"));
        assertFalse(keys.contains("given-key"));
    }

    @Test
    public void onEventAndNotificationSettingsAreGated() {
        // Both calls are refused behind the gate, but setNotificationSettings still records its
        // call, while onEvent leaves no EXTERNAL record.
        RallerenSDK.onEvent(RallerenSDK.Event.CLICK);
        RallerenSDK.setNotificationSettings(null, "Label", null, null);

        // The arguments are recorded as text, and with only the second one set the data is "Label,
        // ".
        assertEquals("Label, ", EventStore.await(EventManager.EventCategory.API, "SET_NOTIFICATION_SETTINGS", 1).get(0).data);
        assertTrue(EventStore.find(EventManager.EventCategory.EXTERNAL, "CLICK").isEmpty());
        assertFalse(RallerenForegroundService.isStarted());
    }

    @Test
    public void foregroundServiceIsDismissedWhenTheAppComesToTheForeground() {
        // Created and started with the start action, which marks the service as started.
        ServiceController<RallerenForegroundService> service = Robolectric.buildService(RallerenForegroundService.class,
                new Intent(context, RallerenForegroundService.class)
                        .setAction(RallerenForegroundService.ACTION_START_FOREGROUND_SERVICE)).create().startCommand(0, 1);
        assertTrue(RallerenForegroundService.isStarted());
        // The services recorded so far are cleared, so the next one read is the stop request.
        shadowOf(context).clearStartedServices();

        // The host installs the manifest's lifecycle provider, as the framework does at start.
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class);
        // Bringing an activity to the foreground makes the SDK request the service with the stop
        // action.
        Robolectric.buildActivity(SignActivity.class).setup();

        Intent stop = shadowOf(context).getNextStartedService();
        assertEquals(RallerenForegroundService.ACTION_STOP_FOREGROUND_SERVICE, stop.getAction());
        // The stop intent is delivered by hand, because Robolectric only records started services
        // and does not run them.
        service.withIntent(stop).startCommand(0, 2);
        assertFalse(RallerenForegroundService.isStarted());
    }
}
