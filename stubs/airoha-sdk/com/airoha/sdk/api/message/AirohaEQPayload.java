// Stand-in for the Airoha SDK (not served by any registry): one EQ setting (IIR bands and gains).
package com.airoha.sdk.api.message;

import java.util.LinkedList;

public class AirohaEQPayload {
    private float mLeftGain;
    private float mRightGain;
    private LinkedList<EQIDParam> mIirParams = new LinkedList<>();

    // The headset keeps the bands as given: sample rates, band count and index change nothing.
    public void setAllSampleRates(int[] sampleRates) {}

    public void setBandCount(int bandCount) {}

    public void setIndex(int index) {}

    public float getLeftGain() {
        return mLeftGain;
    }

    public void setLeftGain(float gain) {
        mLeftGain = gain;
    }

    public float getRightGain() {
        return mRightGain;
    }

    public void setRightGain(float gain) {
        mRightGain = gain;
    }

    public LinkedList<EQIDParam> getIirParams() {
        return mIirParams;
    }

    public void setIirParams(LinkedList<EQIDParam> iirParams) {
        mIirParams = iirParams;
    }

    public static class EQIDParam {
        private float mFrequency;
        private float mGainValue;
        private float mQValue;

        public void setBandType(int bandType) {}

        public float getFrequency() {
            return mFrequency;
        }

        public void setFrequency(float frequency) {
            mFrequency = frequency;
        }

        public float getGainValue() {
            return mGainValue;
        }

        public void setGainValue(float gainValue) {
            mGainValue = gainValue;
        }

        public float getQValue() {
            return mQValue;
        }

        public void setQValue(float qValue) {
            mQValue = qValue;
        }
    }
}
