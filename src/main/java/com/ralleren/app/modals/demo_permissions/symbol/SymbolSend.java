/*
 * Send-side symbol settings: an is_send flag and the allowed options from symbol_send_conf. A
 * reply without these keys leaves sendEnabled false and symbolConfigurations null.
 */
package com.ralleren.app.modals.demo_permissions.symbol;

import com.google.gson.annotations.SerializedName;

public class SymbolSend {
    /**
     *
     * Private members
     *
     */
    @SerializedName("is_send")
    private boolean sendEnabled;

    @SerializedName("symbol_send_conf")
    private SymbolConfigurations symbolConfigurations;

    /**
     *
     * Public methods
     *
     */
    public boolean isSymbolSend() {
        return sendEnabled;
    }

    /**
     *
     * Getters
     *
     */
    public SymbolConfigurations getSymbolConfigurations() {
        return symbolConfigurations;
    }
}
