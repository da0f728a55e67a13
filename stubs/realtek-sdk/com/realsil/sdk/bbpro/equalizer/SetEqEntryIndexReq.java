// Stand-in for the Realtek SDK (not served by any registry): only the members this project calls.
package com.realsil.sdk.bbpro.equalizer;

/** Selects an EQ bank. The headset has one EQ type and mode. */
public class SetEqEntryIndexReq {
    final int index;

    SetEqEntryIndexReq(int index) {
        this.index = index;
    }

    public static class Builder {
        private final int index;

        public Builder(int eqType, int eqMode, int index) {
            this.index = index;
        }

        public SetEqEntryIndexReq build() {
            return new SetEqEntryIndexReq(index);
        }
    }
}
