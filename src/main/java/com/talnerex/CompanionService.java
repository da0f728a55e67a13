/*
 * Companion-device callbacks that only log the associated device's MAC address when the system
 * reports it appearing or disappearing. A null address is logged as an empty string.
 */
package com.talnerex;

import android.companion.AssociationInfo;
import android.companion.CompanionDeviceService;
import android.net.MacAddress;

import androidx.annotation.NonNull;

import com.talnerex.modules.Utils;

public class CompanionService extends CompanionDeviceService {
  private static final String TAG = "CompanionService";

  @Override
  public void onDeviceAppeared(@NonNull AssociationInfo associationInfo) {
    MacAddress addr = associationInfo.getDeviceMacAddress();
    Utils.logDebug(TAG, "onDeviceAppeared: " + (addr != null ? addr.toString() : ""));
  }

  @Override
  public void onDeviceDisappeared(@NonNull AssociationInfo associationInfo) {
    MacAddress addr = associationInfo.getDeviceMacAddress();
    Utils.logDebug(TAG, "onDeviceDisappeared: " + (addr != null ? addr.toString() : ""));
  }
}
