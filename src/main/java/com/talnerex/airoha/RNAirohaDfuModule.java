/*
 * Exposes firmware upgrade control to JavaScript. startUpgrade picks a dual or single target from
 * the connected device type, registers mFotaStatusListener and starts the data transfer. The
 * listener forwards each status as a STATE event and each changed progress value as an
 * UPLOAD_PROGRESS event, and tests the mapped state against succeeded, canceled and failed to
 * unregister itself. abortUpgrade stops the transfer and unregisters the listener, and
 * commitUpgrade asks the device to apply the new firmware.
 */
package com.talnerex.airoha;

import com.airoha.sdk.AirohaSDK;
import com.airoha.sdk.api.ota.AirohaFOTAControl;
import com.airoha.sdk.api.ota.FotaSettings;
import com.airoha.sdk.api.utils.DeviceType;
import com.airoha.sdk.api.utils.FotaStatus;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;

public class RNAirohaDfuModule extends ReactContextBaseJavaModule {
  private static final String TAG = "RNAirohaDfuModule";
  private ReactApplicationContext mContext;

  public RNAirohaDfuModule(ReactApplicationContext reactContext) {
    mContext = reactContext;
  }

  /**
   * Folds SDK statuses into the strings JavaScript receives. Every user or device cancel cause
   * becomes STATUS_CANCELED, so DEVICE_CANCELLED_FOTA_TIMEOUT gives STATUS_CANCELED. Started,
   * succeeded, ready-to-update-filesystem, auto reboot, reboot and unknown go through
   * String.valueOf, and any other status becomes STATUS_FAILED.
   */
  private String fotaStatusToAtStatus(FotaStatus status) {
    switch (status) {
      case USER_CANCELLED:
      case DEVICE_CANCELLED:
      case DEVICE_CANCELLED_FOTA_AGENT_LOST:
      case DEVICE_CANCELLED_FOTA_BT_OFF:
      case DEVICE_CANCELLED_FOTA_FAIL:
      case DEVICE_CANCELLED_FOTA_NOT_ALLOWED:
      case DEVICE_CANCELLED_FOTA_SP_LOST:
      case DEVICE_CANCELLED_FOTA_TIMEOUT:
      case DEVICE_CANCELLED_FOTA_UNEXPECTED_RHO_DONE:
      case DEVICE_CANCELLED_FOTA_UNEXPECTED_RHO_ONGOING:
      case DEVICE_CANCELLED_FOTA_UNKNOWN_REASON:
      case DEVICE_CANCELLED_PARTNER_LOSS:
        return "STATUS_CANCELED";
      case STATUS_STARTED:
        return String.valueOf(status);
      case STATUS_SUCCEED:
        return String.valueOf(status);
      case STATUS_READY_TO_UPDATE_FILESYSTEM:
      case STATUS_AUTO_REBOOT:
      case STATUS_REBOOT:
      case STATUS_UNKNOWN:
        return String.valueOf(status);
      default:
        return "STATUS_FAILED";
    }
  }

  @ReactMethod
  public void addListener(String eventName) {
    // Intentionally empty
  }

  @ReactMethod
  public void removeListeners(Integer count) {
    // Intentionally empty
  }

  @Override
  public String getName() {
    return "AirohaDfuModule";
  }

  /**
   * Last progress value sent. It starts at -1 so that a first report of 0 is still sent. It is
   * static and startUpgrade never resets it, so it is shared by all instances and kept across
   * upgrades.
   */
  static private int old_progress = -1;

  AirohaFOTAControl.AirohaFOTAStatusListener mFotaStatusListener = new AirohaFOTAControl.AirohaFOTAStatusListener() {
    @Override
    public void onFotaStatusChanged(FotaStatus status) {
      WritableMap map = Arguments.createMap();
      String state = fotaStatusToAtStatus(status);

      map.putString("state", state);
      Utils.sendEvent(mContext, "STATE", map);
      if (state == "STATUS_SUCCEED" || state == "STATUS_CANCELED" || state == "STATUS_FAILED") {
        AirohaSDK.getInst().getAirohaFotaControl()
          .unregisterOTAStatusListener(mFotaStatusListener);
      }
    }

    @Override
    public void onFotaProgressChanged(int progress) {
      // Repeated values are dropped: reports 3, 3, 4 emit only 3 and 4.
      if (old_progress != progress) {
        old_progress = progress;
        WritableMap map = Arguments.createMap();
        map.putInt("progress", progress);
        Utils.sendEvent(mContext, "UPLOAD_PROGRESS", map);
      }
    }
  };

  @ReactMethod
  public void startUpgrade(String path) {
    // EARBUDS devices get the Dual target and every other type gets Single; the two types are
    // compared by their numeric values.
    FotaSettings.FotaTargetEnum fotaTarget = AirohaSDK.getInst().getDeviceType().getValue() == DeviceType.EARBUDS.getValue() ? FotaSettings.FotaTargetEnum.Dual : FotaSettings.FotaTargetEnum.Single;
    AirohaSDK.getInst().getAirohaFotaControl()
      .requestDFUInfo(fotaTarget);
    // Registered before startDataTransfer so that statuses raised by the transfer reach the
    // listener.
    AirohaSDK.getInst().getAirohaFotaControl().registerOTAStatusListener(mFotaStatusListener);
    // The same path is passed for both file arguments.
    FotaSettings fotaSettings = new FotaSettings(FotaSettings.FotaTypeEnum.Typical, fotaTarget, path, path);
    fotaSettings.setFotaMode(FotaSettings.FotaModeEnum.Adaptive);
    fotaSettings.setBatteryLevelThrd(10);
    AirohaSDK.getInst().getAirohaFotaControl().startDataTransfer(fotaSettings, null);
  }

  @ReactMethod
  public void abortUpgrade() {
    // Stops first, then detaches the listener, so no later STATE or UPLOAD_PROGRESS events are
    // sent for this upgrade.
    AirohaSDK.getInst().getAirohaFotaControl().stopDataTransfer();
    AirohaSDK.getInst().getAirohaFotaControl()
      .unregisterOTAStatusListener(mFotaStatusListener);
  }

  @ReactMethod
  public void commitUpgrade() {
    // Passes 10 to applyNewFirmware; nothing is returned or resolved to JavaScript from here.
    AirohaSDK.getInst().getAirohaFotaControl().applyNewFirmware(
      10);
  }


}
