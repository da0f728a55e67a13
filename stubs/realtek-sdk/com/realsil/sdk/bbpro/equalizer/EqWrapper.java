// Stand-in for the Realtek SDK (not served by any registry): only the members this project calls.
package com.realsil.sdk.bbpro.equalizer;

/** An EQ worked out for one of the headset's sample rates (an index into Headset.SAMPLE_RATES). */
public class EqWrapper {
    public final byte sampleRate;
    public final byte[] eqData;

    EqWrapper(byte sampleRate, byte[] eqData) {
        this.sampleRate = sampleRate;
        this.eqData = eqData;
    }
}
