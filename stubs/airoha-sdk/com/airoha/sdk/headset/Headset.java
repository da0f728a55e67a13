// Stand-in for the headset behind the Airoha SDK: answers RACE commands, holds EQ presets, all from
// what it is sent.
package com.airoha.sdk.headset;

import com.airoha.sdk.api.message.AirohaEQPayload;
import com.airoha.sdk.api.message.AirohaEQSettings;
import com.airoha.sdk.api.utils.DeviceType;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;

public class Headset {
    private static final byte RACE_INDICATOR = 0x05;
    private static final byte RACE_TYPE_CMD_NEED_RES = 0x5A;
    private static final byte RACE_TYPE_RESPONSE = 0x5B;
    private static final float[] BAND_FREQ = {63, 250, 1000, 4000, 16000};

    public final String address;
    public final DeviceType type = DeviceType.HEADSET;
    private final LinkedHashMap<Integer, AirohaEQPayload> mEq = new LinkedHashMap<>();
    private int mRunningEq = 1;

    public Headset(String address) {
        this.address = address;
        mEq.put(1, preset(0, 0, 0, 0, 0, 0));
        mEq.put(101, preset(0, 3, 1, 0, 1, 3));
        mEq.put(102, preset(-2, 6, 3, 0, 0, 0));
    }

    private static AirohaEQPayload preset(float gain, float... bandGains) {
        LinkedList<AirohaEQPayload.EQIDParam> bands = new LinkedList<>();
        for (int i = 0; i < bandGains.length; i++) {
            AirohaEQPayload.EQIDParam band = new AirohaEQPayload.EQIDParam();
            band.setBandType(2);
            band.setFrequency(BAND_FREQ[i]);
            band.setGainValue(bandGains[i]);
            band.setQValue(0.7071f);
            bands.add(band);
        }
        AirohaEQPayload payload = new AirohaEQPayload();
        payload.setBandCount(bands.size());
        payload.setIirParams(bands);
        payload.setLeftGain(gain);
        payload.setRightGain(gain);
        return payload;
    }

    /**
     * Answers a RACE command (0x05 0x5A, length of race id and payload, race id, payload) with a
     * response (0x05 0x5B, ...), or returns null for a command it does not answer.
     */
    public byte[] answer(byte[] cmd) {
        if (cmd.length < 6 || cmd[0] != RACE_INDICATOR || cmd[1] != RACE_TYPE_CMD_NEED_RES
                || ((cmd[2] & 0xFF) | (cmd[3] & 0xFF) << 8) != cmd.length - 4)
            return null;
        byte[] payload;
        switch ((cmd[4] & 0xFF) | (cmd[5] & 0xFF) << 8) {
            case 0x0000: // product command: what follows the race id (feature id, command id, data) comes back
                payload = Arrays.copyOfRange(cmd, 6, cmd.length);
                break;
            case 0x0CD5: // BR/EDR address: status, the asked role, six address bytes; without a role, a failed status
                if (cmd.length < 7) {
                    payload = new byte[] {1};
                    break;
                }
                payload = new byte[8];
                payload[1] = cmd[6];
                String[] parts = address.split(":");
                for (int i = 0; i < 6; i++)
                    payload[2 + i] = (byte) Integer.parseInt(parts[i], 16);
                break;
            case 0x0CD7: // role switch
                payload = new byte[0];
                break;
            default:
                return null;
        }
        int length = payload.length + 2;
        byte[] res = new byte[6 + payload.length];
        res[0] = RACE_INDICATOR;
        res[1] = RACE_TYPE_RESPONSE;
        res[2] = (byte) length;
        res[3] = (byte) (length >> 8);
        res[4] = cmd[4];
        res[5] = cmd[5];
        System.arraycopy(payload, 0, res, 6, payload.length);
        return res;
    }

    public LinkedList<AirohaEQSettings> readEq() {
        LinkedList<AirohaEQSettings> list = new LinkedList<>();
        for (Map.Entry<Integer, AirohaEQPayload> e : mEq.entrySet())
            list.add(new AirohaEQSettings(e.getKey(), e.getKey() == mRunningEq ? 1 : 0, e.getValue()));
        return list;
    }

    /** Stores the payload under an existing category; run makes that preset the running one. */
    public boolean writeEq(int categoryId, AirohaEQPayload payload, boolean run) {
        if (!mEq.containsKey(categoryId))
            return false;
        mEq.put(categoryId, payload);
        if (run)
            mRunningEq = categoryId;
        return true;
    }
}
