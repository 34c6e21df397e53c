/*
 * Holds the user_demo_conf object from a server reply as two branches, data and symbol, which Gson
 * fills separately from their matching JSON keys. A branch whose key is missing stays null, so
 * callers must check both getters before reading further.
 */
package com.ralleren.app.modals.demo_permissions;

import com.google.gson.annotations.SerializedName;
import com.ralleren.app.modals.demo_permissions.data.Data;
import com.ralleren.app.modals.demo_permissions.symbol.Symbol;

/*
* -----------------------------------------
* |           UserDemoConfigurations
* |---------------------------------------|
* |                |                      |
* |                |                      |
* |   Symbol  <-   |    ->   Data         |
* -----------------------------------------
*/
public class UserDemoConfigurations {
    /**
     *
     * Private members
     *
     */
    @SerializedName("data")
    private Data data;

    @SerializedName("symbol")
    private Symbol symbol;

    /**
     *
     * Getters
     *
     */
    public Data getData() {
        return data;
    }

    public Symbol getSymbol() {
        return symbol;
    }
}
