package com.ralleren.app.utils;

import android.app.Application;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.ralleren.app.R;
import com.ralleren.app.managers.FirebaseEventManager;
import com.ralleren.sdk.RallerenSDK;

/**
 * The Application. Sets up the helpers the screens reach through the static fields, stores the
 * default app permissions on the first run and initializes the SDK with the key in api_key.
 */
public class RallerenAppDemo extends Application {

    public static AppsPermissions mAppsPermissions;
    public static Utilities mUtils;
    public static FirebaseAnalytics mFirebaseAnalytics;
    public static FirebaseEventManager mFirebaseEventManager;

    @Override
    public void onCreate() {
        super.onCreate();
        mUtils = Utilities.getInstance(this);
        mAppsPermissions = AppsPermissions.getInstance(this);
        if (mAppsPermissions.isPrefFirstRun()) {
            mAppsPermissions.setDefaultAppsPermission();
            mAppsPermissions.setFirstAppsPermissionVersion();
        }
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        mFirebaseEventManager = FirebaseEventManager.getInstance(this);
        RallerenSDK.init(getString(R.string.api_key), this);
    }
}
