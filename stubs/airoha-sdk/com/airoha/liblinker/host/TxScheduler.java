// Stand-in for the Airoha SDK (not served by any registry): only the scheduled-data type a host reports on timeout.
package com.airoha.liblinker.host;

public class TxScheduler {
    public interface ITxScheduledData {
    }
}
