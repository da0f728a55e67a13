// Stand-in for the Airoha SDK (not served by any registry): firmware update of the connected
// headset. The transfer hands the image over in parts on the main looper and then waits, ready,
// for applyNewFirmware.
package com.airoha.sdk.api.ota;

import android.os.Handler;
import android.os.Looper;

import com.airoha.sdk.AirohaSDK;
import com.airoha.sdk.api.utils.FotaStatus;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;

public class AirohaFOTAControl {
    public interface AirohaFOTAStatusListener {
        void onFotaStatusChanged(FotaStatus status);

        void onFotaProgressChanged(int progress);
    }

    private static final int PART_SIZE = 1024;

    private final ArrayList<AirohaFOTAStatusListener> mListeners = new ArrayList<>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mRunning;
    private boolean mReady;

    public void registerOTAStatusListener(AirohaFOTAStatusListener listener) {
        if (!mListeners.contains(listener))
            mListeners.add(listener);
    }

    public void unregisterOTAStatusListener(AirohaFOTAStatusListener listener) {
        mListeners.remove(listener);
    }

    /** Asks the headset for its update info; this headset reports nothing the listeners take. */
    public void requestDFUInfo(FotaSettings.FotaTargetEnum target) {
    }

    /** listener, when given, is registered for this update. */
    public void startDataTransfer(FotaSettings settings, AirohaFOTAStatusListener listener) {
        if (listener != null)
            registerOTAStatusListener(listener);
        mHandler.removeCallbacksAndMessages(null);
        mReady = false;
        ByteArrayOutputStream image = new ByteArrayOutputStream();
        try {
            for (String path : settings.getFilePaths())
                image.write(Files.readAllBytes(Paths.get(path)));
        } catch (IOException | RuntimeException e) {
            image.reset();
        }
        mRunning = image.size() > 0 && AirohaSDK.getInst().getHeadset() != null;
        if (!mRunning) {
            mHandler.postDelayed(() -> report(FotaStatus.STATUS_FAILED), 10);
            return;
        }
        // The headset takes the image a part at a time; after the last part the update is ready.
        int total = image.size();
        long delay = 10;
        mHandler.postDelayed(() -> report(FotaStatus.STATUS_STARTED), delay);
        for (int taken = 0; taken < total; ) {
            taken = Math.min(taken + PART_SIZE, total);
            int progress = (int) (100L * taken / total);
            mHandler.postDelayed(() -> {
                for (AirohaFOTAStatusListener l : new ArrayList<>(mListeners))
                    l.onFotaProgressChanged(progress);
            }, delay += 10);
        }
        mHandler.postDelayed(() -> {
            mReady = true;
            report(FotaStatus.STATUS_READY_TO_UPDATE_FILESYSTEM);
        }, delay + 10);
    }

    /** Ends a transfer that is ready with success; does nothing otherwise. */
    public void applyNewFirmware(int batteryLevelThrd) {
        if (!mReady)
            return;
        mReady = mRunning = false;
        mHandler.postDelayed(() -> report(FotaStatus.STATUS_SUCCEED), 10);
    }

    public void stopDataTransfer() {
        if (!mRunning)
            return;
        mHandler.removeCallbacksAndMessages(null);
        mReady = mRunning = false;
        mHandler.postDelayed(() -> report(FotaStatus.USER_CANCELLED), 10);
    }

    private void report(FotaStatus status) {
        for (AirohaFOTAStatusListener l : new ArrayList<>(mListeners))
            l.onFotaStatusChanged(status);
    }
}
