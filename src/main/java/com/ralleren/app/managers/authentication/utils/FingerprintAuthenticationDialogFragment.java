/*
 * Shows a dialog that signs the user in with a fingerprint, driven by FingerprintUiHelper and the
 * cipher prepared by FingerPrintUtil, or with a PIN posted to the sign-in endpoint. The static
 * listener and activity, and then the stage and crypto object, must be set before show. The stage
 * field decides which container is visible, what the second button does and whether onResume
 * starts the sensor. Helper errors, the "use PIN" button or an unavailable sensor move the dialog
 * to the PIN stage, where OK or the keyboard's Go action submits. A fingerprint match and every
 * sign-in reply reach the listener as SUCCESS or FAILURE, and only SUCCESS or the cancel button
 * closes the dialog.
 */
package com.ralleren.app.managers.authentication.utils;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AlertDialog;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.ralleren.app.R;
import com.ralleren.app.managers.authentication.AuthenticationDialogManager;
import com.ralleren.app.modals.ServerResponse;
import com.ralleren.sdk.Communicator;
import com.ralleren.app.utils.RallerenAppDemo;

import java.util.HashMap;

/**
 * A dialog which uses fingerprint APIs to authenticate the user, and falls back to password
 * authentication if fingerprint is not available.
 */
public class FingerprintAuthenticationDialogFragment extends DialogFragment
        implements TextView.OnEditorActionListener, FingerprintUiHelper.Callback {

    private Button cancelButton;
    private Button secondDialogButton;
    private Button forgotPinButton;
    private View fingerprintContainer;
    private View backupContainer;
    private EditText pinEditText;
    private CheckBox useFingerprintInFutureCheck;
    private TextView pinDescription;
    private TextView newFingerprintEnrolledDescription;
    private ProgressBar progressBar;

    /**
     * Static, so they are shared by every instance and outlive any one dialog; the listener must
     * be set before a result arrives, because it is called directly.
     */
    private static AuthenticationDialogManager.OnAuthenticationResult authenticationResultListener;
    private static Activity activity;

    /**
     * Defaults to FINGERPRINT unless setStage changes it before the view is built.
     */
    private Stage stage = Stage.FINGERPRINT;
    private FingerprintManager.CryptoObject cryptoObject;
    private FingerprintUiHelper fingerprintUiHelper;
    private SharedPreferences sharedPreferences;

    public static void setActivity(Activity activity) {
        FingerprintAuthenticationDialogFragment.activity = activity;
    }

    public static void setOnAuthenticationResult(AuthenticationDialogManager.OnAuthenticationResult listener) {
        authenticationResultListener = listener;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Replaces whatever setActivity stored with the activity this instance is attached to.
        activity = getActivity();
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    @Override
    public void onAuthenticated() {
        // Callback from FingerprintUiHelper. Let the activity know that authentication was
        // successful.
        authenticationResultListener.onResult(AuthenticationDialogManager.AuthenticationResult.SUCCESS);
        dismiss();
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance, with its stage and crypto object, across configuration changes
        // instead of recreating it with defaults.
        setRetainInstance(true);
        setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Material_Light_Dialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Touches outside the dialog do not close it, so it closes only through cancel or a
        // successful fingerprint or PIN sign-in.
        getDialog().setCanceledOnTouchOutside(false);
        View v = inflater.inflate(R.layout.fingerprint_dialog_container, container, false);
        cancelButton = (Button) v.findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        secondDialogButton = (Button) v.findViewById(R.id.second_dialog_button);
        secondDialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // One button serves both stages: in FINGERPRINT it moves to the PIN screen, and in
                // PASSWORD or NEW_FINGERPRINT_ENROLLED it submits the entered PIN.
                if (stage == Stage.FINGERPRINT) {
                    switchToPassword();
                } else {
                    submitPin();
                }
            }
        });

        forgotPinButton = (Button) v.findViewById(R.id.btnForgotPinCodeDialog);
        forgotPinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // A confirmation guards the reset: only Yes logs the event and sends the reset
                // request, while No just closes the prompt.
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setMessage("Are you sure you want to reset your pin code?")
                        .setCancelable(false)
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                RallerenAppDemo.mFirebaseEventManager.sendFirebaseEvent("auth_event",
                                        "auth_forgot_pin_code", "auth_forgot_pin_code");
                                resetPin();
                            }
                        })
                        .setNegativeButton("No", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
            }
        });

        fingerprintContainer = v.findViewById(R.id.fingerprint_container);
        backupContainer = v.findViewById(R.id.backup_container);
        pinEditText = (EditText) v.findViewById(R.id.pin);
        progressBar = v.findViewById(R.id.progressBar);
        pinEditText.setHint(R.string.default_pin);
        pinEditText.setOnEditorActionListener(this);
        pinEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // Forces the keyboard open whenever the PIN field gains focus, which
                // switchToPassword triggers by requesting focus.
                if (hasFocus) {
                    Window window = getDialog().getWindow();
                    if (window != null) {
                        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                    }
                }
            }
        });
        pinDescription = (TextView) v.findViewById(R.id.pin_description);

        useFingerprintInFutureCheck = (CheckBox) v.findViewById(R.id.use_fingerprint_in_future_check);
        newFingerprintEnrolledDescription = (TextView)
                v.findViewById(R.id.new_fingerprint_enrolled_description);

        // The helper exists only on M and later; each later use checks the version again, so older
        // platforms never reach a null helper.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            fingerprintUiHelper = new FingerprintUiHelper(
                    activity.getSystemService(FingerprintManager.class),
                    (ImageView) v.findViewById(R.id.fingerprint_icon),
                    (TextView) v.findViewById(R.id.fingerprint_status), this);
        }
        // updateStage must run after every view is looked up, because it changes their visibility
        // and text.
        updateStage();

        // If fingerprint authentication is not available, switch immediately to the backup
        // (pin) screen.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || !fingerprintUiHelper.isFingerprintAuthAvailable()) {
            switchToPassword();
        }
        return v;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Only the Go action submits; other editor actions return false so the system handles
        // them.
        if (actionId == EditorInfo.IME_ACTION_GO) {
            submitPin();
            return true;
        }
        return false;
    }

    @Override
    public void onError() {
        // Reached from the helper about 1.6 seconds after an unrecoverable sensor error, leaving
        // the user on the PIN screen.
        switchToPassword();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the sensor whenever the dialog leaves the foreground so it does not keep scanning;
        // onResume restarts it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            fingerprintUiHelper.stopListening();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Listens only in the FINGERPRINT stage, so after a switch to the PIN screen a resume
            // does not restart the sensor.
            if (stage == Stage.FINGERPRINT) {
                fingerprintUiHelper.startListening(cryptoObject);
            }
        }
    }

    /**
     * Must be set before the dialog resumes, because onResume hands this object to the sensor.
     */
    public void setCryptoObject(FingerprintManager.CryptoObject cryptoObject) {
        this.cryptoObject = cryptoObject;
    }

    public void setStage(Stage stage) {
        this.stage = stage;
    }

    /**
     * Switches to backup (password) screen. This either can happen when fingerprint is not
     * available or the user chooses to use the password authentication method by pressing the
     * button. This can also happen when the user had too many fingerprint attempts.
     */
    private void switchToPassword() {
        // The stage changes before updateStage so the PIN container is shown, and the sensor is
        // stopped so it cannot match while PIN entry is up.
        stage = Stage.PASSWORD;
        updateStage();
        pinEditText.requestFocus();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            fingerprintUiHelper.stopListening();
        }
    }

    private void resetPin() {
        // The reset request identifies the user by the stored email and device id; ActionAsyncTask
        // shows the server's reply as a toast.
        HashMap<String, String> putData = new HashMap<>();
        putData.put("app_id", "YOUR_APP_ID");
        putData.put("user_email", RallerenAppDemo.mUtils.getPrefUsername());
        putData.put("device_id", RallerenAppDemo.mUtils.getPrefDeviceID());
        putData.put("uri_action", "b");

        ActionAsyncTask action = new ActionAsyncTask(putData);
        action.execute("https://2fa.auth-provider.example/resetpincode");
    }

    /**
     * Shows the buttons and containers that belong to the current stage.
     */
    private void updateStage() {
        // NEW_FINGERPRINT_ENROLLED falls through to the PASSWORD layout, then also hides the PIN
        // description and shows the enrollment notice and future-use checkbox.
        switch (stage) {
            case FINGERPRINT:
                forgotPinButton.setVisibility(View.GONE);
                cancelButton.setText(R.string.cancel);
                secondDialogButton.setText(R.string.use_pin);
                fingerprintContainer.setVisibility(View.VISIBLE);
                backupContainer.setVisibility(View.GONE);
                break;

            case NEW_FINGERPRINT_ENROLLED:
            case PASSWORD:
                forgotPinButton.setVisibility(View.VISIBLE);
                cancelButton.setText(R.string.cancel);
                secondDialogButton.setText(R.string.ok);
                fingerprintContainer.setVisibility(View.GONE);
                backupContainer.setVisibility(View.VISIBLE);
                if (stage == Stage.NEW_FINGERPRINT_ENROLLED) {
                    pinDescription.setVisibility(View.GONE);
                    newFingerprintEnrolledDescription.setVisibility(View.VISIBLE);
                    useFingerprintInFutureCheck.setVisibility(View.VISIBLE);
                }
                break;
        }
    }

    private void submitPin() {
        // The event is logged before the request is sent, so it counts attempts, not successful
        // sign-ins.
        RallerenAppDemo.mFirebaseEventManager.sendFirebaseEvent("auth_event", "first_auth_factor", "pin_code");
        String pinCode = pinEditText.getText().toString();

        signInWithPin(pinCode);
    }

    private void signInWithPin(String pinCode) {

        // The PIN is sent exactly as entered, including empty text; whether it is valid is decided
        // by the server's status in the reply.
        HashMap<String, String> putData = new HashMap<>();
        putData.put("app_id", "YOUR_APP_ID");
        putData.put("device_id", RallerenAppDemo.mUtils.getPrefDeviceID());
        putData.put("user_email", RallerenAppDemo.mUtils.getPrefUsername());
        putData.put("pin_code", pinCode);

        SignInPostAsyncTask signIn = new SignInPostAsyncTask(putData);
        signIn.execute("https://2fa.auth-provider.example/signin");
    }

    /**
     * An inner, non-static class so its callbacks can use this dialog's progress bar, PIN field,
     * stage, checkbox and preferences.
     */
    public class SignInPostAsyncTask extends Communicator.HttpPostAsyncTask {

        public SignInPostAsyncTask(HashMap<String, String> hashMap) {
            super(hashMap);
        }


        @Override
        protected void onPreExecute() {
            // Shows progress while the request runs; onPostExecute hides it before handling any
            // outcome.
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(String result) {
            progressBar.setVisibility(View.GONE);
            Gson gson = new Gson();
            ServerResponse serverResponse;
            try {
                // Gson returns null for a null or empty reply, which lands in the server-error
                // branch below together with unparsable text.
                serverResponse = gson.fromJson(result, ServerResponse.class);
            } catch (JsonSyntaxException e) {
                // A reply that is not JSON, such as an error page, is no valid response.
                serverResponse = null;
            }
            if (serverResponse != null) {
                /*
                Response success
                 */
                if (serverResponse.getStatus()) {
                    // Only the new-enrollment stage records the checkbox: ticking it stores true
                    // under the preference key FingerPrintUtil reads, so its next dialog opens at
                    // the fingerprint stage.
                    if (stage == Stage.NEW_FINGERPRINT_ENROLLED) {
                        // Save the user's preference for fingerprint authentication.
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putBoolean(getString(R.string.use_fingerprint_to_authenticate_key), useFingerprintInFutureCheck.isChecked());
                        editor.apply();

                        if (useFingerprintInFutureCheck.isChecked()) {
                            stage = Stage.FINGERPRINT;
                        }
                    }
                    // The PIN is stored before the field is cleared, since it is read back from
                    // the field itself.
                    RallerenAppDemo.mUtils.setPrefPinCode(pinEditText.getText().toString());
                    pinEditText.setText("");
                    authenticationResultListener.onResult(AuthenticationDialogManager.AuthenticationResult.SUCCESS);
                    dismiss();
                }
                /*
                Response fail
                 */
                else {
                    // A rejected PIN keeps the dialog open with an error on the field so the user
                    // can retry; each failed attempt reports FAILURE separately.
                    authenticationResultListener.onResult(AuthenticationDialogManager.AuthenticationResult.FAILURE);
                    pinEditText.setError(getString(R.string.invalid_pin));
                }
            }
            else {
                authenticationResultListener.onResult(AuthenticationDialogManager.AuthenticationResult.FAILURE);
                pinEditText.setError(getString(R.string.server_error));
            }
        }
    }

    /**
     * Shows the server's reply to a PIN reset as a long toast; unlike sign-in, no progress
     * indicator is shown while it runs.
     */
    public class ActionAsyncTask extends Communicator.HttpPostAsyncTask {

        public ActionAsyncTask(HashMap<String, String> hashMap) {
            super(hashMap);
        }

        @Override
        protected void onPostExecute(String result) {
            Gson gson = new Gson();
            ServerResponse serverResponse;
            try {
                serverResponse = gson.fromJson(result, ServerResponse.class);
            } catch (JsonSyntaxException e) {
                // A reply that is not JSON, such as an error page, shows no message.
                serverResponse = null;
            }
            if (serverResponse != null) {
                Toast.makeText(getActivity(), serverResponse.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Enumeration to indicate which authentication method the user is trying to authenticate with.
     */
    public enum Stage {
        FINGERPRINT,
        NEW_FINGERPRINT_ENROLLED,
        PASSWORD
    }
}
