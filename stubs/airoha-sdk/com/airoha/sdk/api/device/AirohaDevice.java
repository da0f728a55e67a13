// Stand-in for the Airoha SDK (not served by any registry): the device to connect to.
package com.airoha.sdk.api.device;

import com.airoha.sdk.api.utils.ConnectionProtocol;

public class AirohaDevice {
    private String mTargetAddr;
    private ApiStrategy mApiStrategy = new ApiStrategy();

    public String getTargetAddr() {
        return mTargetAddr;
    }

    public void setTargetAddr(String targetAddr) {
        mTargetAddr = targetAddr;
    }

    public ApiStrategy getApiStrategy() {
        return mApiStrategy;
    }

    public void setApiStrategy(ApiStrategy apiStrategy) {
        mApiStrategy = apiStrategy;
    }

    /** The headset links the same way over either protocol, so the stand-in keeps none. */
    public void setPreferredProtocol(ConnectionProtocol protocol) {
    }
}
