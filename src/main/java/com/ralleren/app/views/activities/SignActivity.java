package com.ralleren.app.views.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.ralleren.app.R;
import com.ralleren.app.modals.ServerResponse;
import com.ralleren.app.utils.RallerenAppDemo;
import com.ralleren.sdk.Communicator;

import java.util.HashMap;

/**
 * Launcher. A user already let in goes straight to MainActivity. A new user signs up with an
 * e-mail, and is let in when a push message says the e-mail is verified.
 */
public class SignActivity extends AppCompatActivity {

    private final PushDataReceiver pushDataReceiver = new PushDataReceiver(this);

    private EditText emailField;
    private TextView statusText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (RallerenAppDemo.mUtils.getPrefAlreadyEntered()) {
            startMainActivity();
            return;
        }
        setContentView(R.layout.activity_sign);
        emailField = (EditText) findViewById(R.id.etEmail);
        statusText = (TextView) findViewById(R.id.tvStatus);
        Button signInButton = (Button) findViewById(R.id.btnSignIn);
        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signUp();
            }
        });

        // Registered for the activity's whole life, since the e-mail is verified while the user
        // is in another app.
        IntentFilter filter = new IntentFilter(PushDataReceiver.ACTION_MAIL_VERIFIED);
        filter.addAction(PushDataReceiver.ACTION_RESET_PIN_CODE);
        LocalBroadcastManager.getInstance(this).registerReceiver(pushDataReceiver, filter);
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(pushDataReceiver);
        super.onDestroy();
    }

    private void startMainActivity() {
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    /**
     * An empty or malformed e-mail is refused on the field. Otherwise it is stored as the username
     * and posted to the sign-up server, whose message is shown.
     */
    private void signUp() {
        String email = emailField.getText().toString().trim();
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            emailField.setError(getString(R.string.invalid_email));
            return;
        }
        RallerenAppDemo.mUtils.setPrefUsername(email);

        HashMap<String, String> params = new HashMap<>();
        params.put("user_email", email);
        params.put("device_id", RallerenAppDemo.mUtils.getPrefDeviceID());
        new Communicator.HttpPostAsyncTask(params) {
            @Override
            protected void onPostExecute(String result) {
                ServerResponse response;
                try {
                    response = new Gson().fromJson(result, ServerResponse.class);
                } catch (JsonSyntaxException e) {
                    // A reply that is not JSON, such as an error page, is no valid response.
                    response = null;
                }
                if (response == null) {
                    statusText.setText(R.string.server_error);
                } else {
                    statusText.setText(response.getMessage());
                }
            }
        }.execute("https://2fa.example/signup");
    }

    /**
     * Receives the local broadcasts of MyFirebaseMessagingService: a verified e-mail (stored by
     * the service as "already entered") lets the user into MainActivity, and a reset PIN code is
     * shown as a status.
     */
    public static class PushDataReceiver extends BroadcastReceiver {
        public static final String ACTION_MAIL_VERIFIED =
                "com.ralleren.app.views.activities.SignActivity.PushDataReceiver.ACTION_CUSTOM_MAIL_VERIFEID";
        public static final String ACTION_RESET_PIN_CODE =
                "com.ralleren.app.views.activities.SignActivity.PushDataReceiver.ACTION_CUSTOM_RESET_PIN_CODE_SIGNUPINACTIVITY";

        private final SignActivity activity;

        PushDataReceiver(SignActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (ACTION_MAIL_VERIFIED.equals(intent.getAction())) {
                if (RallerenAppDemo.mUtils.getPrefAlreadyEntered()) {
                    activity.startMainActivity();
                }
            } else if (ACTION_RESET_PIN_CODE.equals(intent.getAction())) {
                activity.statusText.setText(R.string.pin_code_was_reset);
            }
        }
    }
}
