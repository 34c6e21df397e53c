package com.ralleren.app.modals;

import com.google.gson.annotations.SerializedName;
import com.ralleren.app.modals.demo_permissions.UserDemoConfigurations;

public class AppPermissionServerResponse {
    /**
     *
     * Private members
     *
     */
    @SerializedName("status")
    private boolean status;

    @SerializedName("is_version_changed")
    private boolean versionChanged;

    @SerializedName("version")
    private int version;

    @SerializedName("user_apps")
    private boolean[] userApps;

    @SerializedName("user_demo_conf")
    private UserDemoConfigurations userDemoConfigurations;

    /**
     *
     * Public methods
     *
     */
    // Response status
    public boolean getStatus() {
        return status;
    }

    // User's apps status
    public boolean[] getUserApps() {
        return userApps;
    }

    // User's demo configurations
    public UserDemoConfigurations getUserDemoConfigurations() {
        return userDemoConfigurations;
    }

    // Version associated with user's demo configurations
    public int getVersion() {
        return version;
    }

    // Flag to check if User's demo configurations version changed
    public boolean isVersionChanged() {
        return versionChanged;
    }
}
