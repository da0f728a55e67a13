// Stand-in for the Realtek SDK (not served by any registry): only the members this project calls.
package com.realsil.sdk.bbpro.equalizer;

/** One EQ index as the headset reports it. */
public class EqIndex {
    public final int index;
    public final AudioEq audioEq;

    EqIndex(int index, AudioEq audioEq) {
        this.index = index;
        this.audioEq = audioEq;
    }
}
