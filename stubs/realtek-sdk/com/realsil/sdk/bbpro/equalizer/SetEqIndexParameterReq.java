// Stand-in for the Realtek SDK (not served by any registry): only the members this project calls.
package com.realsil.sdk.bbpro.equalizer;

/** Stores an EQ at an index, as the data worked out for one sample rate and its parameters. */
public class SetEqIndexParameterReq {
    final int index;
    final byte sampleRate;
    final int mode;
    final byte[] eqData;
    final EqParameterInfo parameterInfo;

    SetEqIndexParameterReq(Builder builder) {
        index = builder.index;
        sampleRate = builder.sampleRate;
        mode = builder.mode;
        eqData = builder.eqData;
        parameterInfo = builder.parameterInfo;
    }

    public static class Builder {
        private final int index;
        private final byte sampleRate;
        private int mode;
        private byte[] eqData;
        private EqParameterInfo parameterInfo;

        /** The headset has one EQ type. */
        public Builder(int eqType, int index, byte sampleRate) {
            this.index = index;
            this.sampleRate = sampleRate;
        }

        public Builder mode(int mode) {
            this.mode = mode;
            return this;
        }

        public Builder eqData(byte[] eqData) {
            this.eqData = eqData;
            return this;
        }

        public Builder parameterInfo(EqParameterInfo parameterInfo) {
            this.parameterInfo = parameterInfo;
            return this;
        }

        public SetEqIndexParameterReq build() {
            return new SetEqIndexParameterReq(this);
        }
    }
}
