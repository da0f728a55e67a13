// Stand-in for the Qualcomm GAIA library (not served by any registry): the type that
// SharedDataJavaModule names; its members come with the GAIA bridge.
package com.qualcomm.gaiacontrol.services;

public interface BluetoothService {}
