// Stand-in for the Realtek SDK (not served by any registry): only the members this project calls.
package com.realsil.sdk.bbpro.equalizer;

/** The EQ bank (entry index) the headset has selected. */
public class EqEntryIndex {
    private final int index;

    EqEntryIndex(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }
}
