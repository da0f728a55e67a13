// Stand-in for the Realtek SDK (not served by any registry): the headset behind it, a plain
// simulation that answers from what it is sent. The SDK classes carry its answers to the main looper.
package com.realsil.sdk.bbpro;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;

import com.realsil.sdk.bbpro.equalizer.AudioEq;
import com.realsil.sdk.dfu.image.wrapper.SocImageWrapper;
import com.realsil.sdk.dfu.model.OtaDeviceInfo;
import com.realsil.sdk.dfu.model.OtaModeInfo;

import java.util.Arrays;
import java.util.List;

public class Headset {
    public static final byte STATUS_OK = 0;
    public static final byte STATUS_ERROR = 5;
    /** The sample rates (Hz) its EQ runs at; an EQ wrapper's sampleRate is an index here. */
    public static final int[] SAMPLE_RATES = {44100, 48000};
    private static final double[] BAND_FREQ = {32, 64, 125, 250, 500, 1000, 2000, 4000, 8000, 16000};
    /** Bytes of an image it takes per packet. */
    private static final int PACKET_SIZE = 4096;
    private static Headset instance;

    private final Context app;
    /** EQ on (1) or off (0), the selected bank and the EQ kept at each index (one per bank). */
    public byte eqState;
    public int bank;
    private final AudioEq[] eqs = new AudioEq[5];

    private Headset(Context app) {
        this.app = app;
        for (int i = 0; i < eqs.length; i++) {
            double[] q = new double[BAND_FREQ.length];
            Arrays.fill(q, 0.7);
            eqs[i] = new AudioEq(new double[BAND_FREQ.length], BAND_FREQ.clone(), q, BAND_FREQ.length, 0);
        }
    }

    /** One headset per running application. */
    public static Headset of(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.app != app) {
            instance = new Headset(app);
        }
        return instance;
    }

    /** It is reached over Bluetooth, so only while that is on. */
    public static boolean inReach() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }

    public byte selectBank(int bank) {
        if (bank < 0 || bank >= eqs.length) {
            return STATUS_ERROR;
        }
        this.bank = bank;
        return STATUS_OK;
    }

    /** A copy of the EQ kept at the index, null when it keeps none there. */
    public AudioEq eq(int index) {
        return index >= 0 && index < eqs.length ? eqs[index].copy() : null;
    }

    public byte storeEq(int index, int sampleRate, byte[] eqData, AudioEq eq) {
        if (index < 0 || index >= eqs.length || sampleRate < 0 || sampleRate >= SAMPLE_RATES.length
                || eqData.length == 0) {
            return STATUS_ERROR;
        }
        eqs[index] = eq;
        return STATUS_OK;
    }

    /** Its images (id, version), the app UI parameter among them, active bank 1, protocol type 16. */
    public OtaDeviceInfo otaDeviceInfo() {
        return new OtaDeviceInfo(16, 1, Arrays.asList(new SocImageWrapper(1, 0x0203),
                new SocImageWrapper(2, 0x0105), new SocImageWrapper(SocImageWrapper.APP_UI_PARAMETER, 7)));
    }

    /** The OTA work modes it takes: the default (16) and the two VPOTA ones (23, 24). */
    public List<OtaModeInfo> otaModes() {
        return Arrays.asList(new OtaModeInfo(16), new OtaModeInfo(23), new OtaModeInfo(24));
    }

    /** Takes the next packet of an image at the offset; returns the bytes taken. */
    public int takeImage(byte[] image, int offset) {
        return Math.min(PACKET_SIZE, image.length - offset);
    }
}
