package com.ralleren.app.managers.authentication.utils;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.ralleren.app.R;
import com.ralleren.app.managers.authentication.AuthenticationDialogManager;
import com.ralleren.app.modals.ServerResponse;
import com.ralleren.sdk.Communicator;
import com.ralleren.app.utils.RallerenAppDemo;

import java.util.HashMap;

public class PinAuthenticationDialogFragment extends DialogFragment implements TextView.OnEditorActionListener{
    /**
     *
     * Private members
     *
     */
    private EditText pinField;
    private ProgressBar progressBar;
    private static AuthenticationDialogManager.OnAuthenticationResult resultCallback;

    /**
     *
     * Public methods
     *
     */
    /**
     * Set the result callback
     *
     * @param callback
     */
    public static void setOnAuthenticationResult(AuthenticationDialogManager.OnAuthenticationResult callback){
        resultCallback = callback;
    }

    /**
     *
     * Overriden methods
     *
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keep activity elements when changing orientation
        setRetainInstance(true);
        setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_DeviceDefault_Light_Dialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        getDialog().setTitle(getString(R.string.authenticate));
        getDialog().setCanceledOnTouchOutside(false);
        View dialogLayout = inflater.inflate(R.layout.fingerprint_dialog_container, container, false);
        final Button cancelButton = (Button) dialogLayout.findViewById(R.id.cancel_button);
        final Button secondDialogButton = (Button) dialogLayout.findViewById(R.id.second_dialog_button);
        final View fingerprintContainer = dialogLayout.findViewById(R.id.fingerprint_container);
        final View backupContainer = dialogLayout.findViewById(R.id.backup_container);
        pinField = (EditText) dialogLayout.findViewById(R.id.pin);
        progressBar = (ProgressBar) dialogLayout.findViewById(R.id.progressBar);

        pinField.setHint(R.string.default_pin);
        pinField.setOnEditorActionListener(this);
        cancelButton.setText(R.string.cancel);
        secondDialogButton.setText(R.string.ok);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        secondDialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitPin();
            }
        });

        backupContainer.setVisibility(View.VISIBLE);
        fingerprintContainer.setVisibility(View.GONE);

        pinField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    Window window = getDialog().getWindow();
                    if (window != null) {
                        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                    }
                }
            }
        });

        pinField.requestFocus();

        return dialogLayout;
    }

    /**
     *
     * KeyboardListener Implementation
     *
     */
    @Override
    public boolean onEditorAction(TextView textView, int actionID, KeyEvent keyEvent) {
        if (actionID == EditorInfo.IME_ACTION_GO) {
            // Complete the sign in process
            submitPin();
            return true;
        }
        return false;
    }

    /**
     *
     * Private methods
     *
     */
    /**
     * Submit pin code to be verified
     *
     */
    private void submitPin(){
        String pinCode = pinField.getText().toString();

        requestSignIn(pinCode);
    }

    /**
     * Request user sign-in with the current device and pin code
     *
     * @param pinCode
     *            (entered code in mobile app)
     */
    private void requestSignIn(String pinCode) {
        // Setup post parameters
        HashMap<String,String> post_params = new HashMap<>();
        post_params.put("app_id", "YOUR_APP_ID");
        post_params.put("device_id", RallerenAppDemo.mUtils.getPrefDeviceID());
        post_params.put("user_email", RallerenAppDemo.mUtils.getPrefUsername());
        post_params.put("pin_code", pinCode);

        // Perform asynchronous http request
        new SignInPostAsyncTask(post_params).execute("https://2fa.service.example/signin");
    }

    /**
     *
     * Modals/classes
     *
     */
    /**
     * An AsyncTask to verify the pin code entered by the user match the one
     * associated with the given username/email and then asynchronous allow or
     * deny access to mobile app
     *
     */
    public class SignInPostAsyncTask extends Communicator.HttpPostAsyncTask{
        public SignInPostAsyncTask(HashMap<String, String> post_data) {
            // Set post data
            super(post_data);
        }

        @Override
        protected void onPreExecute() {
            // Show loading bar in UI thread
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(String result) {
            // Hide loading bar in UI thread
            progressBar.setVisibility(View.GONE);

            // Parse result to get server response
            Gson gson = new Gson();
            ServerResponse response;
            try {
                response = gson.fromJson(result, ServerResponse.class);
            } catch (JsonSyntaxException e) {
                // A reply that is not JSON, such as an error page, is no valid response.
                response = null;
            }

            // Check if no valid response was received from the server
            if (response == null) {
                pinField.setError(getString(R.string.server_error));
                return;
            }
            // If pin code does not match the one associated with the given user
            else if (!response.getStatus()){
                pinField.setError(getString(R.string.invalid_pin));
                resultCallback.onResult(AuthenticationDialogManager.AuthenticationResult.FAILURE);
                // The dialog stays open with the error, so the user can try again.
                return;
            }
            // If pin code matches the one associated with the given user, allow the
            // user access to app
            else {
                // Store the pin code locally
                RallerenAppDemo.mUtils.setPrefPinCode(pinField.getText().toString());
                resultCallback.onResult(AuthenticationDialogManager.AuthenticationResult.SUCCESS);
            }

            // Clear the pin field text and close the authentication dialog
            pinField.setText("");
            dismiss();
        }
    }
}
