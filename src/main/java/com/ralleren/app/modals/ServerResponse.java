package com.ralleren.app.modals;

import com.google.gson.annotations.SerializedName;

public class ServerResponse {
    /**
     *
     * Private members
     *
     */
    @SerializedName("status")
    private boolean status;

    @SerializedName("email_verified")
    private boolean emailVerified;

    @SerializedName("device_added")
    private boolean deviceAdded;

    @SerializedName("msg")
    private String message;

    @SerializedName("user_exists")
    private boolean userExists;

    @SerializedName("id")
    private int id;

    @SerializedName("user_apps")
    private boolean[] userApps;

    /**
     *
     * Public methods
     *
     */
    // Response status
    public boolean getStatus(){
        return status;
    }

    // Server user verification status
    public boolean isEmailVerified() {
        return emailVerified;
    }

    // Server device status
    public boolean isDeviceAdded() {
        return deviceAdded;
    }

    // Response message
    public String getMessage() {
        return message;
    }

    // Flag to check if user exists
    public boolean doesUserExist() {
        return userExists;
    }

    // Response id
    public int getId() {
        return id;
    }

    // User's apps status
    public boolean[] getUserApps() {
        return userApps;
    }
}
