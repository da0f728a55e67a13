/*
 * Scans for nearby Bluetooth LE devices through the adapter found via the React context held in
 * SharedDataJavaModule. initialize must run before scan: until then mBtAdapter is null and scan
 * returns at once. A start request opens an unfiltered scan and posts a stop task that ends it
 * after 10 seconds. A stop request cancels that task and stops the platform scan. mIsScanning
 * tracks which of the two branches applies, and results reach the BLEScanCallback built in
 * initialize.
 */
package com.talnerex.modules.java;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

public class BLEScanner {

  /**
   * Guards initialize so the handler, adapter lookup and scan callback are created only once.
   */
  private Boolean initalized = false;
  private SharedDataJavaModule sharedData;
  private BluetoothAdapter mBtAdapter;
  private BluetoothLeScanner mBluetoothScanner;
  /**
   * Created in initialize with the no-argument constructor, so it runs the auto-stop task on the
   * looper of the thread that called initialize.
   */
  private Handler mHandler;
  private BLEScanCallback scanCallback;
  private boolean mIsScanning = false;

  public BLEScannerCallback callback;

  public interface BLEScannerCallback {
    void scanResultFound(ScanResult result);
  }

  public BLEScanner( ) {
    this.sharedData = SharedDataJavaModule.getInstance();
  }

  public void initialize(){
    // If we are already initalized do nothing.
    if (this.initalized == true) return;
    this.mHandler = new Handler();
    this.mBtAdapter = ((BluetoothManager) this.sharedData.reactContext.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    this.mBluetoothScanner = this.mBtAdapter.getBluetoothLeScanner();
    this.scanCallback = new BLEScanCallback();
    // The reference is copied at this point, so callback must be assigned before initialize for
    // results to be delivered.
    this.scanCallback.callback = this.callback;
    this.initalized = true;
  }

  /**
   * Posted when a scan starts, so a scan that is never stopped still ends after its 10000 ms
   * timeout.
   */
  private final Runnable mStopScanRunnable = new Runnable() {
    @Override
    public void run() {
      scan(false);
    }
  };

  public void scan(boolean enable) {
    scan(enable, false);
  }

  public void scan(boolean enable, boolean lowPowerScan) {
    if (mBtAdapter == null || !mBtAdapter.isEnabled()) {
        return;
    }

    if (mBluetoothScanner == null) {
      // The LE scanner is fetched again here because it can be null if the adapter was off during
      // initialize.
      mBluetoothScanner = mBtAdapter.getBluetoothLeScanner();
      if (mBluetoothScanner == null) {
        return;
      }
    }
    Utils.logDebug("BLEScanner", "scan: " + enable);
    if (enable && !mIsScanning) {
      if (mBtAdapter.getState() != BluetoothAdapter.STATE_ON) {
        return;
      }

      Utils.logDebug("BLEScanner", "startScan");

      // Set before the platform call, so a second start request sent while this scan runs takes
      // the stop branch instead.
      mIsScanning = true;

      mHandler.postDelayed(mStopScanRunnable, 10000);

      // Use an empty filter so we pick up all devices
      List<ScanFilter> filters = new ArrayList<>();

      ScanSettings.Builder builder = new ScanSettings.Builder();
      ScanSettings settings;
      if (lowPowerScan) {
        // Low-power mode trades how quickly devices are discovered for battery life; the default
        // is balanced.
        settings = builder.setScanMode(ScanSettings.SCAN_MODE_LOW_POWER).build();
      } else {
        settings = builder.setScanMode(ScanSettings.SCAN_MODE_BALANCED).build();
      }

      mBluetoothScanner.startScan(filters, settings, scanCallback);
    } else if (mIsScanning) {
      // The flag and the pending timeout are reset before the adapter-state check, so even with
      // the adapter off a later scan(true) can start again.
      mIsScanning = false;
      mHandler.removeCallbacks(mStopScanRunnable);

      if (mBtAdapter.getState() != BluetoothAdapter.STATE_ON) {
        return;
      }

      Utils.logDebug("BLEScanner", "stopScan");

      mBluetoothScanner.stopScan(scanCallback);
    }
  }

}
