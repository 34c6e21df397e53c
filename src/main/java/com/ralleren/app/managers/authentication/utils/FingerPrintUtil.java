/*
 * Sets up the Android keystore, an AES key generator and an AES/CBC/PKCS7 cipher, then opens the
 * fingerprint-or-PIN dialog with that cipher. init must run first on the app's context. It fills
 * the static keystore, generator, cipher and preferences that createKey, initCipher and
 * authenticate all read. It creates both keys only when the device has a secure lock screen and at
 * least one enrolled fingerprint. authenticate then binds the cipher to the "key_not_invalidated"
 * key and opens the dialog at the fingerprint stage. It opens at the PIN stage instead when that
 * binding fails, the platform is older than M, or the stored preference turns fingerprint off.
 */
package com.ralleren.app.managers.authentication.utils;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.widget.Toast;

import androidx.annotation.RequiresApi;

import com.ralleren.app.R;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

public class FingerPrintUtil {
    /**
     * Process-wide state shared by the static methods: the keystore, generator, cipher and
     * preferences are filled only by init, so authenticate, createKey and initCipher depend on
     * init having run first.
     */
    private static KeyStore keyStore;
    private static KeyGenerator keyGenerator;
    private static Cipher cipher;
    private static SharedPreferences sharedPreferences;
    private static Activity activity;

    /**
     * Set only at the end of init, after both keys exist; it stays false when the lock screen is
     * not secure or no fingerprint is enrolled.
     */
    private static boolean initialized = false;

    public static void authenticate(Activity activity) {
        // Kept for the show calls below and handed to the dialog, which reads it to reach the
        // fingerprint service.
        FingerPrintUtil.activity = activity;
        FingerprintAuthenticationDialogFragment.setActivity(activity);

        // The version check comes first so initCipher, which needs API M, is never reached on
        // older platforms; on success the cipher is ready to encrypt with the key that survives
        // new fingerprint enrollment.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && initCipher(cipher, "key_not_invalidated")) {
            FingerprintAuthenticationDialogFragment fragment = new FingerprintAuthenticationDialogFragment();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                fragment.setCryptoObject(new FingerprintManager.CryptoObject(cipher));

            // A missing preference counts as true, so a user who never chose gets the fingerprint
            // stage.
            if (sharedPreferences.getBoolean(activity.getString(R.string.use_fingerprint_to_authenticate_key), true))
                fragment.setStage(FingerprintAuthenticationDialogFragment.Stage.FINGERPRINT);
            else
                fragment.setStage(FingerprintAuthenticationDialogFragment.Stage.PASSWORD);

            fragment.show(FingerPrintUtil.activity.getFragmentManager(), "myFragment");
        } else {
            // On this path the cipher is still wrapped on M and later, but the PASSWORD stage
            // means the dialog never starts the sensor with it.
            FingerprintAuthenticationDialogFragment fragment = new FingerprintAuthenticationDialogFragment();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                fragment.setCryptoObject(new FingerprintManager.CryptoObject(cipher));
            fragment.setStage(FingerprintAuthenticationDialogFragment.Stage.PASSWORD);

            fragment.show(FingerPrintUtil.activity.getFragmentManager(), "myFragment");
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    public static void createKey(String keyName, boolean invalidatedByBiometricEnrollment) {
        try {
            // The Android keystore has to be loaded before keys can be generated into or read from
            // it; a null parameter is how that keystore is opened.
            keyStore.load(null);
            // The key encrypts and decrypts with CBC and PKCS7, matching the cipher built in init,
            // and every use requires a fresh user authentication, which is why the cipher travels
            // through the fingerprint prompt.
            KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(keyName, KeyProperties.PURPOSE_ENCRYPT |
                    KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                    .setUserAuthenticationRequired(true)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7);

            // On N and later the caller decides whether enrolling a new fingerprint destroys the
            // key; on M the platform default applies.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                builder.setInvalidatedByBiometricEnrollment(invalidatedByBiometricEnrollment);
            keyGenerator.init(builder.build());
            keyGenerator.generateKey();
        } catch (NoSuchAlgorithmException | InvalidAlgorithmParameterException | CertificateException | IOException e) {
            throw new RuntimeException(e);
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    public static void init(Context context) {
        try {
            // Each lookup failure is rethrown unchecked, so init either completes this setup or
            // throws.
            keyStore = KeyStore.getInstance("AndroidKeyStore");
        } catch (KeyStoreException e) {
            throw new RuntimeException("Failed to get an instance of KeyStore", e);
        }
        try {
            keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        } catch (NoSuchAlgorithmException | NoSuchProviderException e) {
            throw new RuntimeException("Failed to get an instance of KeyGenerator", e);
        }

        try {
            Cipher.getInstance(
                    KeyProperties.KEY_ALGORITHM_AES + "/"
                            + KeyProperties.BLOCK_MODE_CBC + "/"
                            + KeyProperties.ENCRYPTION_PADDING_PKCS7);
            cipher = Cipher.getInstance(
                    KeyProperties.KEY_ALGORITHM_AES + "/"
                            + KeyProperties.BLOCK_MODE_CBC + "/"
                            + KeyProperties.ENCRYPTION_PADDING_PKCS7);
        } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
            throw new RuntimeException("Failed to get an instance of Cipher", e);
        }

        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        KeyguardManager keyguardManager = context.getSystemService(KeyguardManager.class);
        FingerprintManager fingerprintManager = context.getSystemService(FingerprintManager.class);

        // Without a secure lock screen no key is created; the toast appears only when a sensor
        // exists but nothing is enrolled on it.
        if (!keyguardManager.isKeyguardSecure()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && fingerprintManager.isHardwareDetected()) {
                if (!fingerprintManager.hasEnrolledFingerprints()) {
                    Toast.makeText(context, "No fingerprints found.\n" +
                            "Go to 'Settings -> Security -> Fingerprint' to add a fingerprint'", Toast.LENGTH_LONG).show();
                }
            }
            return;
        }
        // Keys that need fingerprint authentication cannot be generated with no fingerprint
        // enrolled, so setup stops here as well.
        if (!fingerprintManager.hasEnrolledFingerprints()) {
            Toast.makeText(context, "Go to 'Settings -> Security -> Fingerprint' and register at least one" +
                    " fingerprint", Toast.LENGTH_LONG).show();
            return;
        }
        // The first key is destroyed when a new fingerprint is enrolled and the second is not;
        // authenticate binds the cipher to the second.
        createKey("default_key", true);
        createKey("key_not_invalidated", false);
        initialized = true;
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    public static boolean initCipher(Cipher cipher, String keyName) {
        try {
            // Every caught failure returns false rather than throwing, so callers simply take the
            // PIN path; KeyPermanentlyInvalidatedException means the key exists but can no longer
            // be used.
            keyStore.load(null);
            cipher.init(Cipher.ENCRYPT_MODE,
                    (SecretKey) keyStore.getKey(keyName, null));
            return true;
        } catch (KeyPermanentlyInvalidatedException e) {
            return false;
        } catch (KeyStoreException | CertificateException | UnrecoverableKeyException | IOException
                | NoSuchAlgorithmException | InvalidKeyException e) {
            return false;
        }
    }

    public static boolean isInitialized() {
        return initialized;
    }

}
