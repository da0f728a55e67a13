// Stand-in for the Realtek SDK (not served by any registry): only the members this project calls.
package com.realsil.sdk.bbpro.equalizer;

/** Asks for the EQ stored at an index (sent as one byte). The headset has one EQ type and mode. */
public class GetEqIndexParameterReq {
    final byte index;

    GetEqIndexParameterReq(byte index) {
        this.index = index;
    }

    public static class Builder {
        private final byte index;

        public Builder(int eqType, int eqMode, byte index) {
            this.index = index;
        }

        public GetEqIndexParameterReq build() {
            return new GetEqIndexParameterReq(index);
        }
    }
}
