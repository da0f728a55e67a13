// Stand-in for the Airoha SDK (not served by any registry): connection timing for a device.
package com.airoha.sdk.api.device;

public class ApiStrategy {
    private int mNextScanWindow;
    private int mNextScanInterval;
    private int mConnectTimeout;
    private int mMaxRetryOnFail;
    private int mOfflineTimeout;

    public void setNextScanWindow(int ms) {
        mNextScanWindow = ms;
    }

    public void setNextScanInterval(int ms) {
        mNextScanInterval = ms;
    }

    public void setConnectTimeout(int ms) {
        mConnectTimeout = ms;
    }

    public int getConnectTimeout() {
        return mConnectTimeout;
    }

    public void setMaxRetryOnFail(int count) {
        mMaxRetryOnFail = count;
    }

    public void setOfflineTimeout(int ms) {
        mOfflineTimeout = ms;
    }
}
