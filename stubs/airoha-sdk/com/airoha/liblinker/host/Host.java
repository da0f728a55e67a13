// Stand-in for the Airoha SDK (not served by any registry): one open link to a headset; sends raw
// packets to it and hands its answers to the data listeners on the main looper.
package com.airoha.liblinker.host;

import android.os.Handler;
import android.os.Looper;

import com.airoha.sdk.headset.Headset;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class Host {
    private final Headset mHeadset;
    private final LinkedHashMap<String, HostDataListener> mListeners = new LinkedHashMap<>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public Host(Headset headset) {
        mHeadset = headset;
    }

    public void addHostDataListener(String tag, HostDataListener listener) {
        mListeners.put(tag, listener);
    }

    public void send(byte[] packet) {
        byte[] answer = mHeadset.answer(packet);
        if (answer == null)
            return;
        mHandler.postDelayed(() -> {
            for (HostDataListener listener : new ArrayList<>(mListeners.values())) {
                if (listener.onHostPacketReceived(answer))
                    break;
            }
        }, 10);
    }
}
