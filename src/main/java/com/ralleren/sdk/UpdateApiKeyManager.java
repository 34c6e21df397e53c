/*
 * Checks the SDK API key once per process and reports the result through a system notification.
 * initialize stores the key and its init status and reads two native flags. It then either only
 * warns about an expired key or, in dynamic mode, posts the key to a remote check through
 * ApiKeyCheckTask. A valid answer goes to processKeyResponse, which notifies with the expiration
 * date and writes the returned key to a cache file that loadApiKey reads back. The stored apiKey
 * and keyStatus are shared by initialize, the task callbacks and the retry receiver.
 */
package com.ralleren.sdk;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

class UpdateApiKeyManager {
    /**
     * Set in initialize before any check runs, so later calls are ignored even if that check
     * fails.
     */
    private static boolean started = false;
    private static boolean dynamicApiKeyMode = false;
    private static boolean notificationEnabled = false;
    private static String apiKey;
    /**
     * The result of the earlier key validation; FAILURE_EXPIRED decides which outcomes produce a
     * notification.
     */
    private static RallerenSDK.InitResult keyStatus;

    private static void loadConfig() {
        dynamicApiKeyMode = NativeMethods.isDynamicApiKeyMode();
        notificationEnabled = NativeMethods.isApiKeyNotificationEnable();
    }

    private static void showNotification(String title, String message) {
        // Every notification here goes through this method, so the native flag silences them all.
        if (!notificationEnabled) {
            return;
        }

        NotificationManager mNotificationManager =
                (NotificationManager) RallerenSDK.appContext.getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only on API 26+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String name = RallerenSDK.appContext.getString(R.string.channel_name);
            String description = RallerenSDK.appContext.getString(R.string.channel_name);
            int importance = NotificationManager.IMPORTANCE_HIGH;
            // The channel id must match the one given to the builder below; creating the same id
            // again on later calls does not add a second channel.
            NotificationChannel channel = new NotificationChannel("ralleren_key_sdk", name, importance);
            channel.setDescription(description);
            mNotificationManager.createNotificationChannel(channel);
        }

        // Create the notification
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(RallerenSDK.appContext, "ralleren_key_sdk")
                .setSmallIcon(RallerenSDK.appContext.getApplicationInfo().icon)
                .setContentTitle(title)
                .setContentText(message)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setDefaults(Notification.DEFAULT_SOUND)
                .setAutoCancel(true);

        // BigTextStyle shows the full message when expanded, since several messages span two
        // lines.
        NotificationCompat.BigTextStyle bigStyle = new NotificationCompat.BigTextStyle(notificationBuilder);
        bigStyle.bigText(message);

        Notification notification = bigStyle.build();
        // A fixed id makes each new notification replace the previous one; for example, the
        // checking message from onPreExecute is replaced by the result.
        mNotificationManager.notify(5, notification);
    }

    private static void saveApiKey(String apiKey) {
        try {
            File f = new File(RallerenSDK.appContext.getCacheDir(), RallerenSDK.appContext.getString(R.string.api_key_file_name));
            // false truncates the file, so it holds only the latest key.
            FileWriter fstream = new FileWriter(f.getAbsoluteFile(), false);
            BufferedWriter out = new BufferedWriter(fstream);
            // write the API key to the file
            out.write(apiKey);
            out.close();
        } catch (IOException e) {
        }
    }

    static String loadApiKey() {
        try {
            File f = new File(RallerenSDK.appContext.getCacheDir(), RallerenSDK.appContext.getString(R.string.api_key_file_name));
            FileInputStream fIn = new FileInputStream(f);
            BufferedReader reader = new BufferedReader(new InputStreamReader(fIn));

            StringBuilder buf = new StringBuilder();
            String line;
            // readLine strips line breaks, so a file with the lines "ab" and "cd" yields "abcd".
            while ((line = reader.readLine()) != null) {
                buf.append(line);
            }
            reader.close();
            String apiKey = buf.toString();
            fIn.close();
            return apiKey;
        } catch (IOException e) {
            // Null when the file does not exist yet, since FileNotFoundException is an
            // IOException, or when reading fails.
            return null;
        }
    }

    static void initialize(String apiKey, RallerenSDK.InitResult keyStatus) {
        if (started) {
            return;
        }

        loadConfig();

        UpdateApiKeyManager.apiKey = apiKey;
        UpdateApiKeyManager.keyStatus = keyStatus;
        started = true;

        // Static mode makes no network call; only an expired key triggers a notification.
        if (dynamicApiKeyMode) {
            checkKeyOnline(UpdateApiKeyManager.apiKey);
        } else {
            if (UpdateApiKeyManager.keyStatus == RallerenSDK.InitResult.FAILURE_EXPIRED) {
                showNotification(RallerenSDK.appContext.getString(R.string.notification_title),
                        RallerenSDK.appContext.getString(R.string.negative_answer));
            }
        }
    }

    private static void checkKeyOnline(String currentApiKey) {
        // Offline with a valid key does nothing, offline with an expired key asks the user to
        // connect, and online always posts the key.
        if ((keyStatus == RallerenSDK.InitResult.FAILURE_EXPIRED) && !Communicator.isNetworkAvailable(false)) {
            showNotification(RallerenSDK.appContext.getString(R.string.notification_title),
                    RallerenSDK.appContext.getString(R.string.check_internet_connection));
        } else if (Communicator.isNetworkAvailable(false)) {
            HashMap<String, String> postData = new HashMap<>();
            postData.put(RallerenSDK.appContext.getString(R.string.json_api_key), currentApiKey);
            // The request runs asynchronously, and its outcome arrives in handleResponse through
            // onPostExecute.
            new ApiKeyCheckTask(postData).execute("https://api.example/apikeycheck");
        }
    }

    private static void processKeyResponse(JSONObject responseJson) {
        try {
            String newApiKey = responseJson.getString(RallerenSDK.appContext.getString(R.string.json_api_key));
            String expirationDate = responseJson.getString(RallerenSDK.appContext.getString(R.string.json_date));
            long expirationMsec = responseJson.getLong(RallerenSDK.appContext.getString(R.string.json_date_ini_millis));

            // The key counts as expiring if its expiration is before the native expiration
            // (seconds times 1000 gives milliseconds) or before now. For example, a native value
            // of 100 s is 100000 ms, so a response of 90000 ms takes the first branch.
            if ((expirationMsec < (NativeMethods.getExpirationSec() * 1000L))
                    || (expirationMsec < System.currentTimeMillis())) {
                showNotification(RallerenSDK.appContext.getString(R.string.notification_title),
                        RallerenSDK.appContext.getString(R.string.shortcut_answer) + " " + expirationDate + "\n" + RallerenSDK.appContext.getString(R.string.positive_answer_p2));
            } else {
                showNotification(RallerenSDK.appContext.getString(R.string.notification_title),
                        RallerenSDK.appContext.getString(R.string.positive_answer_p1) + " " + expirationDate + " \uD83E\uDD73\n" + RallerenSDK.appContext.getString(R.string.positive_answer_p2));
            }

            // The returned key is saved in both branches; a missing response field throws before
            // this point, so nothing is saved.
            saveApiKey(newApiKey);
        } catch (JSONException e) {
            Log.e("RallerenSDK", "Json parsing error: " + e.getMessage());
        }
    }

    public static class NotificationClickButtonReceiver extends BroadcastReceiver {
        NotificationClickButtonReceiver() {
        }

        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Only a RETRY_BUTTON extra reruns the online check, using the key kept from
            // initialize.
            if (intent.hasExtra("notification_button")) {
                String notificationButton = intent.getStringExtra("notification_button");
                Log.d("RallerenSDK", "NotificationClickButtonReceiver: " + notificationButton);
                if (notificationButton.equals("RETRY_BUTTON")) {
                    checkKeyOnline(apiKey);
                }
            }
        }
    }

    private static class ApiKeyCheckTask extends Communicator.HttpPostAsyncTask {
        private ApiKeyCheckTask(HashMap<String, String> postData) {
            super(postData);
        }

        protected void handleResponse(String result) {
            try {
                // With an expired key every outcome is shown to the user; otherwise only a valid
                // answer has any effect.
                if (keyStatus == RallerenSDK.InitResult.FAILURE_EXPIRED) {
                    // The literal result HTTP_NOT_OK is treated as a server error without parsing.
                    if (result.equals("HTTP_NOT_OK")) {
                        showNotification(RallerenSDK.appContext.getString(R.string.notification_title),
                                RallerenSDK.appContext.getString(R.string.server_error));
                    } else {
                        JSONObject resultJson = new JSONObject(result);
                        boolean status = resultJson.getBoolean(RallerenSDK.appContext.getString(R.string.json_status));
                        String message = resultJson.getString((RallerenSDK.appContext.getString(R.string.json_message)));
                        if (!status) {
                            // Only the exact message "Server Error" maps to the server-error text;
                            // any other refusal shows the negative answer.
                            if (message.equals("Server Error")) {
                                showNotification(RallerenSDK.appContext.getString(R.string.notification_title),
                                        RallerenSDK.appContext.getString(R.string.server_error));
                            } else {
                                showNotification(RallerenSDK.appContext.getString(R.string.notification_title),
                                        RallerenSDK.appContext.getString(R.string.negative_answer));
                            }
                        } else {
                            processKeyResponse(resultJson);
                        }
                    }
                } else {
                    if (!result.equals("HTTP_NOT_OK")) {
                        JSONObject resultJson = new JSONObject(result);
                        boolean status = resultJson.getBoolean(RallerenSDK.appContext.getString(R.string.json_status));
                        if (!status) {
                            // API key is invalid, do nothing
                        } else {
                            processKeyResponse(resultJson);
                        }
                    }
                }
            } catch (JSONException e) {
                Log.e("RallerenSDK", "Json parsing error: " + e.getMessage());
            }
        }

        @Override
        protected void onPreExecute() {
            // Shown before the request starts; because it uses the same notification id, the
            // result notification replaces it.
            if (keyStatus == RallerenSDK.InitResult.FAILURE_EXPIRED) {
                showNotification(RallerenSDK.appContext.getString(R.string.notification_title),
                        RallerenSDK.appContext.getString(R.string.key_expired_checking));
            }
        }

        @Override
        protected void onPostExecute(String result) {
            handleResponse(result);
        }
    }
}
