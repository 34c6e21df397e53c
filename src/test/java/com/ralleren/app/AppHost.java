package com.ralleren.app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.ralleren.app.modals.AppPermissionServerResponse;
import com.ralleren.app.utils.RallerenAppDemo;
import com.ralleren.app.views.activities.MainActivity;

import org.robolectric.Robolectric;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The host's side of the app tests: lets a signed-in user in and reads what MainActivity shows.
 */
public final class AppHost {
    private AppHost() {
    }

    /** A user already let in, with a PIN, starts at home. */
    public static MainActivity startMain() {
        RallerenAppDemo.mUtils.setPrefAlreadyEntered(true);
        RallerenAppDemo.mUtils.setPrefPinCode("1234");
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Stores the permissions of the stand-in's data file, as the app does on a `version` push. */
    public static void permitAll() throws IOException {
        String json = new String(Files.readAllBytes(Paths.get("stubs/apps_permission.json")), StandardCharsets.UTF_8);
        AppPermissionServerResponse permissions = new Gson().fromJson(json, AppPermissionServerResponse.class);
        RallerenAppDemo.mAppsPermissions.setPrefAppsPermission(permissions.getUserApps());
        RallerenAppDemo.mAppsPermissions.setPrefUserDemoConfiguration(permissions.getUserDemoConfigurations());
    }

    public static Fragment shown(MainActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        activity.getSupportFragmentManager().executePendingTransactions();
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_main);
    }

    public static Fragment open(MainActivity activity, Fragment fragment) {
        activity.startFragment(fragment, fragment.getClass().getSimpleName());
        return shown(activity);
    }
}
