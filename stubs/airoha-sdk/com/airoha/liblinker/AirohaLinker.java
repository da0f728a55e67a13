// Stand-in for the Airoha SDK (not served by any registry): the open links (hosts) by device address.
package com.airoha.liblinker;

import com.airoha.liblinker.host.Host;

import java.util.HashMap;

public class AirohaLinker {
    private final HashMap<String, Host> mHosts = new HashMap<>();

    public Host getHost(String addr) {
        return mHosts.get(addr);
    }

    public boolean isConnected(String addr) {
        return mHosts.containsKey(addr);
    }

    public void open(String addr, Host host) {
        mHosts.put(addr, host);
    }

    public void releaseResource(String addr) {
        mHosts.remove(addr);
    }
}
