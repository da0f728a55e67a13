// Stand-in for the Realtek SDK (not served by any registry): only the members this project calls.
package com.realsil.sdk.dfu.utils;

import com.realsil.sdk.dfu.model.DfuProgressInfo;
import com.realsil.sdk.dfu.model.OtaDeviceInfo;
import com.realsil.sdk.dfu.model.Throughput;

public abstract class DfuAdapter {
    /** Adapter states, process states, progress and errors of the DFU link, on the main looper. */
    public abstract static class DfuHelperCallback {
        public void onStateChanged(int state) {}

        public void onTargetInfoChanged(OtaDeviceInfo otaDeviceInfo) {}

        public void onProgressChanged(DfuProgressInfo progressInfo) {}

        public void onError(int errorType, int errorCode) {}

        public void onProcessStateChanged(int status, Throughput throughput) {}
    }
}
