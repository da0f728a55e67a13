// Stand-in for the Qualcomm GAIA library (not served by any registry): the service that holds the
// link to a GAIA headset (see Headset) and reports what happens on it to its handlers.
package com.qualcomm.gaiacontrol.services;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.qualcomm.libraries.gaia.packets.GaiaPacket;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public abstract class BluetoothService extends Service {
    /** Message what: link state (obj, STATE_*), GAIA packet (obj, bytes), GAIA ready, upgrade steps. */
    public static final int MESSAGE_STATE = 0, MESSAGE_GAIA_PACKET = 3, MESSAGE_GAIA_READY = 4;
    /** Upgrade messages: progress (obj percentage, arg1 seconds left), confirmation asked (arg1
     * CONFIRMATION_*), finished, aborted (arg1 UPGRADE_ERROR_*, obj message). */
    public static final int MESSAGE_UPGRADE_PROGRESS = 5, MESSAGE_UPGRADE_CONFIRMATION = 6,
            MESSAGE_UPGRADE_FINISHED = 7, MESSAGE_UPGRADE_ABORTED = 8;
    public static final int STATE_DISCONNECTED = 0, STATE_CONNECTING = 1, STATE_CONNECTED = 2;
    public static final int CONFIRMATION_TRANSFER_COMPLETE = 1, CONFIRMATION_COMMIT = 2;
    public static final int UPGRADE_ERROR_NOT_CONNECTED = 1, UPGRADE_ERROR_FILE = 2, UPGRADE_ERROR_REFUSED = 3,
            UPGRADE_ERROR_CANCELLED = 4, UPGRADE_ERROR_LINK_LOST = 5;

    final Handler main = new Handler(Looper.getMainLooper());
    private final List<Handler> handlers = new ArrayList<>();
    private final Headset headset = new Headset(this);
    private BluetoothDevice device;
    /** Bluetooth switched off drops the link. */
    private final BroadcastReceiver adapterOff = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1) == BluetoothAdapter.STATE_OFF) {
                disconnectDevice();
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        registerReceiver(adapterOff, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(adapterOff);
        super.onDestroy();
    }

    /** The transport's framing. */
    abstract GaiaPacket packet(byte[] bytes);

    abstract GaiaPacket packet(int vendor, int command, byte[] payload);

    public boolean connectToDevice(String address) {
        if (!BluetoothAdapter.checkBluetoothAddress(address)) {
            return false;
        }
        BluetoothAdapter adapter = getSystemService(BluetoothManager.class).getAdapter();
        device = adapter.getRemoteDevice(address);
        report(MESSAGE_STATE, 0, STATE_CONNECTING, 0);
        headset.connect();
        return true;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public void disconnectDevice() {
        if (device == null) {
            return;
        }
        device = null;
        headset.abort(UPGRADE_ERROR_LINK_LOST, "Link lost");
        report(MESSAGE_STATE, 0, STATE_DISCONNECTED, 0);
    }

    public void addHandler(Handler handler) {
        if (!handlers.contains(handler)) {
            handlers.add(handler);
        }
    }

    public void removeHandler(Handler handler) {
        handlers.remove(handler);
    }

    public boolean sendGAIAPacket(byte[] bytes) {
        if (device == null) {
            return false;
        }
        headset.receive(bytes);
        return true;
    }

    public boolean isUpgrading() {
        return headset.isUpgrading();
    }

    /** Ignored while an upgrade runs. */
    public void startUpgrade(File file) {
        if (device == null) {
            report(MESSAGE_UPGRADE_ABORTED, UPGRADE_ERROR_NOT_CONNECTED, "No device connected", 0);
        } else if (!headset.isUpgrading()) {
            headset.upgrade(file);
        }
    }

    public void sendConfirmation(int confirmationType, boolean confirm) {
        headset.confirm(confirmationType, confirm);
    }

    public void abortUpgrade() {
        headset.abort(UPGRADE_ERROR_CANCELLED, "Upgrade cancelled");
    }

    /** Sends the message, after delay ms, to the handlers added at that time. */
    void report(final int what, final int arg1, final Object obj, long delay) {
        main.postDelayed(() -> {
            for (Handler handler : new ArrayList<>(handlers)) {
                Message.obtain(handler, what, arg1, 0, obj).sendToTarget();
            }
        }, delay);
    }
}
