// Stand-in for the Airoha SDK (not served by any registry): receiver of the raw packets a host takes in.
package com.airoha.liblinker.host;

public interface HostDataListener {
    /** Returns true when the packet is consumed and later listeners need not see it. */
    boolean onHostPacketReceived(byte[] packet);

    void onHostScheduleTimeout(TxScheduler.ITxScheduledData data);
}
