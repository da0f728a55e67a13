/*
 * Same status bytes and the same two empty hooks as the realsil AtCallback, but it is a distinct
 * type from the one AtModelClient is parameterized on.
 */
package com.talnerex.rtk;

import com.realsil.sdk.audioconnect.at.AtDeviceInfo;
import com.realsil.sdk.bbpro.internal.ModelClientCallback;

/**
 * The callback to receive AT command response informations.
 */
public abstract class AtCallback extends ModelClientCallback {
    public static final byte STATUS_SUCCESS = 0x00;
    public static final byte STATUS_ERROR = 0x05;

    public void onDeviceInfoChanged(byte status, int indicator, AtDeviceInfo deviceInfo) {
    }

    public void onEqNicknameRead(int eqId, String nickname){}
}
