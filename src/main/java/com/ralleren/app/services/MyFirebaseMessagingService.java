/*
 * Handles Firebase Cloud Messaging for the app. Incoming data keys update stored sign-in, PIN and
 * app-permission state, and a notification payload is shown as a system notification.
 * onMessageReceived checks the email_verified, reset_pin_code and version keys in turn, saves
 * state through the Utilities and AppsPermissions singletons, and informs SignActivity and
 * MainActivity through local broadcasts. A newer permission version starts an HTTP POST whose
 * reply AppsPermissionTask parses, saves and announces with another broadcast. onNewToken pairs
 * each refreshed token with a stored or newly made device id and posts both to the server.
 */
package com.ralleren.app.services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.ralleren.app.modals.AppPermissionServerResponse;
import com.ralleren.app.utils.AppsPermissions;
import com.ralleren.sdk.Communicator;
import com.ralleren.app.utils.Utilities;
import com.ralleren.app.views.activities.MainActivity;
import com.ralleren.app.views.activities.SignActivity;

import java.util.HashMap;
import java.util.UUID;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * The service itself, kept so it can be handed to the static showNotification.
     */
    private Context context;
    private Utilities utilities;
    private AppsPermissions appsPermissions;


    /**
     * The service passes itself as the context to both singletons; for AppsPermissions, an
     * instance already created elsewhere is returned and this context is ignored.
     */
    public MyFirebaseMessagingService() {
        context = this;
        utilities = Utilities.getInstance(context);
        appsPermissions = AppsPermissions.getInstance(context);
    }

    /**
     * Posts the stored user name and the locally stored permission version; the reply is handled
     * later in AppsPermissionTask.onPostExecute, not here.
     */
    private void fetchAppsPermission() {
        HashMap<String, String> params = new HashMap<>();
        params.put("user_email", utilities.getPrefUsername());
        params.put("version", String.valueOf(appsPermissions.getPrefAppsPermissionVersion()));
        new AppsPermissionTask(params).execute("https://2fa.example/getappspermission");

    }
    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from FCM.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d("ExampleApp", "From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {

            Log.d("ExampleApp", "Message data payload: " + remoteMessage.getData());
            if (remoteMessage.getData().containsKey("email_verified")){
                // Boolean.valueOf yields true only for "true" in any letter case and false for any
                // other text, and that false is still stored and broadcast.
                boolean isEmailVerified = Boolean.valueOf(remoteMessage.getData().get("email_verified"));
                Log.d("ExampleApp","isEmailVerified: "+isEmailVerified);
                utilities.setPrefAlreadyEntered(isEmailVerified);
                // Local broadcasts are matched by action, so only receivers registered in this
                // process for the action string below get this intent.
                Intent intent = new Intent(this, SignActivity.PushDataReceiver.class);
                intent.setAction("com.ralleren.app.views.activities.SignActivity.PushDataReceiver.ACTION_CUSTOM_MAIL_VERIFEID");
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            }
            // Unlike email_verified, a false value here does nothing: the PIN is cleared and both
            // activities are told only when the value parses as true.
            if (remoteMessage.getData().containsKey("reset_pin_code")){
                boolean isResetPinCode = Boolean.valueOf(remoteMessage.getData().get("reset_pin_code"));
                Log.d("ExampleApp","isResetPinCode: "+isResetPinCode);
                if (isResetPinCode){
                    Intent intent = new Intent(this, MainActivity.PushDataReceiver.class);
                    Intent secondIntent = new Intent(this, SignActivity.PushDataReceiver.class);
                    // The reset runs before either broadcast is sent, so both receivers see the
                    // cleared PIN.
                    utilities.resetPinCode();
                    intent.setAction("com.ralleren.app.views.activities.MainActivity.PushDataReceiver.ACTION_CUSTOM_RESET_PIN_CODE_MAINACTIVITY");
                    secondIntent.setAction("com.ralleren.app.views.activities.SignActivity.PushDataReceiver.ACTION_CUSTOM_RESET_PIN_CODE_SIGNUPINACTIVITY");
                    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(secondIntent);
                }
            }
            if (remoteMessage.getData().containsKey("version")){
                String appPermissionVersion = remoteMessage.getData().get("version");
                Log.d("ExampleApp","Apps Permission Version: "+appPermissionVersion);
                // Integer.valueOf throws NumberFormatException for a value that is not a plain
                // decimal integer, and this method does not catch it. Example: stored 3, pushed
                // "5" fetches and saves 5; pushed "3" or "2" does nothing.
                int updatedVersion = Integer.valueOf(appPermissionVersion);
                int preVersion = appsPermissions.getPrefAppsPermissionVersion();
                // Only a newer version is fetched; the notification payload is handled either way.
                // The request params read the stored version before the new one is saved, so the
                // server receives the previous version. If these two lines are swapped, the new
                // version is sent instead.
                if (updatedVersion > preVersion) {
                    fetchAppsPermission();
                    appsPermissions.setPrefAppsPermissionVersion(updatedVersion);
                }
            }
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            Log.d("ExampleApp", "Message Notification Body: " + remoteMessage.getNotification().getBody());
            showNotification(remoteMessage.getNotification(), context);
        }
    }

    /**
     * Called when a new FCM registration token is generated.
     */
    @Override
    public void onNewToken(String token) {
        Log.d("ExampleApp", "Refreshed token: " + token);

        // Send the FCM registration token together with the device id to the server.
        sendTokenToServer(getOrCreateDeviceId(), token);
    }

    /**
     * Create and show a simple notification containing the received FCM message.
     *
     * @param notification FCM notification.
     * @param context context.
     */
    private static void showNotification(RemoteMessage.Notification notification,
                                         Context context) {
        // NEW_TASK is needed to start an activity from a service context, and CLEAR_TASK removes
        // the existing task, so a tap opens SignActivity as the only activity.
        Intent intent = new Intent(context, SignActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every notification
        // and refreshes its extras each time.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0 /* request code */, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder notificationBuilder;
        // Android 8.0 and later need a channel; a repeated createNotificationChannel call with the
        // same id keeps the vibration settings from when it was first created.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mChannel = new NotificationChannel("my_channel", "Example App", NotificationManager.IMPORTANCE_HIGH);
            mChannel.enableVibration(true);
            // Timings in milliseconds: wait 0, vibrate 1000, pause 500, vibrate 1000.
            long[] vibrationPattern = new long[]{0, 1000, 500, 1000};
            mChannel.setVibrationPattern(vibrationPattern);
            notificationManager.createNotificationChannel(mChannel);
            notificationBuilder =
                    new NotificationCompat.Builder(context, "my_channel")
                            .setAutoCancel(true)
                            .setDefaults(NotificationCompat.DEFAULT_ALL)
                            .setContentTitle(notification.getTitle())
                            .setContentText(notification.getBody())
                            .setColor(Color.rgb(255, 69, 0))
                            .setContentIntent(pendingIntent);

        } else {
            // Before Android 8.0 there is no channel, so vibration and priority are set on the
            // notification itself.
            notificationBuilder =
                    new NotificationCompat.Builder(context)
                            .setAutoCancel(true)
                            .setDefaults(NotificationCompat.DEFAULT_ALL)
                            .setContentTitle(notification.getTitle())
                            .setContentText(notification.getBody())
                            .setColor(Color.rgb(255, 69, 0))
                            .setVibrate(new long[]{0, 1000, 500, 1000})
                            .setPriority(5)
                            .setContentIntent(pendingIntent);

        }
        // The fixed id 1 makes each new notification replace the previous one instead of stacking.
        notificationManager.notify(1, notificationBuilder.build());
    }

    /**
     * Sends the device id and the FCM token to the server.
     *
     * @param deviceId The device id.
     * @param fcmToken The new token.
     */
    private void sendTokenToServer(String deviceId, String fcmToken) {
        HashMap<String, String> params = new HashMap<>();
        params.put("device_id", deviceId);
        params.put("fcm_token", fcmToken);
        new Communicator.HttpPostAsyncTask(params).execute("https://2fa.example/presignup");
    }

    /**
     * Returns the stored device id, making and saving one on first use; only null triggers
     * creation. Example: a 36-character random UUID loses its four hyphens, leaving 32 hex
     * characters, and later calls return that saved value.
     */
    private String getOrCreateDeviceId() {
        String deviceID = utilities.getPrefDeviceID();

        if (deviceID == null) {
            deviceID = UUID.randomUUID().toString().replaceAll("-", "");
            utilities.setPrefDeviceID(deviceID);
        }

        return deviceID;
    }

    /**
     * Inner class, so the reply handler can reach the service's appsPermissions and application
     * context.
     */
    private class AppsPermissionTask extends Communicator.HttpPostAsyncTask {


        public AppsPermissionTask(HashMap<String, String> params) {
            super(params);
        }

        /**
         * Overridden with an empty body, replacing whatever the parent class does before the
         * request.
         */
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onPostExecute(String result) {
            // Gson returns null for null or empty input, and a reply that is not JSON (such as an
            // error page) is taken as null too; the null check below handles both.
            AppPermissionServerResponse response;
            try {
                response = new Gson().fromJson(result, AppPermissionServerResponse.class);
            } catch (JsonSyntaxException e) {
                response = null;
            }
            // A null response, a false status and an unchanged version each only log; saving and
            // broadcasting happen only when all three checks pass.
            if (response != null) {
                if (response.getStatus()) {
                    if (response.isVersionChanged()) {
                        // Index i of the array becomes key app_i, matching Apps ordinals, so the
                        // server's order must follow the Apps enum.
                        appsPermissions.setPrefAppsPermission(response.getUserApps());
                        // DEMO has ordinal 4, so the array must hold at least five entries; demo
                        // settings are saved only when that app is allowed, and otherwise the
                        // stored ones stay.
                        if (response.getUserApps()[AppsPermissions.Apps.DEMO.ordinal()]) {
                            appsPermissions.setPrefUserDemoConfiguration(
                                    response.getUserDemoConfigurations());
                        }
                        // Sent after the preferences are written, so MainActivity reads the new
                        // permissions when it reacts.
                        Intent intent = new Intent(getApplicationContext(), MainActivity.PushDataReceiver.class);
                        intent.setAction("com.ralleren.app.views.activities.MainActivity.PushDataReceiver.ACTION_CUSTOM_APPS_PERMISSION_CHANGED_MAINACTIVITY");
                        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                    } else
                        Log.d("ExampleApp", "App Permission: Version Not Changed");
                } else
                    Log.d("ExampleApp", "App Permission: Server Error");
            } else
                Log.d("ExampleApp", "App Permission: AppPermissionServerResponse is Null");
        }
    }
}
