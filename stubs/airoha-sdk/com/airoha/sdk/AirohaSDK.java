// Stand-in for the Airoha SDK (not served by any registry): the entry point. init makes the
// connector; the EQ and FOTA controls act on the headset the connector is linked to.
package com.airoha.sdk;

import android.content.Context;

import com.airoha.sdk.api.control.AirohaEQControl;
import com.airoha.sdk.api.ota.AirohaFOTAControl;
import com.airoha.sdk.api.utils.DeviceType;
import com.airoha.sdk.headset.Headset;

public class AirohaSDK {
    private static final AirohaSDK sInst = new AirohaSDK();

    private final AirohaEQControl mEQControl = new AirohaEQControl();
    private final AirohaFOTAControl mFotaControl = new AirohaFOTAControl();
    private AirohaConnector mConnector;

    public static AirohaSDK getInst() {
        return sInst;
    }

    public void init(Context context) {
        if (mConnector == null)
            mConnector = new AirohaConnector(context);
    }

    public void destroy() {
        if (mConnector != null)
            mConnector.release();
        mConnector = null;
    }

    /** null before init and after destroy. */
    public AirohaConnector getAirohaDeviceConnector() {
        return mConnector;
    }

    public AirohaEQControl getAirohaEQControl() {
        return mEQControl;
    }

    public AirohaFOTAControl getAirohaFotaControl() {
        return mFotaControl;
    }

    public DeviceType getDeviceType() {
        Headset headset = getHeadset();
        return headset == null ? DeviceType.UNKNOWN : headset.type;
    }

    /** The linked headset, or null (stand-in only). */
    public Headset getHeadset() {
        return mConnector == null ? null : mConnector.getHeadset();
    }
}
