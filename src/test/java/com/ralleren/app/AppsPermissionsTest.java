/*
 * Checks the permission rules that the home tiles and demo screens rest on. Before each test, the
 * permission JSON is loaded and some of its arrays are rewritten with regular expressions into a
 * limited set. That set is stored through AppsPermissions the same way AppHost.permitAll stores
 * it. The tests then read the stored keys, the minimal lookups for each direction and the settings
 * DemoDataSendFragment enables.
 */
package com.ralleren.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.RadioGroup;

import com.google.gson.Gson;
import com.ralleren.app.modals.AppPermissionServerResponse;
import com.ralleren.app.utils.AppsPermissions;
import com.ralleren.app.utils.AppsPermissions.CommunicationDirection;
import com.ralleren.app.utils.RallerenAppDemo;
import com.ralleren.app.views.activities.MainActivity;
import com.ralleren.app.views.fragments.SdkDemo.DemoDataSendFragment;
import com.ralleren.sdk.RallerenSDK;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The permission rules the home tiles and the demo screens rest on: what the server sends is
 * stored under keys that the lookups read back, and the minimal lookups fall back to defaults.
 */
@RunWith(RobolectricTestRunner.class)
public class AppsPermissionsTest {
    /**
     * The Application's static instance is used, so these tests write to the same preferences the
     * screens read.
     */
    private final AppsPermissions permissions = RallerenAppDemo.mAppsPermissions;

    /** Sending data: only channel TWO, mode C and no ECC level; symbols: no mode. */
    @Before
    public void storeLimitedPermissions() throws Exception {
        // In each pattern, [^]]* cannot cross a ']', so the match stops at the end of the first
        // array under that key. replaceFirst changes only that first occurrence. The user_apps
        // replace needs the exact text; if the file differs, nothing changes and the file's apps
        // are stored.
        String json = new String(Files.readAllBytes(Paths.get("stubs/apps_permission.json")), StandardCharsets.UTF_8)
                .replaceFirst("\"data_modes\": \\[[^]]*]", "\"data_modes\": [false, false, true, false, false]")
                .replaceFirst("\"ecc_levels\": \\[[^]]*]", "\"ecc_levels\": [false, false, false, false]")
                .replaceFirst("\"channels\": \\[[^]]*]", "\"channels\": [false, false, true, false]")
                .replaceFirst("\"symbol_modes\": \\[[^]]*]", "\"symbol_modes\": [false, false, false, false, false, false]")
                .replace("\"user_apps\": [true, true, true, true, true, false, false]", "\"user_apps\": [false, true, false, true, true]");
        AppPermissionServerResponse response = new Gson().fromJson(json, AppPermissionServerResponse.class);
        permissions.setPrefAppsPermission(response.getUserApps());
        permissions.setPrefUserDemoConfiguration(response.getUserDemoConfigurations());
    }

    @Test
    public void appsAreStoredByOrdinal() {
        // In the rewritten user_apps array, the entry at SONIC_CUE's ordinal is false and the one
        // at DEMO's ordinal is true.
        assertFalse(permissions.isAppPermitted(AppsPermissions.Apps.SONIC_CUE));
        assertTrue(permissions.isAppPermitted(AppsPermissions.Apps.DEMO));
        // The flag is read straight from the preferences under the key "app_" plus the ordinal,
        // which is the key isAppPermitted looks up.
        assertTrue(permissions.mSharedPrefs.getBoolean("app_" + AppsPermissions.Apps.DEMO.ordinal(), false));
        // A shorter array leaves the apps past its end as they were.
        assertFalse(permissions.getPrefAppsPermission()[AppsPermissions.Apps.IOT.ordinal()]);
    }

    @Test
    public void minimalLookupsFindTheFirstPermittedOrFallBack() {
        // Only the third channel entry is true, so CHANNEL_TWO is the first permitted channel.
        // Likewise, the third mode entry makes C the first permitted mode.
        assertEquals(RallerenSDK.Channel.CHANNEL_TWO, permissions.findTheMinimalDataChannelPermitted(CommunicationDirection.SEND));
        assertEquals(RallerenSDK.DataMode.C, permissions.findTheMinimalDataModePermitted(CommunicationDirection.SEND));
        // No ECC level is permitted for sending, so the lookup falls back to MID. With no symbol
        // mode permitted, the symbol lookup falls back to DEFAULT_SYMBOL_MODE.
        assertEquals(RallerenSDK.ECCLevel.MID, permissions.findTheMinimalDataEccLevelPermitted(CommunicationDirection.SEND));
        assertEquals(RallerenSDK.DEFAULT_SYMBOL_MODE, permissions.findTheMinimalSymbolModePermitted(CommunicationDirection.SEND));
        // The receive direction is stored under its own keys.
        assertEquals(RallerenSDK.Channel.NONE, permissions.findTheMinimalDataChannelPermitted(CommunicationDirection.RECEIVE));
        // For receiving, the ECC fallback is expected to be OFF rather than MID.
        assertEquals(RallerenSDK.ECCLevel.OFF, permissions.findTheMinimalDataEccLevelPermitted(CommunicationDirection.RECEIVE));
    }

    @Test
    public void dataSendScreenEnablesOnlyThePermittedSettings() {
        MainActivity main = AppHost.startMain();
        View screen = AppHost.open(main, new DemoDataSendFragment()).getView();

        RadioGroup channels = screen.findViewById(R.id.rgChannel);
        // Radio children are looked up by enum ordinal. The layout's button order must therefore
        // follow the order of Channel and DataMode.
        assertFalse(channels.getChildAt(RallerenSDK.Channel.CHANNEL_ONE.ordinal()).isEnabled());
        assertTrue(channels.getChildAt(RallerenSDK.Channel.CHANNEL_TWO.ordinal()).isEnabled());
        RadioGroup modes = screen.findViewById(R.id.rgMode);
        assertFalse(modes.getChildAt(RallerenSDK.DataMode.A.ordinal()).isEnabled());
        assertTrue(modes.getChildAt(RallerenSDK.DataMode.C.ordinal()).isEnabled());
    }
}
