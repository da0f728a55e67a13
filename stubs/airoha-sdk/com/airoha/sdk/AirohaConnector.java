// Stand-in for the Airoha SDK (not served by any registry): links to the headset at a device's
// address and reports link states to its listeners on the main looper (1012 connected, 1021 not
// established, 1022 disconnected). The link drops when Bluetooth goes off.
package com.airoha.sdk;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import com.airoha.liblinker.AirohaLinker;
import com.airoha.liblinker.host.Host;
import com.airoha.sdk.api.device.AirohaDevice;
import com.airoha.sdk.api.message.AirohaBaseMsg;
import com.airoha.sdk.api.utils.ConnectionUUID;
import com.airoha.sdk.headset.Headset;

import java.util.ArrayList;

public class AirohaConnector {
    public interface AirohaConnectionListener {
        void onStatusChanged(int status);

        void onDataReceived(AirohaBaseMsg msg);
    }

    private final Context mContext;
    private final ArrayList<AirohaConnectionListener> mListeners = new ArrayList<>();
    private final AirohaLinker mLinker = new AirohaLinker();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private Headset mHeadset;

    private final BroadcastReceiver mBluetoothOffReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1) == BluetoothAdapter.STATE_OFF)
                disconnect();
        }
    };

    AirohaConnector(Context context) {
        mContext = context;
        mContext.registerReceiver(mBluetoothOffReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
    }

    void release() {
        mContext.unregisterReceiver(mBluetoothOffReceiver);
    }

    Headset getHeadset() {
        return mHeadset;
    }

    public void registerConnectionListener(AirohaConnectionListener listener) {
        if (!mListeners.contains(listener))
            mListeners.add(listener);
    }

    public void unregisterConnectionListener(AirohaConnectionListener listener) {
        mListeners.remove(listener);
    }

    public void connect(AirohaDevice device) {
        String addr = device.getTargetAddr();
        if (!BluetoothAdapter.checkBluetoothAddress(addr)) {
            mHandler.postDelayed(() -> report(1021), device.getApiStrategy().getConnectTimeout());
            return;
        }
        mHandler.postDelayed(() -> {
            mHeadset = new Headset(addr);
            mLinker.open(addr, new Host(mHeadset));
            report(1012);
        }, 20);
    }

    /** A classic link to the headset's service of this UUID. */
    public void connect(AirohaDevice device, ConnectionUUID uuid) {
        connect(device);
    }

    public void disconnect() {
        mHandler.removeCallbacksAndMessages(null);
        if (mHeadset == null)
            return;
        mLinker.releaseResource(mHeadset.address);
        mHeadset = null;
        mHandler.postDelayed(() -> report(1022), 10);
    }

    public AirohaLinker getAirohaLinker() {
        return mLinker;
    }

    private void report(int status) {
        for (AirohaConnectionListener l : new ArrayList<>(mListeners))
            l.onStatusChanged(status);
    }
}
