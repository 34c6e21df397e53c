/*
 * Groups the data branch: an on/off flag plus separate send and receive settings, each read from
 * its own JSON key. A missing is_data key reads as false, and missing sub-objects stay null.
 */
package com.ralleren.app.modals.demo_permissions.data;

import com.google.gson.annotations.SerializedName;

public class Data {
    /**
     *
     * Private members
     *
     */
    @SerializedName("is_data")
    private boolean dataEnabled;

    @SerializedName("data_send")
    private DataSend dataSend;

    @SerializedName("data_receive")
    private DataReceive dataReceive;

    /**
     *
     * Getters
     *
     */
    public boolean isData() {
        return dataEnabled;
    }

    public DataSend getDataSend() {
        return dataSend;
    }

    public DataReceive getDataReceive() {
        return dataReceive;
    }
}
