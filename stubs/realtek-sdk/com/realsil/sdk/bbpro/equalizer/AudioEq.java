// Stand-in for the Realtek SDK (not served by any registry): only the members this project calls.
package com.realsil.sdk.bbpro.equalizer;

/**
 * A parametric EQ: stateNum bands, each with a gain (dB), a centre frequency (Hz) and a Q, and a
 * global gain (dB). The getters hand out the arrays themselves, not copies.
 */
public class AudioEq {
    private double[] gains;
    private double[] freq;
    private double[] q;
    private int stateNum;
    private double globalGain;

    public AudioEq(double[] gains, double[] freq, double[] q, int stateNum, double globalGain) {
        this.gains = gains;
        this.freq = freq;
        this.q = q;
        this.stateNum = stateNum;
        this.globalGain = globalGain;
    }

    public AudioEq copy() {
        return new AudioEq(gains.clone(), freq.clone(), q.clone(), stateNum, globalGain);
    }

    public double[] getGains() {
        return gains;
    }

    public void setGains(double[] gains) {
        this.gains = gains;
    }

    public double[] getFreq() {
        return freq;
    }

    public void setFreq(double[] freq) {
        this.freq = freq;
    }

    public double[] getQ() {
        return q;
    }

    public void setQ(double[] q) {
        this.q = q;
    }

    public int getStateNum() {
        return stateNum;
    }

    public void setStateNum(int stateNum) {
        this.stateNum = stateNum;
    }

    public double getGlobalGain() {
        return globalGain;
    }

    public void setGlobalGain(double globalGain) {
        this.globalGain = globalGain;
    }
}
