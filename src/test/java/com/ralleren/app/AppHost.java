package com.ralleren.app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.ralleren.app.modals.AppPermissionServerResponse;
import com.ralleren.app.utils.RallerenAppDemo;
import com.ralleren.app.views.activities.MainActivity;

import com.ralleren.stubs.StandInServer;

import org.robolectric.Robolectric;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.time.Duration;
import java.util.Collections;
import java.util.function.BooleanSupplier;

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

    /**
     * Starts the stand-in server with one user (ann@example.org, PIN 2468) and the pending token
     * K7Q2Z, and points the JVM's proxy settings at it.
     */
    public static StandInServer startServer() throws IOException, GeneralSecurityException {
        StandInServer server = new StandInServer(Collections.singletonMap("ann@example.org", "2468"), "K7Q2Z",
                Paths.get("stubs/apps_permission.json")).start();
        proxyTo(server.getPort());
        return server;
    }

    /** Stops the stand-in and points the proxy settings back at a closed port of this machine. */
    public static void stopServer(StandInServer server) throws IOException {
        server.stop();
        proxyTo(9);
    }

    private static void proxyTo(int port) {
        for (String scheme : new String[]{"http", "https"}) {
            System.setProperty(scheme + ".proxyHost", "127.0.0.1");
            System.setProperty(scheme + ".proxyPort", String.valueOf(port));
        }
    }

    /** Runs the main looper, its clock moving on, until the condition holds or ten seconds pass. */
    public static boolean await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        return true;
    }
}
