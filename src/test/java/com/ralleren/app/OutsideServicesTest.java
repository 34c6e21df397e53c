package com.ralleren.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.messaging.RemoteMessage;
import com.ralleren.app.services.MyFirebaseMessagingService;
import com.ralleren.app.utils.RallerenAppDemo;
import com.ralleren.app.views.activities.MainActivity;
import com.ralleren.app.views.activities.SignActivity;
import com.ralleren.app.views.fragments.Authenticator.RallerenFragment;
import com.ralleren.sdk.RallerenSDK;
import com.ralleren.sdk.SdkReceiver;
import com.ralleren.stubs.AndroidKeyStoreProvider;
import com.ralleren.stubs.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowToast;

/**
 * The jobs that rest on the outside services, run against the stand-in server: sign-in,
 * authentication, the two-factor screen and push messages.
 */
@RunWith(RobolectricTestRunner.class)
public class OutsideServicesTest {
    /**
     * Replaced partway through twoFactorScreenValidatesReceivedTokens, so the after-hook stops
     * whichever server is current.
     */
    private StandInServer server;

    @Before
    public void startServer() throws Exception {
        // Installed before any activity is built; install also replaces a provider left by another
        // Robolectric sandbox.
        AndroidKeyStoreProvider.install();
        server = AppHost.startServer();
        // Every test starts with this stored username, and the PIN test expects the reset-link
        // toast to name this address.
        RallerenAppDemo.mUtils.setPrefUsername("ann@example.org");
    }

    @After
    public void stopServer() throws Exception {
        AppHost.stopServer(server);
        // Screens register data listeners in static SDK state, so they are cleared here to keep
        // one test's screens from receiving another test's deliveries.
        RallerenSDK.clearDataListeners();
        // The PIN test turns this flag on, and it is turned off here so the setting does not reach
        // later tests.
        RallerenAppDemo.mUtils.setPrefAlreadyEntered(false);
    }

    private MyFirebaseMessagingService messagingService() {
        // Each call builds and creates a fresh service instance, so no message handler state is
        // shared between calls.
        return Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
    }

    @Test
    public void newUserSignsInAndIsLetInOnceTheEmailIsVerified() throws Exception {
        // setup takes the activity through create, start and resume, so its views exist before
        // they are looked up.
        SignActivity sign = Robolectric.buildActivity(SignActivity.class).setup().get();
        EditText email = sign.findViewById(R.id.etEmail);
        TextView status = sign.findViewById(R.id.tvStatus);

        // Clicking with the email field still empty must put an error on the field.
        sign.findViewById(R.id.btnSignIn).performClick();
        assertNotNull(email.getError());

        email.setText("bob@example.org");
        sign.findViewById(R.id.btnSignIn).performClick();
        // Sign-in completes asynchronously, and the status text naming the email shows that the
        // server has answered.
        assertTrue(AppHost.await(() -> status.getText().toString().contains("bob@example.org")));
        assertTrue(server.registeredEmails().contains("bob@example.org"));
        // The signed-in address overwrites the username that startServer stored.
        assertEquals("bob@example.org", RallerenAppDemo.mUtils.getPrefUsername());

        // A data push with email_verified set to true is what lets the user in: the sign activity
        // finishes and starts MainActivity.
        messagingService().onMessageReceived(new RemoteMessage.Builder("app@fcm.example")
                .addData("email_verified", "true").build());
        assertTrue(AppHost.await(sign::isFinishing));
        // Robolectric's shadow records the started intent, so MainActivity is only checked by
        // class name and is not actually launched.
        Intent next = shadowOf(sign).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(sign.isFinishing());
    }

    @Test
    public void pinDialogChecksThePinWithTheServer() throws Exception {
        // With the already-entered flag on and the stored PIN reset, starting MainActivity brings
        // up the PIN dialog fragment tagged myFragment.
        RallerenAppDemo.mUtils.setPrefAlreadyEntered(true);
        RallerenAppDemo.mUtils.resetPinCode();
        ((ShadowFingerprintManager) Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(FingerprintManager.class)))
                .setIsHardwareDetected(true);
        // Fingerprint hardware is reported as present but no fingerprints are enrolled, so the
        // start shows a toast that none were found and uses the PIN dialog.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("No fingerprints found."));
        // The dialog is a framework fragment, so it is found through getFragmentManager and not
        // the support manager.
        View dialog = main.getFragmentManager().findFragmentByTag("myFragment").getView();
        EditText pin = dialog.findViewById(R.id.pin);

        pin.setText("1111");
        dialog.findViewById(R.id.second_dialog_button).performClick();
        assertTrue(AppHost.await(() -> pin.getError() != null));
        assertEquals(main.getString(R.string.invalid_pin), pin.getError().toString());

        // Forgot PIN opens a confirmation dialog, and its positive button leads to a toast saying
        // a reset link went to the stored username.
        dialog.findViewById(R.id.btnForgotPinCodeDialog).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(AppHost.await(() -> "A PIN reset link was sent to ann@example.org".equals(ShadowToast.getTextOfLatestToast())));

        pin.setText("2468");
        dialog.findViewById(R.id.second_dialog_button).performClick();
        // A PIN the server accepts swaps the dialog for RallerenFragment and is stored locally as
        // the PIN.
        assertTrue(AppHost.await(() -> AppHost.shown(main) instanceof RallerenFragment));
        assertEquals("2468", RallerenAppDemo.mUtils.getPrefPinCode());
    }

    @Test
    public void twoFactorScreenValidatesReceivedTokens() throws Exception {
        MainActivity main = AppHost.startMain();
        // The two-factor entry shows a screen that registers a data listener, and SdkReceiver
        // calls that listener directly without going through the SDK's licence gate.
        main.findViewById(R.id.llTwoFactor).performClick();
        View screen = AppHost.shown(main).getView();
        TextView status = screen.findViewById(R.id.tvStatus);

        // A three-character token leaves the status at listening; only the five-character tokens
        // below bring a result.
        SdkReceiver.deliverData("K7Q");
        assertEquals(main.getString(R.string.listening_for_auth), status.getText().toString());

        // WRONG is checked and refused, which gives a status starting with Failed Status.
        SdkReceiver.deliverData("WRONG");
        assertTrue(AppHost.await(() -> status.getText().toString().startsWith("Failed Status:")));

        // While the server is stopped the check cannot complete, so the status ends with the
        // server-error text. A new server is then started and stored in the field so the
        // after-hook stops it.
        AppHost.stopServer(server);
        SdkReceiver.deliverData("ABCDE");
        assertTrue(AppHost.await(() -> status.getText().toString().endsWith(main.getString(R.string.server_error))));
        server = AppHost.startServer();
        SdkReceiver.deliverData("K7Q2Z");
        // A token that the running server accepts makes the login-successful panel visible.
        assertTrue(AppHost.await(() -> screen.findViewById(R.id.rlLoginSuccessful).getVisibility() == View.VISIBLE));
    }

    @Test
    public void pushesUpdatePermissionsAndResetThePin() throws Exception {
        MainActivity main = AppHost.startMain();
        // The SDK demo entry stays hidden until a permissions push arrives.
        assertEquals(View.GONE, main.findViewById(R.id.llSdkDemo).getVisibility());

        // A version push leaves the app permissions at version 1, which shows the SDK demo and
        // indoor-positioning entries and permits sending data.
        messagingService().onMessageReceived(new RemoteMessage.Builder("app@fcm.example").addData("version", "1").build());
        assertTrue(AppHost.await(() -> main.findViewById(R.id.llSdkDemo).getVisibility() == View.VISIBLE));
        assertEquals(View.VISIBLE, main.findViewById(R.id.llIndoorPositioning).getVisibility());
        assertTrue(RallerenAppDemo.mAppsPermissions.isDataSendPermitted());
        assertEquals(1, RallerenAppDemo.mAppsPermissions.getPrefAppsPermissionVersion());

        // With a secure keyguard but no enrolled fingerprints, a reset_pin_code push brings the
        // PIN dialog back and shows a toast asking for at least one fingerprint.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);
        messagingService().onMessageReceived(new RemoteMessage.Builder("app@fcm.example").addData("reset_pin_code", "true").build());
        // The PIN is already cleared when onMessageReceived returns, while the dialog only appears
        // later on the main thread and so is awaited.
        assertNull(RallerenAppDemo.mUtils.getPrefPinCode());
        assertTrue(AppHost.await(() -> main.getFragmentManager().findFragmentByTag("myFragment") != null));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("register at least one"));
    }

    @Test
    public void notificationsAreShownAndNewTokensReachTheServer() throws Exception {
        // These keys give the RemoteMessage a notification part with this title and body.
        Bundle payload = new Bundle();
        payload.putString("gcm.n.title", "Hello");
        payload.putString("gcm.n.body", "A message for you");
        payload.putString("gcm.notification.e", "1");
        messagingService().onMessageReceived(new RemoteMessage(payload));
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        // Notifications are cancelled first so that the count of one below comes from the second
        // message alone; adding a version key does not stop the notification from being shown.
        notifications.cancelAll();
        payload.putString("version", "0");
        messagingService().onMessageReceived(new RemoteMessage(payload));
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());

        // The new token reaches the server under the device id kept in the app's preferences.
        messagingService().onNewToken("token-1");
        String deviceId = RallerenAppDemo.mUtils.getPrefDeviceID();
        assertTrue(AppHost.await(() -> "token-1".equals(server.pushTokens().get(deviceId))));
    }
}
