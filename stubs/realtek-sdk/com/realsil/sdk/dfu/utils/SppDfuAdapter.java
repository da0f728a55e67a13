// Stand-in for the Realtek SDK (not served by any registry): only the members this project calls.
package com.realsil.sdk.dfu.utils;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.realsil.sdk.bbpro.Headset;
import com.realsil.sdk.dfu.model.DfuConfig;
import com.realsil.sdk.dfu.model.DfuProgressInfo;
import com.realsil.sdk.dfu.model.OtaDeviceInfo;
import com.realsil.sdk.dfu.model.OtaModeInfo;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;

/**
 * DFU over SPP to the headset. Adapter states, process states, progress and errors reach the
 * callback given to initialize, on the main looper.
 */
public class SppDfuAdapter extends DfuAdapter {
    private static final int STATE_NONE = 0;
    private static final int STATE_INIT_OK = 258;
    private static final int STATE_CONNECTING = 512;
    private static final int STATE_PREPARED = 527;
    private static final int STATE_CONNECT_FAILED = 4097;
    private static final int STATE_DISCONNECTED = 4098;
    private static final int PROCESS_START = 521;
    private static final int PROCESS_HAND_OVER = 522;
    private static final int PROCESS_ACTIVE_SUCCESS = 258;
    private static final int PROCESS_ABORTED = 259;
    private static final int ERROR_TYPE_FILE = 1;
    private static final int ERROR_FILE_UNREADABLE = 1;
    /** The image goes to each bud in turn, each counted as one file of the procedure. */
    private static final int BUDS = 2;
    private static final long DELAY_MS = 10;
    private static SppDfuAdapter instance;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private DfuHelperCallback callback;
    private int state = STATE_NONE;
    private Headset headset;
    private String address;
    private OtaDeviceInfo deviceInfo;
    private List<OtaModeInfo> modes = Collections.emptyList();
    private boolean otaRunning;

    private SppDfuAdapter(Context context) {
        this.context = context;
    }

    /** One adapter per running application, until it is closed. */
    public static SppDfuAdapter getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) {
            instance = new SppDfuAdapter(app);
        }
        return instance;
    }

    public boolean initialize(DfuHelperCallback callback) {
        this.callback = callback;
        post(1, () -> setState(STATE_INIT_OK));
        return true;
    }

    public boolean isInitalized() {
        return state != STATE_NONE;
    }

    public boolean isIdle() {
        return state != STATE_CONNECTING && !otaRunning;
    }

    public int getState() {
        return state;
    }

    /** Null until a headset has been connected. */
    public OtaDeviceInfo getOtaDeviceInfo() {
        return deviceInfo;
    }

    public List<OtaModeInfo> getSupportedModes() {
        return modes;
    }

    /** The headset's entry for that work mode, or a new one (the headset takes every mode it lists). */
    public OtaModeInfo getPriorityWorkMode(int workMode) {
        for (OtaModeInfo mode : modes) {
            if (mode.getWorkmode() == workMode) {
                return mode;
            }
        }
        return new OtaModeInfo(workMode);
    }

    /** False when not initialized, busy or Bluetooth is off; a bad address fails when tried. */
    public boolean connectDevice(ConnectParams params) {
        if (!isInitalized() || !isIdle() || !Headset.inReach()) {
            return false;
        }
        state = STATE_CONNECTING;
        post(1, () -> {
            if (!BluetoothAdapter.checkBluetoothAddress(params.address)) {
                setState(STATE_CONNECT_FAILED);
                return;
            }
            headset = Headset.of(context);
            address = params.address;
            deviceInfo = headset.otaDeviceInfo();
            modes = headset.otaModes();
            callback.onTargetInfoChanged(deviceInfo);
            setState(STATE_PREPARED);
        });
        return true;
    }

    /** Drops the link or the connect under way, and an OTA with it. */
    public void disconnect() {
        if (state != STATE_CONNECTING && state != STATE_PREPARED) {
            return;
        }
        handler.removeCallbacksAndMessages(null);
        otaRunning = false;
        state = STATE_DISCONNECTED;
        post(1, () -> callback.onStateChanged(STATE_DISCONNECTED));
    }

    /** Stops a running OTA, reported as aborted. */
    public void abort() {
        if (!otaRunning) {
            return;
        }
        handler.removeCallbacksAndMessages(null);
        otaRunning = false;
        post(1, () -> callback.onProcessStateChanged(PROCESS_ABORTED, null));
    }

    /** Ends the adapter without further reports; the next getInstance makes a new one. */
    public void close() {
        handler.removeCallbacksAndMessages(null);
        if (instance == this) {
            instance = null;
        }
    }

    /**
     * Sends the config's image file to each bud in turn, a packet at a time as the headset takes
     * it. False when not connected to the config's address or already running; a file that cannot
     * be read or is empty is reported as an error.
     */
    public boolean startOtaProcedure(DfuConfig config) {
        if (state != STATE_PREPARED || otaRunning || !address.equalsIgnoreCase(config.getAddress())) {
            return false;
        }
        byte[] image = read(config.getFilePath());
        if (image == null || image.length == 0) {
            post(1, () -> callback.onError(ERROR_TYPE_FILE, ERROR_FILE_UNREADABLE));
            return true;
        }
        otaRunning = true;
        int step = 0;
        post(++step, () -> callback.onProcessStateChanged(PROCESS_START, null));
        for (int bud = 0; bud < BUDS; bud++) {
            if (bud > 0) {
                post(++step, () -> callback.onProcessStateChanged(PROCESS_HAND_OVER, null));
            }
            for (int sent = 0; sent < image.length; ) {
                sent += headset.takeImage(image, sent);
                DfuProgressInfo progress = new DfuProgressInfo(bud, BUDS, (int) (sent * 100L / image.length));
                post(++step, () -> callback.onProgressChanged(progress));
            }
        }
        post(++step, () -> {
            otaRunning = false;
            callback.onProcessStateChanged(PROCESS_ACTIVE_SUCCESS, null);
        });
        return true;
    }

    private static byte[] read(String path) {
        try {
            return Files.readAllBytes(Paths.get(path));
        } catch (Exception e) {
            return null;
        }
    }

    private void setState(int state) {
        this.state = state;
        callback.onStateChanged(state);
    }

    /** Reports come one step (DELAY_MS) after another. */
    private void post(int step, Runnable task) {
        handler.postDelayed(task, step * DELAY_MS);
    }
}
