/*
 * Describes which symbol options the server allows, in the same form as the data options but
 * without ECC levels or channels. Enums name the values, constants give the defaults, and Gson
 * fills one boolean array per option from its JSON key.
 */
package com.ralleren.app.modals.demo_permissions.symbol;

import com.google.gson.annotations.SerializedName;

/*
* --------------------------------------------------------------------
* |                   SymbolConfigurations                             |
* |----------------------------------|----------------|----------------|
* |   sample_rates   |   symbol_modes   |   frequency_ranges  |
* --------------------------------------------------------------------
* */
public class SymbolConfigurations {
    /**
     *
     * Public modals/enums
     *
     */
    public enum SymbolMode {
        /**
         * SymbolMode has six values, one more than the data modes, and defaults to D below.
         */
        A, B, C, D, E, F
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
    public static final SampleRate DEFAULT_SAMPLE_RATE = SymbolConfigurations.SampleRate.HZ_44100;
    public static final FrequnecyRange DEFAULT_SYMBOL_FREQUENCY_RANGE = FrequnecyRange.VERY_HIGH;
    public static final SymbolMode DEFAULT_SYMBOL_MODE = SymbolConfigurations.SymbolMode.D;

    /**
     *
     * Private members
     *
     */
    @SerializedName("sample_rates")
    private boolean[] sampleRates;

    /**
     * Kept exactly as Gson returns it, so a missing symbol_modes key leaves this null.
     */
    @SerializedName("symbol_modes")
    private boolean[] symbolModes;

    @SerializedName("frequency_ranges")
    private boolean[] frequencyRanges;

    /**
     *
     * Getters
     *
     */
    public boolean[] getSampleRates() {
        return sampleRates;
    }

    public boolean[] getSymbolModes() {
        return symbolModes;
    }

    public boolean[] getFrequencyRanges() {
        return frequencyRanges;
    }
}
