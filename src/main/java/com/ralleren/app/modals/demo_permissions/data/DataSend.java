/*
 * Send-side data settings, laid out like the receive side: a flag from is_send and the allowed
 * options from data_send_conf. Without these keys the flag is false and the options are null.
 */
package com.ralleren.app.modals.demo_permissions.data;

import com.google.gson.annotations.SerializedName;

public class DataSend {
    /**
     *
     * Private members
     *
     */
    @SerializedName("is_send")
    private boolean sendEnabled;

    @SerializedName("data_send_conf")
    private DataConfigurations dataConfigurations;

    /**
     *
     * Public methods
     *
     */
    public boolean isDataSend() {
        return sendEnabled;
    }

    /**
     *
     * Getters
     *
     */
    public DataConfigurations getDataConfigurations() {
        return dataConfigurations;
    }
}
