// Stand-in for the Realtek SDK (not served by any registry): only the members this project calls.
package com.realsil.sdk.bbpro.equalizer;

import com.realsil.sdk.bbpro.internal.ModelClientCallback;

/** The headset's EQ reports; a status of 0 is success. */
public abstract class EqModelCallback extends ModelClientCallback {
    public void onClearAudioEqResponse(byte status) {}

    public void onSetAudioEqIndexResponse(byte status, int bank) {}

    public void onAudioEqIndexReport(byte status, int index, int count) {}

    public void onAudioEqEntryIndexReport(byte status, EqEntryIndex bean) {}

    public void onAudioEqBasicInfoReport(byte status, int eqMode, EqInfo eqInfo) {}

    public void onAudioEqStateReport(byte status, byte eqState) {}

    public void onAudioEqEntryNumberReport(byte status, int index, int number) {}

    public void onAudioEqIndexParamsReport(byte status, EqIndex bean) {}

    public void onSetAudioEqIndexParamsResponse(byte status, int index, int subIndex, int state) {}
}
