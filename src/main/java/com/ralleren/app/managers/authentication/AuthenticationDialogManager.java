/*
 * Starts user authentication, using the fingerprint flow on Android 6.0 (API 23) and later and a
 * PIN dialog on older versions, and reports the outcome through the OnAuthenticationResult
 * callback.
 */
package com.ralleren.app.managers.authentication;

import android.app.Activity;
import android.os.Build;

import com.ralleren.app.managers.authentication.utils.FingerPrintUtil;
import com.ralleren.app.managers.authentication.utils.FingerprintAuthenticationDialogFragment;
import com.ralleren.app.managers.authentication.utils.PinAuthenticationDialogFragment;

public class AuthenticationDialogManager {
    public static void authenticate(final Activity activity, final OnAuthenticationResult callback) {

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // The fingerprint helper is set up on first use; a failed setup reports FAILURE
                // but does not return, so the code still goes on to start fingerprint
                // authentication.
                if (!FingerPrintUtil.isInitialized()) {
                    try {
                        FingerPrintUtil.init(activity);
                    } catch (Exception e) {
                        callback.onResult(AuthenticationResult.FAILURE);
                    }
                }

                // The callback is registered on the dialog fragment class before authentication
                // starts, so the dialog can deliver its result.
                FingerprintAuthenticationDialogFragment.setOnAuthenticationResult(callback);
                FingerPrintUtil.authenticate(activity);
            } else {
                PinAuthenticationDialogFragment.setOnAuthenticationResult(callback);
                new PinAuthenticationDialogFragment().show(activity.getFragmentManager(), "PinFragment");
            }
        } catch (Exception e) {
            // Any exception from either path becomes a FAILURE result instead of reaching the
            // caller.
            callback.onResult(AuthenticationResult.FAILURE);
        }
    }

    public enum AuthenticationResult {
        SUCCESS,
        FAILURE
    }

    public interface OnAuthenticationResult {
        public void onResult(AuthenticationResult result);
    }
}
