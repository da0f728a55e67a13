// Stand-in for the Airoha SDK (not served by any registry): EQ requests to the connected headset,
// answered on the main looper.
package com.airoha.sdk.api.control;

import android.os.Handler;
import android.os.Looper;

import com.airoha.sdk.AirohaSDK;
import com.airoha.sdk.api.message.AirohaBaseMsg;
import com.airoha.sdk.api.message.AirohaEQPayload;
import com.airoha.sdk.api.utils.AirohaStatusCode;
import com.airoha.sdk.headset.Headset;

public class AirohaEQControl {
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /** Reads every preset; onRead gets a LinkedList of AirohaEQSettings. */
    public void getAllEQSettings(AirohaDeviceListener listener) {
        Headset headset = AirohaSDK.getInst().getHeadset();
        mHandler.postDelayed(() -> {
            if (headset == null)
                listener.onRead(AirohaStatusCode.STATUS_FAIL, null);
            else
                listener.onRead(AirohaStatusCode.STATUS_SUCCESS, new AirohaBaseMsg(headset.readEq()));
        }, 10);
    }

    /** Stores the payload under the category; run makes that preset the running one. onChanged answers. */
    public void setEQSetting(int categoryId, AirohaEQPayload payload, boolean run, AirohaDeviceListener listener) {
        Headset headset = AirohaSDK.getInst().getHeadset();
        mHandler.postDelayed(() -> listener.onChanged(headset != null && headset.writeEq(categoryId, payload, run)
                ? AirohaStatusCode.STATUS_SUCCESS : AirohaStatusCode.STATUS_FAIL, null), 10);
    }
}
