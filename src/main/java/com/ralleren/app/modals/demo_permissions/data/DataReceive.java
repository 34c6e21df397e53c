/*
 * Receive-side data settings: whether receiving is enabled and which options are allowed, read
 * from is_receive and data_receive_conf.
 */
package com.ralleren.app.modals.demo_permissions.data;

import com.google.gson.annotations.SerializedName;

public class DataReceive {
    @SerializedName("is_receive")
    private boolean receiveEnabled;

    @SerializedName("data_receive_conf")
    private DataConfigurations dataConfigurations;

    public boolean isDataReceive() {
        return receiveEnabled;
    }

    public DataConfigurations getDataConfigurations() {
        return dataConfigurations;
    }
}
