// Stand-in for the Realtek SDK (not served by any registry): only the members this project calls.
package com.realsil.sdk.bbpro.equalizer;

/** The EQ parameters as they were when parsed, sent beside the worked-out data. */
public class EqParameterInfo {
    public final AudioEq audioEq;

    private EqParameterInfo(AudioEq audioEq) {
        this.audioEq = audioEq;
    }

    public static EqParameterInfo parse(AudioEq audioEq) {
        return new EqParameterInfo(audioEq.copy());
    }
}
