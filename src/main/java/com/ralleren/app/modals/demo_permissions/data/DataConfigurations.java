/*
 * Describes which data options the server allows, one option at a time. Each enum lists the
 * possible values of an option, and each constant gives that option's default. Gson fills one
 * boolean array per option from the JSON key of the same name. The getters return these arrays as
 * they are, without checking length or null, so a missing key yields null.
 */
package com.ralleren.app.modals.demo_permissions.data;

import com.google.gson.annotations.SerializedName;

/*
* -----------------------------------------------------------------
* |                       DataConfigurations                       |
* |----------------------------------------------------------------|
* |   sample_rates   |   channels   |   data_modes   |   ecc_levels   |   frequency_ranges |
* ------------------------------------------------------------------
* */
public class DataConfigurations {
    /**
     *
     * Public modals/enums
     *
     */
    public enum DataMode {
        /**
         * These enums share names with those in SymbolConfigurations but are separate types, so a
         * value from one cannot be assigned to the other.
         */
        A, B, C, D, E
    }
    public enum ECCLevel {
        OFF, MIN, MID, MAX
    }
    public enum Channel {
        NONE, ONE, TWO, THREE
    }
    public enum FrequnecyRange {
        HIGH, VERY_HIGH
    }
    public enum SampleRate {
        HZ_44100, HZ_48000
    }

    /**
     *
     * Public defaults
     *
     */
    public static final SampleRate DEFAULT_SAMPLE_RATE = DataConfigurations.SampleRate.HZ_44100;
    public static final FrequnecyRange DEFAULT_DATA_FREQUENCY_RANGE = FrequnecyRange.VERY_HIGH;
    public static final ECCLevel DEFAULT_ECC_LEVEL = ECCLevel.MID;
    public static final DataMode DEFAULT_DATA_MODE = DataConfigurations.DataMode.B;
    /**
     * Channel defaults to NONE, the first of the four Channel values.
     */
    public static final Channel DEFAULT_CHANNEL = DataConfigurations.Channel.NONE;

    /**
     *
     * Private members
     *
     */
    @SerializedName("sample_rates")
    private boolean[] sampleRates;

    @SerializedName("data_modes")
    private boolean[] dataModes;

    @SerializedName("ecc_levels")
    private boolean[] eccLevels;

    @SerializedName("frequency_ranges")
    private boolean[] frequencyRanges;

    @SerializedName("channels")
    private boolean[] channels;

    /**
     *
     * Getters
     *
     */
    public boolean[] getSampleRates() {
        return sampleRates;
    }

    public boolean[] getDataModes() {
        return dataModes;
    }

    public boolean[] getEccLevels() {
        return eccLevels;
    }

    public boolean[] getFrequencyRanges() {
        return frequencyRanges;
    }

    public boolean[] getChannels() {
        return channels;
    }
}
