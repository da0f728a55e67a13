// Stand-in for the Realtek SDK (not served by any registry): only the members this project calls.
package com.realsil.sdk.bbpro.equalizer;

/** Asks which EQ bank the headset has selected. The headset has one EQ type and mode. */
public class GetEqEntryIndexReq {
    public static class Builder {
        public Builder(int eqType, int eqMode) {
        }

        public GetEqEntryIndexReq build() {
            return new GetEqEntryIndexReq();
        }
    }
}
