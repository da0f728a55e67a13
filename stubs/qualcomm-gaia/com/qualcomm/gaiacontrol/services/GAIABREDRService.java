// Stand-in for the Qualcomm GAIA library (not served by any registry): the GAIA service over BR/EDR.
package com.qualcomm.gaiacontrol.services;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.qualcomm.libraries.gaia.packets.GaiaPacket;
import com.qualcomm.libraries.gaia.packets.GaiaPacketBREDR;

/**
 * Unlike Qualcomm's service, this stub opens no RFCOMM socket, and only the simulated headset
 * answers its BR/EDR packets.
 */
public class GAIABREDRService extends BluetoothService {
    public class LocalBinder extends Binder {
        public GAIABREDRService getService() {
            return GAIABREDRService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder();
    }

    @Override
    GaiaPacket packet(byte[] bytes) {
        return new GaiaPacketBREDR(bytes);
    }

    @Override
    GaiaPacket packet(int vendor, int command, byte[] payload) {
        return new GaiaPacketBREDR(vendor, command, payload);
    }
}
