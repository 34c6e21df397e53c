package com.ralleren.app.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import java.util.UUID;

/**
 * Singleton over the "APP_PREFS" SharedPreferences file holding the user's e-mail, device id, PIN
 * code and whether the user has already been let in. The context of the first call decides which
 * preferences are held, and later contexts (null among them) are ignored.
 */
public class Utilities {

    public static final String SHARED_NAME = "APP_PREFS";

    private static Utilities instance;

    private SharedPreferences mSharedPrefs;

    private Utilities(Context context) {
        mSharedPrefs = context.getSharedPreferences(SHARED_NAME, Context.MODE_PRIVATE);
    }

    public static Utilities getInstance(Context context) {
        if (instance == null) {
            instance = new Utilities(context);
        }
        return instance;
    }

    public String getPrefUsername() {
        return mSharedPrefs.getString("username", "");
    }

    public void setPrefUsername(String username) {
        mSharedPrefs.edit().putString("username", username).commit();
    }

    /**
     * A device id is generated and stored on the first read, unless one was set before. Like the
     * one made by MyFirebaseMessagingService, it is a UUID without its hyphens.
     */
    public String getPrefDeviceID() {
        if (!mSharedPrefs.contains("device_id")) {
            setPrefDeviceID(UUID.randomUUID().toString().replaceAll("-", ""));
        }
        return mSharedPrefs.getString("device_id", null);
    }

    public void setPrefDeviceID(String deviceID) {
        mSharedPrefs.edit().putString("device_id", deviceID).commit();
    }

    /**
     * Null while no PIN code is stored.
     */
    public String getPrefPinCode() {
        return mSharedPrefs.getString("pin_code", null);
    }

    public void setPrefPinCode(String pinCode) {
        mSharedPrefs.edit().putString("pin_code", pinCode).commit();
    }

    public void resetPinCode() {
        mSharedPrefs.edit().remove("pin_code").commit();
    }

    public boolean getPrefAlreadyEntered() {
        return mSharedPrefs.getBoolean("already_entered", false);
    }

    public void setPrefAlreadyEntered(boolean alreadyEntered) {
        mSharedPrefs.edit().putBoolean("already_entered", alreadyEntered).commit();
    }

    /**
     * The manifest's versionName, or an empty text when the package is not found.
     */
    public String getVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
