/*
 * Runs one fingerprint scan for the dialog and keeps its icon and status text in step with the
 * scan. startListening asks the platform to authenticate with the given crypto object and
 * registers this object for the results. Each result changes the status for a short time, and a
 * success or fatal error is forwarded to the Callback after a short delay so the user sees the
 * outcome. stopListening cancels the scan and sets a flag, so the error that cancellation raises
 * does not send the dialog to the PIN screen.
 */
package com.ralleren.app.managers.authentication.utils;

import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.RequiresApi;

import com.ralleren.app.R;
import com.ralleren.app.utils.RallerenAppDemo;

/**
 * Small helper class to manage text/icon around fingerprint authentication UI.
 */
@RequiresApi(api = Build.VERSION_CODES.M)
public class FingerprintUiHelper extends FingerprintManager.AuthenticationCallback {

    private final FingerprintManager fingerprintManager;
    private final ImageView iconView;
    private final TextView statusView;
    private final Callback callback;
    private CancellationSignal cancellationSignal;

    /**
     * True from stopListening until the next startListening; onAuthenticationError checks it to
     * ignore the error caused by cancelling.
     */
    private boolean cancelled;

    FingerprintUiHelper(FingerprintManager fingerprintManager, ImageView iconView,
                        TextView statusView, Callback callback) {
        this.fingerprintManager = fingerprintManager;
        this.iconView = iconView;
        this.statusView = statusView;
        this.callback = callback;
    }

    public boolean isFingerprintAuthAvailable() {
        return fingerprintManager.isHardwareDetected()
                && fingerprintManager.hasEnrolledFingerprints();
    }

    @Override
    public void onAuthenticationError(int errMsgId, CharSequence errString) {
        // A real error shows its message, then after 1.6 seconds tells the callback, which
        // switches the dialog to PIN entry.
        if (!cancelled) {
            showError(errString);
            iconView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    callback.onError();
                }
            }, 1600);
        }
    }

    @Override
    public void onAuthenticationFailed() {
        // An unrecognized finger only shows a message; the scan keeps running, so the user can try
        // again.
        showError(iconView.getResources().getString(
                R.string.fingerprint_not_recognized));
    }

    @Override
    public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
        showError(helpString);
    }

    @Override
    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
        RallerenAppDemo.mFirebaseEventManager.sendFirebaseEvent("auth_event", "first_auth_factor", "fingerprint");
        // Drops any pending hint reset so it cannot overwrite the success text before the callback
        // fires 1.3 seconds later.
        statusView.removeCallbacks(resetHintRunnable);
        iconView.setImageResource(R.drawable.ic_fingerprint_success);
        statusView.setTextColor(statusView.getResources().getColor(R.color.success_color, null));
        statusView.setText(statusView.getResources().getString(R.string.fingerprint_success));
        iconView.postDelayed(new Runnable() {
            @Override
            public void run() {
                callback.onAuthenticated();
            }
        }, 1300);
    }

    public void startListening(FingerprintManager.CryptoObject cryptoObject) {
        // No scan starts without sensor hardware and at least one enrolled fingerprint.
        if (!isFingerprintAuthAvailable()) {
            return;
        }
        // A new signal is made for each scan, since a cancelled signal cannot be reused.
        cancellationSignal = new CancellationSignal();
        cancelled = false;
        fingerprintManager.authenticate(cryptoObject, cancellationSignal, 0 /* flags */, this, null);
        iconView.setImageResource(R.drawable.ic_fp_40px);
    }

    public void stopListening() {
        // Does nothing when no scan is running, so a second call, from onPause after
        // switchToPassword for example, has no effect.
        if (cancellationSignal != null) {
            cancelled = true;
            cancellationSignal.cancel();
            cancellationSignal = null;
        }
    }

    private void showError(CharSequence error) {
        iconView.setImageResource(R.drawable.ic_fingerprint_error);
        statusView.setText(error);
        statusView.setTextColor(
                statusView.getResources().getColor(R.color.warning_color, null));
        // Removing the pending reset first restarts the timer: errors at 0 and 1.0 seconds reset
        // the hint at 2.6 seconds, not at 1.6.
        statusView.removeCallbacks(resetHintRunnable);
        statusView.postDelayed(resetHintRunnable, 1600);
    }

    /**
     * Restores the neutral hint colour, text and icon once an error message has been shown long
     * enough.
     */
    private Runnable resetHintRunnable = new Runnable() {
        @Override
        public void run() {
            statusView.setTextColor(statusView.getResources()
                    .getColor(R.color.hint_color, null));
            statusView.setText(statusView.getResources().getString(
                    R.string.fingerprint_hint));
            iconView.setImageResource(R.drawable.ic_fp_40px);
        }
    };

    public interface Callback {

        void onAuthenticated();

        void onError();
    }
}
