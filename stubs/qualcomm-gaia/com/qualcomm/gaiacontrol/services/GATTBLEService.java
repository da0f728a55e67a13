// Stand-in for the Qualcomm GAIA library (not served by any registry): the GAIA service over BLE.
package com.qualcomm.gaiacontrol.services;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.qualcomm.libraries.gaia.packets.GaiaPacket;
import com.qualcomm.libraries.gaia.packets.GaiaPacketBLE;

/**
 * Unlike Qualcomm's service, this stub opens no GATT connection, and only the simulated headset
 * answers its BLE packets.
 */
public class GATTBLEService extends BluetoothService {
    public class LocalBinder extends Binder {
        public GATTBLEService getService() {
            return GATTBLEService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder();
    }

    @Override
    GaiaPacket packet(byte[] bytes) {
        return new GaiaPacketBLE(bytes);
    }

    @Override
    GaiaPacket packet(int vendor, int command, byte[] payload) {
        return new GaiaPacketBLE(vendor, command, payload);
    }
}
