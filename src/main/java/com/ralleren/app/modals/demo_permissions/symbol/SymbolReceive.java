/*
 * Receive-side symbol settings: an is_receive flag and the allowed options from
 * symbol_receive_conf. The data side uses the same is_receive key, but each is parsed inside its
 * own parent object.
 */
package com.ralleren.app.modals.demo_permissions.symbol;

import com.google.gson.annotations.SerializedName;

public class SymbolReceive {
    /**
     *
     * Private members
     *
     */
    @SerializedName("is_receive")
    private boolean receiveEnabled;

    @SerializedName("symbol_receive_conf")
    private SymbolConfigurations symbolConfigurations;

    /**
     *
     * Public methods
     *
     */
    public boolean isSymbolReceive() {
        return receiveEnabled;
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
