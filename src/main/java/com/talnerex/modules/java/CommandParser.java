/*
 * Turns a product-information payload into a React Native map of feature values. Codec support
 * comes from single bits of byte 3. The other features are each read with intFromBytes at offsets
 * 4 to 9, 11 and 12. All values are stored as ints under fixed keys.
 */
package com.talnerex.modules.java;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;

public class CommandParser {
    public static WritableMap parseProductInfo(byte[] _payload){
        SharedDataJavaModule ins = SharedDataJavaModule.getInstance();
        WritableMap response = Arguments.createMap();

        // Direct indexing needs a payload of at least four bytes, or Java throws
        // ArrayIndexOutOfBoundsException. Bits 0 to 4 of this byte map in order to AAC, AptX,
        // AptX_LL, AptX_HD and LDAC.
        byte codec_cap = _payload[3];
        int AAC = ins.bitInByte(codec_cap,0);
        int AptX = ins.bitInByte(codec_cap,1);
        int AptX_LL = ins.bitInByte(codec_cap,2);
        int AptX_HD = ins.bitInByte(codec_cap,3);
        int LDAC = ins.bitInByte(codec_cap,4);
        response.putInt("AAC",AAC);
        response.putInt("AptX",AptX);
        response.putInt("AptX_LL",AptX_LL);
        response.putInt("AptX_HD",AptX_HD);
        response.putInt("LDAC",LDAC);

        int battery_level_support = ins.intFromBytes(_payload,4);
        response.putInt("battery_level_support",battery_level_support);

        int hear_through = ins.intFromBytes(_payload,5);
        response.putInt("hear_through",hear_through);

        int noise_cancel = ins.intFromBytes(_payload,6);
        response.putInt("noise_cancel",noise_cancel);

        int momentary_hear_through = ins.intFromBytes(_payload,7);
        response.putInt("momentary_hear_through",momentary_hear_through);

        int device_name_changeable = ins.intFromBytes(_payload,8);
        response.putInt("device_name_changeable",device_name_changeable);

        int change_key_assignment = ins.intFromBytes(_payload,9);
        response.putInt("change_key_assignment",change_key_assignment);

        // Offset 10 is not read, so pairing_timeout comes from offset 11.
        int pairing_timeout = ins.intFromBytes(_payload,11);
        response.putInt("pairing_timeout",pairing_timeout);

        int firmware_update = ins.intFromBytes(_payload,12);
        response.putInt("firmware_update",firmware_update);

        return response;

    }

}
