// Stand-in for the Airoha SDK (not served by any registry): kind of the connected device.
package com.airoha.sdk.api.utils;

public enum DeviceType {
    UNKNOWN(0),
    HEADSET(1),
    EARBUDS(2);

    private final int mValue;

    DeviceType(int value) {
        mValue = value;
    }

    public int getValue() {
        return mValue;
    }
}
