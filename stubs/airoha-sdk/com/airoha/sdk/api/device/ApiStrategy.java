// Stand-in for the Airoha SDK (not served by any registry): connection timing for a device.
// Only the connect timeout changes what the stand-in does; it neither scans nor retries.
package com.airoha.sdk.api.device;

public class ApiStrategy {
    private int mConnectTimeout;

    public void setNextScanWindow(int ms) {}

    public void setNextScanInterval(int ms) {}

    public void setConnectTimeout(int ms) {
        mConnectTimeout = ms;
    }

    public int getConnectTimeout() {
        return mConnectTimeout;
    }

    public void setMaxRetryOnFail(int count) {}

    public void setOfflineTimeout(int ms) {}
}
