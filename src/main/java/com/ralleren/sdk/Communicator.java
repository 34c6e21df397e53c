/*
 * Checks whether a network is usable and sends JSON to a URL by HTTP POST in two ways: postJson
 * blocks and reports only whether the server answered 200, while HttpPostAsyncTask posts a map
 * turned into JSON on a background thread and hands back the response text. Only the network check
 * reads shared state, RallerenSDK.appContext. postJson does network I/O on the calling thread, so
 * it must not run on the Android main thread.
 */
package com.ralleren.sdk;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public class Communicator {
    /**
     * Never returns null despite the boxed type. RallerenSDK.appContext must be set before this is
     * called. With isOnlyWiFi, a connected mobile or other non-WiFi network counts as unavailable.
     */
    static Boolean isNetworkAvailable(boolean isOnlyWiFi) {
        final ConnectivityManager connectivityManager = (ConnectivityManager)
                RallerenSDK.appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

        if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {
            if (isOnlyWiFi) return networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
            else return true;
        } else return false;
    }

    static boolean postJson(String urlString, String json) {
        boolean isOK = true;

        HttpsURLConnection connection = null;
        try {
            URL url = new URL(urlString);
            // The cast needs an https URL; a plain http URL gives a ClassCastException, which the
            // catch below turns into false.
            connection = (HttpsURLConnection) url.openConnection();
            connection.setReadTimeout(15000 /* milliseconds */);
            connection.setConnectTimeout(15000 /* milliseconds */);
            connection.setRequestMethod("POST");
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");

            OutputStream os = connection.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            writer.write(json);
            writer.flush();
            writer.close();
            os.close();

            // This call waits for the server's reply, bounded by the 15-second read timeout set
            // above.
            int responseCode = connection.getResponseCode();
            // Only 200 counts as success, so other 2xx codes such as 201 or 204 also return false.
            if (responseCode != HttpURLConnection.HTTP_OK) isOK = false;

        } catch (Exception e) {
            // Any failure, such as a malformed URL, a timeout or an I/O error, yields false
            // instead of propagating.
            isOK = false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return isOK;
    }

    public static class HttpPostAsyncTask extends AsyncTask<String, Void, String> {
        JSONObject payload;

        public HttpPostAsyncTask() { }

        public HttpPostAsyncTask(HashMap<String, String> payload) {
            // A null map leaves payload null, so no request body is written.
            if (payload != null) this.payload = new JSONObject(payload);
        }

        @Override
        protected String doInBackground(String... strUrl) {

            String returnVal = null;

            try {
                // Only the first URL is used; calling with no URL throws inside the try, and the
                // task returns null.
                URL url = new URL(strUrl[0]);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setDoInput(true);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setRequestMethod("POST");

                if (payload != null) {
                    OutputStreamWriter writer = new OutputStreamWriter(connection.getOutputStream());
                    writer.write(payload.toString());
                    writer.flush();
                }

                int statusCode = connection.getResponseCode();
                if (statusCode == HttpURLConnection.HTTP_OK) {
                    InputStream inputStream = new BufferedInputStream(connection.getInputStream());
                    returnVal = readStream(inputStream);
                } else {
                    // Callers get three outcomes: null after an exception, this marker string for
                    // a non-200 status, or the response body.
                    returnVal = "HTTP_NOT_OK";
                }

            } catch(Exception e) {
                Log.d("RallerenSDK", e.getLocalizedMessage());
            }

            return returnVal;
        }

        private String readStream(InputStream is) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            String line;
            StringBuilder response = new StringBuilder();
            try {
                // readLine drops line terminators, so a two-line reply "a" and "b" becomes "ab";
                // if an IOException occurs mid-read, the text read so far is returned.
                while ((line = reader.readLine()) != null) {
                    response.append(line);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            return response.toString();
        }
    }
}
