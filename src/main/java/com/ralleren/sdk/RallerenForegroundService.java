package com.ralleren.sdk;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.IBinder;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

/**
 * An internal foreground service of the SDK that shows an ongoing notification.
 */
public class RallerenForegroundService extends Service {
    public static final String ACTION_START_FOREGROUND_SERVICE =
            "ACTION_START_FOREGROUND_SERVICE";
    public static final String ACTION_STOP_FOREGROUND_SERVICE =
            "ACTION_STOP_FOREGROUND_SERVICE";

    private static boolean running = false;
    /**
     * These static fields are set when the class is first loaded and read RallerenSDK.appContext.
     * It must be set before any use of this class, or class initialization fails.
     */
    private static int iconResId = RallerenSDK.appContext.getApplicationInfo().icon;
    private static String appLabel =
            RallerenSDK.appContext.getPackageManager()
                    .getApplicationLabel(RallerenSDK.appContext.getApplicationInfo())
                    .toString();
    private static String notificationText = "Ultrasonic sensor is running...";
    private static PendingIntent contentIntent = createContentIntent();

    /**
     * Create and start a foreground service of RallerenSDK
     */
    static synchronized void launchService() {
        Intent newIntent = new Intent(RallerenSDK.appContext, RallerenForegroundService.class);
        newIntent.setAction(RallerenForegroundService.ACTION_START_FOREGROUND_SERVICE);
        RallerenSDK.appContext.startForegroundService(newIntent);
    }

    /**
     * Stop a foreground service of RallerenSDK
     */
    static synchronized void dismissService() {
        // Skipping here avoids starting the service only to stop it.
        if (!running) return;

        Intent newIntent = new Intent(RallerenSDK.appContext, RallerenForegroundService.class);
        newIntent.setAction(RallerenForegroundService.ACTION_STOP_FOREGROUND_SERVICE);
        // The stop request is delivered as a start command; onStartCommand acts on it by its
        // action.
        RallerenSDK.appContext.startForegroundService(newIntent);
    }

    private void enterForeground() {
        running = true;

        showNotification(iconResId,
                appLabel,
                notificationText,
                contentIntent);
    }

    private void exitForeground() {
        running = false;

        // Passing true also removes the ongoing notification before the service ends.
        stopForeground(true);
        stopSelf();
    }

    private static PendingIntent createContentIntent() {
        Intent notificationIntent = new Intent();
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TASK);
        return PendingIntent.getActivity(RallerenSDK.appContext, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
    }

    public static boolean isStarted() {
        return running;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // onCreate runs before the first onStartCommand. Entering the foreground here lets the
        // following START action see running as true, so it does not show the notification a
        // second time.
        running = true;
        enterForeground();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) { return null; }

    /**
     * Starting point of a service instance
     *
     * @param intent service intent
     * @param flags intent flags
     * @param startId start command ID
     * @return execution status code
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, or an action matching neither case, is ignored.
        if (intent != null) {
            switch (intent.getAction()) {
                case ACTION_STOP_FOREGROUND_SERVICE: {
                    exitForeground();
                    break;
                }
                case ACTION_START_FOREGROUND_SERVICE: {
                    if (!running) {
                        running = true;
                        enterForeground();
                    }
                    break;
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Configure service notification
     *
     * @param smallIcon small icon resource
     * @param title notification title
     * @param content notification content
     * @param intent notification pending intent
     */
    synchronized static void applyNotificationConfig(Integer smallIcon, String title,
                                                     String content, PendingIntent intent) {
        // getResourceName throws for an unknown id, so an invalid icon keeps the current one.
        try {
            if (smallIcon != null && RallerenSDK.appContext.getResources()
                    .getResourceName(smallIcon) != null) iconResId = smallIcon;
        } catch (Resources.NotFoundException ignored) { }

        // A null argument keeps the current value. New values apply only the next time the service
        // enters the foreground, not to a notification already shown.
        appLabel = title == null ? appLabel : title;
        notificationText = content == null ? notificationText : content;
        contentIntent =  intent == null ? contentIntent : intent;
    }

    /**
     * Create and show a notification for a foreground service
     *
     * @param icon notification icon
     * @param title notification title
     * @param text notification text
     * @param intent notification pending intent
     */
    private void showNotification(int icon, String title, String text, PendingIntent intent) {
        String channel = "ralleren_sdk";
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Channels exist only from API 26. Once a channel exists, creating it again does not
        // change its importance or alert settings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(
                    channel, "Ultrasonic Sensor", NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setDescription("Ultrasonic Sensor");
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.RED);
            notificationChannel.enableVibration(true);
            notificationChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
            notificationChannel.setShowBadge(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // On API 26 and later, the channel's LOW importance governs, not PRIORITY_MAX.
        Notification notification = new NotificationCompat.Builder(RallerenSDK.appContext, channel)
                .setSmallIcon(icon)
                .setContentTitle(title)
                .setContentText(text)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setContentIntent(intent)
                .setOngoing(true)
                .build();

        // startForeground needs a non-zero id. Reusing 1 replaces this service's own notification.
        startForeground(1, notification);
    }
}
