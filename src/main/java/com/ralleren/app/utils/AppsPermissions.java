/*
 * Stores and reads per-user feature permissions in the private "USER_PREFS" SharedPreferences file
 * through one shared instance. App flags live under keys built from Apps ordinals, next to a
 * permission version number. setPrefUserDemoConfiguration walks the data and symbol
 * configurations, each split into send and receive, and writes one boolean key per enum value. The
 * is...Permitted readers rebuild the same keys and return false for any key never written. The
 * findTheMinimal... methods scan a configuration enum in declaration order and map the first
 * allowed entry to the SDK enum at the same position.
 */
package com.ralleren.app.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.ralleren.app.modals.demo_permissions.UserDemoConfigurations;
import com.ralleren.app.modals.demo_permissions.data.Data;
import com.ralleren.app.modals.demo_permissions.data.DataConfigurations;
import com.ralleren.app.modals.demo_permissions.data.DataReceive;
import com.ralleren.app.modals.demo_permissions.data.DataSend;
import com.ralleren.app.modals.demo_permissions.symbol.Symbol;
import com.ralleren.app.modals.demo_permissions.symbol.SymbolConfigurations;
import com.ralleren.app.modals.demo_permissions.symbol.SymbolReceive;
import com.ralleren.app.modals.demo_permissions.symbol.SymbolSend;
import com.ralleren.sdk.RallerenSDK;

public class AppsPermissions {

    public static final String SHARED_NAME = "USER_PREFS";

    /**
     * Created once by getInstance and kept for the life of the process.
     */
    private static AppsPermissions instance;

    private static int mode = Context.MODE_PRIVATE;

    /**
     * Opened once in the constructor; public, so other classes can read or edit it directly, and
     * they must use the key formats built here.
     */
    public SharedPreferences mSharedPrefs;

    /**
     * Ordinals are stored in keys ("app_0" to "app_6"), so inserting or reordering entries moves
     * every later app onto another stored flag; DEMO is ordinal 4.
     */
    public enum Apps {
        SONIC_CUE,
        FA,
        EMOJI_CHAT,
        IPS,
        DEMO,
        TICKETING,
        IOT
    }

    /**
     * The lower-cased names ("send", "receive") become part of every direction-specific key.
     */
    public enum CommunicationDirection {
        SEND,
        RECEIVE
    }

    /**
     * The lower-cased names form the keys "is_data" and "is_symbol".
     */
    public enum CommunicationType{
        DATA,
        SYMBOL
    }

    /**
     * Private, so instances come only from getInstance; only the SharedPreferences handle is kept,
     * not the context.
     */
    private AppsPermissions(Context context) {
        mSharedPrefs = context.getSharedPreferences(SHARED_NAME, mode);
    }

    /**
     * Writes the overall data flag, then the send and receive settings; each part commits on its
     * own, so an exception partway leaves the earlier keys saved.
     */
    private void saveDataPermissions(Data data){
        SharedPreferences.Editor editor = mSharedPrefs.edit();

        editor.putBoolean("is_" + CommunicationType.DATA.name().toLowerCase(), data.isData());
        editor.commit();


        saveDataSendPermissions(data.getDataSend());
        saveDataReceivePermissions(data.getDataReceive());
    }

    /**
     * The first call creates the instance from its context; every later call returns that
     * instance, whatever context is passed.
     */
    public static AppsPermissions getInstance(Context context) {
        if (instance == null) {
            instance = new AppsPermissions(context);
        }
        return instance;
    }

    /**
     * Returns the first permitted channel in declaration order. Index i of
     * DataConfigurations.Channel is mapped to index i of RallerenSDK.Channel, so both enums must
     * list matching entries in the same order. Returns NONE when nothing is permitted.
     */
    public RallerenSDK.Channel
    findTheMinimalDataChannelPermitted(CommunicationDirection communicationDirection) {

        for (int i = 0; i < DataConfigurations.Channel.values().length; i++) {
            if (isChannelPermitted(communicationDirection, DataConfigurations.Channel.values()[i]))
                return RallerenSDK.Channel.values()[i];
        }
        return RallerenSDK.Channel.NONE;
    }

    /**
     * Maps by position to RallerenSDK.ECCLevel, like the channel search; MID is returned when no
     * level is allowed, so a MID result alone does not show that MID was permitted.
     */
    public RallerenSDK.ECCLevel
    findTheMinimalDataEccLevelPermitted(CommunicationDirection communicationDirection) {

        for (int i = 0; i < DataConfigurations.ECCLevel.values().length; i++) {
            if (isECCLevelPermitted(communicationDirection, DataConfigurations.ECCLevel.values()[i]))
                return RallerenSDK.ECCLevel.values()[i];
        }
        return RallerenSDK.ECCLevel.MID;
    }

    /**
     * Position-mapped search over data modes, falling back to RallerenSDK.DEFAULT_DATA_MODE.
     * Example: if only the second DataMode is stored true for the direction, the second
     * RallerenSDK.DataMode is returned.
     */
    public RallerenSDK.DataMode
    findTheMinimalDataModePermitted(CommunicationDirection communicationDirection) {

        for (int i = 0; i < DataConfigurations.DataMode.values().length; i++) {
            if (isDataModePermitted(communicationDirection, DataConfigurations.DataMode.values()[i]))
                return RallerenSDK.DataMode.values()[i];
        }
        return RallerenSDK.DEFAULT_DATA_MODE;
    }

    /**
     * The same search for symbol modes over "symbol_<direction>_symbol_mode_<NAME>" keys, falling
     * back to RallerenSDK.DEFAULT_SYMBOL_MODE.
     */
    public RallerenSDK.SymbolMode
    findTheMinimalSymbolModePermitted(CommunicationDirection symbolCommunicationDirection) {

        for (int i = 0; i < SymbolConfigurations.SymbolMode.values().length; i++) {
            if (isSymbolModePermitted(symbolCommunicationDirection, SymbolConfigurations.SymbolMode.values()[i]))
                return RallerenSDK.SymbolMode.values()[i];
        }
        return RallerenSDK.DEFAULT_SYMBOL_MODE;
    }


    /**
     * Returns a new array indexed by Apps ordinal, read from keys app_0 to app_6; apps never
     * stored read as false.
     */
    public boolean[] getPrefAppsPermission() {
        boolean[] appsArr = new boolean[Apps.values().length];

        for (int i = 0; i < Apps.values().length; i++) {
            appsArr[i] = mSharedPrefs.getBoolean("app_" + Apps.values()[i].ordinal(), false);
        }

        return appsArr;
    }

    /**
     * Returns 0 when nothing is stored, the same value setFirstAppsPermissionVersion writes, so
     * any pushed version of 1 or more counts as newer.
     */
    public int getPrefAppsPermissionVersion() {
        return mSharedPrefs.getInt("app_permission_version", 0);
    }

    /**
     * Reads the same app_<ordinal> key that setPrefAppsPermission writes from array index ordinal.
     */
    public boolean isAppPermitted(Apps app) {
        return mSharedPrefs.getBoolean("app_" + app.ordinal(), false
        );
    }

    /**
     * The key is "data_" plus the lower-cased direction, "_channel_" and the channel's enum name
     * in its original case; only the save methods for that direction write it.
     */
    public boolean isChannelPermitted(CommunicationDirection communicationDirection,
                                      DataConfigurations.Channel channel
    ) {
        return mSharedPrefs.getBoolean("data_" + communicationDirection.name().toLowerCase() + "_channel_" + channel.name(), false

        );
    }

    /**
     * Key form "data_<direction>_frequency_range_<NAME>"; the direction is lower-cased and the
     * enum name is not.
     */
    public boolean isDataFrequencyRangePermitted(CommunicationDirection communicationDirection,
                                                 DataConfigurations.FrequnecyRange frequnecyRange
    ) {
        return mSharedPrefs.getBoolean("data_" + communicationDirection.name().toLowerCase() + "_frequency_range_" + frequnecyRange.name(), false

        );
    }

    /**
     * Reads "data_<direction>_data_mode_<NAME>", the key that findTheMinimalDataModePermitted
     * scans.
     */
    public boolean isDataModePermitted(CommunicationDirection communicationDirection,
                                       DataConfigurations.DataMode dataMode
    ) {
        return mSharedPrefs.getBoolean("data_" + communicationDirection.name().toLowerCase() + "_data_mode_" + dataMode.name(), false

        );
    }

    /**
     * Reads "is_data", written by saveDataPermissions from the server's demo configuration.
     */
    public boolean isDataPermitted() {
        return mSharedPrefs.getBoolean("is_" + CommunicationType.DATA.name().toLowerCase(), false);
    }

    /**
     * Reads "data_is_receive"; this flag is stored separately from the per-value receive keys and
     * does not gate them.
     */
    public boolean isDataReceivePermitted() {
        return mSharedPrefs.getBoolean("data_is_" + CommunicationDirection.RECEIVE.name().toLowerCase(), false);
    }

    /**
     * Reads "data_<direction>_sample_rate_<NAME>"; false until a demo configuration has been
     * saved.
     */
    public boolean isDataSampleRatePermitted(CommunicationDirection communicationDirection,
                                             DataConfigurations.SampleRate sampleRate
    ) {
        return mSharedPrefs.getBoolean("data_" + communicationDirection.name().toLowerCase() + "_sample_rate_" + sampleRate.name(), false

        );
    }

    /**
     * Reads "data_is_send", set by saveDataSendPermissions.
     */
    public boolean isDataSendPermitted() {
        return mSharedPrefs.getBoolean("data_is_" + CommunicationDirection.SEND.name().toLowerCase(), false);
    }

    public boolean isECCLevelPermitted(CommunicationDirection communicationDirection,
                                       DataConfigurations.ECCLevel eccLevel
    ) {
        return mSharedPrefs.getBoolean("data_" + communicationDirection.name().toLowerCase() + "_ecc_level_" + eccLevel.name(), false

        );
    }

    /**
     * Read-and-clear: returns true only when the key is absent, then commits false, so every later
     * call returns false and a call made just to check uses up the first-run state.
     */
    public boolean isPrefFirstRun() {
        boolean isFirstRun = mSharedPrefs.getBoolean("is_first_run", true);
        SharedPreferences.Editor pref = mSharedPrefs.edit();
        pref.putBoolean("is_first_run", false);
        pref.commit();
        return isFirstRun;
    }

    /**
     * Same layout as the data keys but with the "symbol_" prefix, so data and symbol settings
     * never share a key.
     */
    public boolean isSymbolFrequencyRangePermitted(CommunicationDirection communicationDirection,
                                                 SymbolConfigurations.FrequnecyRange frequnecyRange
    ) {
        return mSharedPrefs.getBoolean("symbol_" + communicationDirection.name().toLowerCase() + "_frequency_range_" + frequnecyRange.name(), false

        );
    }

    /**
     * Reads keys written by the symbol save methods and scanned by
     * findTheMinimalSymbolModePermitted.
     */
    public boolean isSymbolModePermitted(CommunicationDirection communicationDirection,
                                       SymbolConfigurations.SymbolMode symbolMode
    ) {
        return mSharedPrefs.getBoolean("symbol_" + communicationDirection.name().toLowerCase() + "_symbol_mode_" + symbolMode.name(), false

        );
    }

    /**
     * Reads "is_symbol", written by saveSymbolPermissions.
     */
    public boolean isSymbolPermitted() {
        return mSharedPrefs.getBoolean("is_"+CommunicationType.SYMBOL.name().toLowerCase(), false);
    }

    public boolean isSymbolReceivePermitted() {
        return mSharedPrefs.getBoolean("symbol_is_" + CommunicationDirection.RECEIVE.name().toLowerCase(), false);
    }

    public boolean isSymbolSampleRatePermitted(CommunicationDirection communicationDirection,
                                             SymbolConfigurations.SampleRate sampleRate
    ) {
        return mSharedPrefs.getBoolean("symbol_" + communicationDirection.name().toLowerCase() + "_sample_rate_" + sampleRate.name(), false

        );
    }

    public boolean isSymbolSendPermitted() {
        return mSharedPrefs.getBoolean("symbol_is_" + CommunicationDirection.SEND.name().toLowerCase(), false);
    }

    /**
     * With seven Apps entries the loop covers i = 0, 1, 2 and sets SONIC_CUE, FA and EMOJI_CHAT
     * true; keys app_3 to app_6 are left as they are, not cleared.
     */
    public void setDefaultAppsPermission() {
        SharedPreferences.Editor editor = mSharedPrefs.edit();

        for (int i = 0; i < Apps.values().length - 4; i++) {
            editor.putBoolean("app_" + i, true);
            editor.commit();
        }
    }

    /**
     * Stores version 0, so the next pushed version above 0 triggers a fetch.
     */
    public void setFirstAppsPermissionVersion() {
        SharedPreferences.Editor editor = mSharedPrefs.edit();
        editor.putInt("app_permission_version", 0);
        editor.commit();
    }

    /**
     * Writes one key per array index; a shorter array leaves higher keys unchanged, and entries
     * past index 6 go to keys that neither getPrefAppsPermission nor isAppPermitted reads.
     */
    public void setPrefAppsPermission(boolean[] appsPermission) {
        SharedPreferences.Editor editor = mSharedPrefs.edit();

        for (int i = 0; i < appsPermission.length; i++) {
            editor.putBoolean("app_" + i, appsPermission[i]);
            editor.commit();
        }
    }

    /**
     * The messaging service calls this right after starting a fetch, so the stored value changes
     * before the server replies.
     */
    public void setPrefAppsPermissionVersion(int version) {
        SharedPreferences.Editor editor = mSharedPrefs.edit();
        editor.putInt("app_permission_version", version);
        editor.commit();
    }

    /**
     * Writes data settings, then symbol settings; both sub-objects must be non-null, because their
     * getters are used without checks.
     */
    public void setPrefUserDemoConfiguration(UserDemoConfigurations userDemoConfigurations) {

        saveDataPermissions(userDemoConfigurations.getData());
        saveSymbolPermissions(userDemoConfigurations.getSymbol());
    }

    /**
     * Mirrors saveDataPermissions: "is_symbol" first, then the symbol send and receive keys.
     */
    private void saveSymbolPermissions(Symbol symbol){
        SharedPreferences.Editor editor = mSharedPrefs.edit();

        editor.putBoolean("is_" + CommunicationType.SYMBOL.name().toLowerCase(), symbol.isSymbol());
        editor.commit();


        saveSymbolSendPermissions(symbol.getSymbolSend());
        saveSymbolReceivePermissions(symbol.getSymbolReceive());
    }

    /**
     * Each boolean array is read by enum position, so it must be at least as long as its enum;
     * extra trailing values are ignored. Example: with three SampleRate entries,
     * getSampleRates()[0] to [2] become the three "data_send_sample_rate_<NAME>" keys.
     */
    private void saveDataSendPermissions(DataSend dataSend){
        SharedPreferences.Editor editor = mSharedPrefs.edit();

        // The send flag is applied asynchronously; each configuration value below is committed
        // synchronously right after it is put.
        editor.putBoolean("data_is_" + CommunicationDirection.SEND.name().toLowerCase(), dataSend.isDataSend());
        editor.apply();


        for (int i = 0; i < DataConfigurations.SampleRate.values().length; i++) {
            editor.putBoolean("data_" + CommunicationDirection.SEND.name().toLowerCase() + "_sample_rate_" + DataConfigurations.SampleRate.values()[i].name(),
                    dataSend.getDataConfigurations().getSampleRates()[i]);
            editor.commit();
        }

        for (int i = 0; i < DataConfigurations.FrequnecyRange.values().length; i++) {
            editor.putBoolean("data_" + CommunicationDirection.SEND.name().toLowerCase() + "_frequency_range_" + DataConfigurations.FrequnecyRange.values()[i].name(),
                    dataSend.getDataConfigurations().getFrequencyRanges()[i]);
            editor.commit();
        }

        for (int i = 0; i < DataConfigurations.DataMode.values().length; i++) {
            editor.putBoolean("data_" + CommunicationDirection.SEND.name().toLowerCase() + "_data_mode_" + DataConfigurations.DataMode.values()[i].name(),
                    dataSend.getDataConfigurations().getDataModes()[i]);
            editor.commit();
        }

        // findTheMinimalDataChannelPermitted scans these channel keys for the SEND direction.
        for (int i = 0; i < DataConfigurations.Channel.values().length; i++) {
            editor.putBoolean("data_" + CommunicationDirection.SEND.name().toLowerCase() + "_channel_" + DataConfigurations.Channel.values()[i].name(),
                    dataSend.getDataConfigurations().getChannels()[i]);
            editor.commit();
        }

        for (int i = 0; i < DataConfigurations.ECCLevel.values().length; i++) {
            editor.putBoolean("data_" + CommunicationDirection.SEND.name().toLowerCase() + "_ecc_level_" + DataConfigurations.ECCLevel.values()[i].name(),
                    dataSend.getDataConfigurations().getEccLevels()[i]);
            editor.commit();
        }
    }

    /**
     * Writes sample rates, frequency ranges and symbol modes with the same array-length rule as
     * the data methods; symbols have no channel or ECC keys.
     */
    private void saveSymbolSendPermissions(SymbolSend symbolSend){
        SharedPreferences.Editor editor = mSharedPrefs.edit();

        editor.putBoolean("symbol_is_" + CommunicationDirection.SEND.name().toLowerCase(), symbolSend.isSymbolSend());
        editor.apply();


        for (int i = 0; i < SymbolConfigurations.SampleRate.values().length; i++) {
            editor.putBoolean("symbol_" + CommunicationDirection.SEND.name().toLowerCase() + "_sample_rate_" + SymbolConfigurations.SampleRate.values()[i].name(),
                    symbolSend.getSymbolConfigurations().getSampleRates()[i]);
            editor.commit();
        }

        for (int i = 0; i < SymbolConfigurations.FrequnecyRange.values().length; i++) {
            editor.putBoolean("symbol_" + CommunicationDirection.SEND.name().toLowerCase() + "_frequency_range_" + SymbolConfigurations.FrequnecyRange.values()[i].name(),
                    symbolSend.getSymbolConfigurations().getFrequencyRanges()[i]);
            editor.commit();
        }

        for (int i = 0; i < SymbolConfigurations.SymbolMode.values().length; i++) {
            editor.putBoolean("symbol_" + CommunicationDirection.SEND.name().toLowerCase() + "_symbol_mode_" + SymbolConfigurations.SymbolMode.values()[i].name(),
                    symbolSend.getSymbolConfigurations().getSymbolModes()[i]);
            editor.commit();
        }
    }

    /**
     * Same layout as saveDataSendPermissions but under "receive" keys, so send and receive
     * settings never overwrite each other.
     */
    private void saveDataReceivePermissions(DataReceive dataReceive){
        SharedPreferences.Editor editor = mSharedPrefs.edit();

        editor.putBoolean("data_is_" + CommunicationDirection.RECEIVE.name().toLowerCase(), dataReceive.isDataReceive());
        editor.apply();


        for (int i = 0; i < DataConfigurations.SampleRate.values().length; i++) {
            editor.putBoolean("data_" + CommunicationDirection.RECEIVE.name().toLowerCase() + "_sample_rate_" + DataConfigurations.SampleRate.values()[i].name(),
                    dataReceive.getDataConfigurations().getSampleRates()[i]);
            editor.commit();
        }

        for (int i = 0; i < DataConfigurations.FrequnecyRange.values().length; i++) {
            editor.putBoolean("data_" + CommunicationDirection.RECEIVE.name().toLowerCase() + "_frequency_range_" + DataConfigurations.FrequnecyRange.values()[i].name(),
                    dataReceive.getDataConfigurations().getFrequencyRanges()[i]);
            editor.commit();
        }

        for (int i = 0; i < DataConfigurations.DataMode.values().length; i++) {
            editor.putBoolean("data_" + CommunicationDirection.RECEIVE.name().toLowerCase() + "_data_mode_" + DataConfigurations.DataMode.values()[i].name(),
                    dataReceive.getDataConfigurations().getDataModes()[i]);
            editor.commit();
        }

        for (int i = 0; i < DataConfigurations.Channel.values().length; i++) {
            editor.putBoolean("data_" + CommunicationDirection.RECEIVE.name().toLowerCase() + "_channel_" + DataConfigurations.Channel.values()[i].name(),
                    dataReceive.getDataConfigurations().getChannels()[i]);
            editor.commit();
        }

        // findTheMinimalDataEccLevelPermitted scans these ECC keys for the RECEIVE direction.
        for (int i = 0; i < DataConfigurations.ECCLevel.values().length; i++) {
            editor.putBoolean("data_" + CommunicationDirection.RECEIVE.name().toLowerCase() + "_ecc_level_" + DataConfigurations.ECCLevel.values()[i].name(),
                    dataReceive.getDataConfigurations().getEccLevels()[i]);
            editor.commit();
        }
    }

    /**
     * Receive-side counterpart of saveSymbolSendPermissions, writing "symbol_is_receive" and the
     * "symbol_receive_" keys.
     */
    private void saveSymbolReceivePermissions(SymbolReceive symbolReceive){
        SharedPreferences.Editor editor = mSharedPrefs.edit();

        editor.putBoolean("symbol_is_" + CommunicationDirection.RECEIVE.name().toLowerCase(), symbolReceive.isSymbolReceive());
        editor.apply();


        for (int i = 0; i < SymbolConfigurations.SampleRate.values().length; i++) {
            editor.putBoolean("symbol_" + CommunicationDirection.RECEIVE.name().toLowerCase() + "_sample_rate_" + SymbolConfigurations.SampleRate.values()[i].name(),
                    symbolReceive.getSymbolConfigurations().getSampleRates()[i]);
            editor.commit();
        }

        for (int i = 0; i < SymbolConfigurations.FrequnecyRange.values().length; i++) {
            editor.putBoolean("symbol_" + CommunicationDirection.RECEIVE.name().toLowerCase() + "_frequency_range_" + SymbolConfigurations.FrequnecyRange.values()[i].name(),
                    symbolReceive.getSymbolConfigurations().getFrequencyRanges()[i]);
            editor.commit();
        }

        // The order of getSymbolModes() must follow SymbolConfigurations.SymbolMode, because
        // findTheMinimalSymbolModePermitted maps each position on to RallerenSDK.SymbolMode.
        for (int i = 0; i < SymbolConfigurations.SymbolMode.values().length; i++) {
            editor.putBoolean("symbol_" + CommunicationDirection.RECEIVE.name().toLowerCase() + "_symbol_mode_" + SymbolConfigurations.SymbolMode.values()[i].name(),
                    symbolReceive.getSymbolConfigurations().getSymbolModes()[i]);
            editor.commit();
        }
    }
}
