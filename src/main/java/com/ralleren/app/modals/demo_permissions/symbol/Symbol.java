/*
 * Groups the symbol branch in the same shape as the data branch: an is_symbol flag plus separate
 * send and receive settings. Gson leaves the flag false and each missing sub-object null.
 */
package com.ralleren.app.modals.demo_permissions.symbol;

import com.google.gson.annotations.SerializedName;

public class Symbol {
    /**
     *
     * Private members
     *
     */
    @SerializedName("is_symbol")
    private boolean symbolEnabled;

    @SerializedName("symbol_send")
    private SymbolSend symbolSend;

    @SerializedName("symbol_receive")
    private SymbolReceive symbolReceive;

    /**
     *
     * Getters
     *
     */
    public boolean isSymbol() {
        return symbolEnabled;
    }

    public SymbolSend getSymbolSend() {
        return symbolSend;
    }

    public SymbolReceive getSymbolReceive() {
        return symbolReceive;
    }
}
