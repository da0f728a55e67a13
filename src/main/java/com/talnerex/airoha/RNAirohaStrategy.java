/*
 * Sets the strategy connect uses: zero scan window and interval, connect timeout 1000, no retries,
 * zero offline timeout.
 */
package com.talnerex.airoha;

import com.airoha.sdk.api.device.ApiStrategy;

public class RNAirohaStrategy extends ApiStrategy {
    public RNAirohaStrategy() {
        setNextScanWindow(0);
        setNextScanInterval(0);
        setConnectTimeout(1000);
        setMaxRetryOnFail(0);
        setOfflineTimeout(0);
    }
}
