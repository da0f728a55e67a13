/*
 * Bridges a firmware-over-the-air update adapter to React Native JavaScript. JavaScript calls
 * init, then connect with a device address, then startOta, and gets results through callbacks,
 * promises and emitted events. One shared SppDfuAdapter is obtained lazily by init and dropped by
 * dispose; while it is null, the other methods do nothing, answer false or reject. Adapter reports
 * arrive on a single helper callback, which settles the stored init and connect callbacks and
 * turns progress, handover, completion, abort and error reports into events sent through
 * Utils.sendEvent. At most one init and one connect callback are held at a time; later callers are
 * chained onto the pending one, and each is cleared once it fires.
 */
package com.talnerex.rtk;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.realsil.sdk.dfu.image.wrapper.SocImageWrapper;
import com.realsil.sdk.dfu.model.DfuConfig;
import com.realsil.sdk.dfu.model.DfuProgressInfo;
import com.realsil.sdk.dfu.model.OtaDeviceInfo;
import com.realsil.sdk.dfu.model.OtaModeInfo;
import com.realsil.sdk.dfu.model.Throughput;
import com.realsil.sdk.dfu.utils.ConnectParams;
import com.realsil.sdk.dfu.utils.DfuAdapter;
import com.realsil.sdk.dfu.utils.SppDfuAdapter;

public class RNRtkDfuModule extends ReactContextBaseJavaModule {

    private final String TAG = "RNRtkModule";
    private final ReactContext mContext;
    /**
     * Pending init caller. It is fired with no arguments and cleared when the adapter reports the
     * state logged as init OK, when initialize returns false, or on dispose.
     */
    private Callback mInitCallback;
    /**
     * Pending connect caller. It gets true when the state logged as prepared arrives, and false on
     * connect failure, a rejected connectDevice call, or dispose.
     */
    private Callback mConnectCallback;
    /**
     * Null until init runs and again after dispose, so each bridge method checks it before use.
     */
    private SppDfuAdapter mAdapter;

    /**
     * Listener handed to initialize. It reads and clears the two pending callbacks, so an adapter
     * report settles whichever caller is waiting at that moment.
     */
    private final DfuAdapter.DfuHelperCallback mCallback = new DfuAdapter.DfuHelperCallback() {
        @Override
        public void onStateChanged(int state) {
            super.onStateChanged(state);
            Utils.logDebug(TAG, "OTA onStateChanged: " + state);

            switch (state) {
                case 4097:
                case 4098: {
                    Utils.logDebug(TAG, "onStateChanged DfuAdapter.STATE_CONNECT_FAILED");

                    // The callback is nulled right after it fires because a React Native callback
                    // may be invoked only once; a second report in the same state then does
                    // nothing.
                    if (mConnectCallback != null) {
                        mConnectCallback.invoke(false);
                    }

                    mConnectCallback = null;
                }
                break;
                case 527: {
                    Utils.logDebug(TAG, "onStateChanged DfuAdapter.STATE_PREPARED");

                    if (mConnectCallback != null) {
                        mConnectCallback.invoke(true);
                    }

                    mConnectCallback = null;
                }
                break;
                case 258: {
                    Utils.logDebug(TAG, "onStateChanged DfuAdapter.STATE_INIT_OK");

                    // Init callers receive no arguments, so success and failure look the same to
                    // JavaScript.
                    if (mInitCallback != null) {
                        mInitCallback.invoke();
                    }

                    mInitCallback = null;
                }
                break;
            }
        }

        @Override
        public void onTargetInfoChanged(OtaDeviceInfo otaDeviceInfo) {
            super.onTargetInfoChanged(otaDeviceInfo);
            Utils.logDebug(TAG, "onTargetInfoChanged");
        }

        @Override
        public void onProgressChanged(DfuProgressInfo progressInfo) {
            super.onProgressChanged(progressInfo);

            // Overall percent treats each file as an equal share. For example, with 4 files, index
            // 1 and image progress 50: share 25, earlier files 25, so 0.5 * 25 + 25 = 37.5.
            double currentFilePercent = 100.0 / progressInfo.getMaxFileCount();
            double previousFilePercent = progressInfo.getCurrentFileIndex() * 100.0 / progressInfo.getMaxFileCount();
            double progressOfImage = progressInfo.getProgress() / 100.0;
            double progressOfAll = progressOfImage * currentFilePercent + previousFilePercent;

            Utils.logDebug(TAG, "onProgressChanged: " + progressOfAll + "%"
                    + ", " + (progressInfo.getCurrentFileIndex() + 1) + "/" + progressInfo.getMaxFileCount()
                    + " progressOfImage=" + progressInfo.getProgress());

            // Each report becomes an rtkOtaProgress event carrying a value from 0 to 100 across
            // all files.
            onProgress(progressOfAll);
        }

        @Override
        public void onError(int errorType, int errorCode) {
            super.onError(errorType, errorCode);
            Utils.logDebug(TAG, "onError: " + errorType + ", " + errorCode);

            // This error type/code combination is not reported
            if (errorType == 65536 && errorCode == 4128) {
                return;
            }

            // Qualified with the outer class because this anonymous class's own two-argument
            // onError hides the module's one-argument method.
            RNRtkDfuModule.this.onError(errorCode);
        }

        @Override
        public void onProcessStateChanged(int status, Throughput throughput) {
            super.onProcessStateChanged(status, throughput);
            // Only handover, image-active success and aborted emit events; the other statuses are
            // just logged. Status 258 here is a process status, unrelated to state 258 in
            // onStateChanged.
            switch (status) {
                case 521: {
                    Utils.logDebug(TAG, "onProcessStateChanged: PROGRESS_START_DFU_PROCESS");
                }
                break;
                case 522: {
                    Utils.logDebug(TAG, "onProcessStateChanged: PROGRESS_HAND_OVER_PROCESSING");
                    onHandover();
                }
                break;
                case 261: {
                    Utils.logDebug(TAG, "onProcessStateChanged: PROGRESS_COMPLETED");
                }
                break;
                case 258: {
                    Utils.logDebug(TAG, "onProcessStateChanged: PROGRESS_IMAGE_ACTIVE_SUCCESS");
                    onComplete();
                }
                break;
                case 259: {
                    Utils.logDebug(TAG, "onProcessStateChanged: PROGRESS_ABORTED");
                    onAbort();
                }
                break;
                case 514: {
                    Utils.logDebug(TAG, "onProcessStateChanged: PROGRESS_STARTED");
                }
                break;
                case 524: {
                    Utils.logDebug(TAG, "onProcessStateChanged: PROGRESS_ACTIVE_IMAGE_AND_RESET");
                }
                break;
                default:
                    Utils.logDebug(TAG, "onProcessStateChanged: " + status);
            }
        }
    };

    public RNRtkDfuModule(ReactApplicationContext context) {
        super(context);
        mContext = context;
    }

    @ReactMethod
    public void init(Callback callback) {
        if (mAdapter == null) {
            mAdapter = SppDfuAdapter.getInstance(mContext);
        }

        // A busy adapter is treated as usable, so the caller is answered at once and no initialize
        // is attempted.
        if (!mAdapter.isIdle()) {
            callback.invoke();
            return;
        }

        if (mAdapter.isInitalized()) {
            callback.invoke();
            return;
        }

        // A pending init is not started a second time; this caller is called back with the
        // pending one when it completes.
        if (mInitCallback != null) {
            Callback pending = mInitCallback;
            mInitCallback = args -> {
                pending.invoke(args);
                callback.invoke(args);
            };
            return;
        }

        mInitCallback = callback;

        // When initialize returns true, the stored callback waits for the init-OK state; when it
        // returns false, the callback fires immediately.
        if (!mAdapter.initialize(mCallback)) {
            mInitCallback.invoke();
            mInitCallback = null;
            Utils.logDebug(TAG, "Failed to init RNRtkDfuModule");
        }
    }

    @ReactMethod
    public void dispose() {
        // Pending callers are answered before the adapter is released, so no JavaScript callback
        // is left waiting forever.
        if (mInitCallback != null) {
            mInitCallback.invoke();
            mInitCallback = null;
        }

        if (mConnectCallback != null) {
            mConnectCallback.invoke(false);
            mConnectCallback = null;
        }

        if (mAdapter == null) {
            return;
        }

        // After abort and close the reference is dropped, so the next init fetches an instance
        // through getInstance again.
        mAdapter.abort();
        mAdapter.close();
        mAdapter = null;
    }

    @ReactMethod
    public void connect(String address, Callback callback) {
        // A connect that is still pending is not started a second time; this caller is called
        // back with the pending one when it settles.
        if (mConnectCallback != null) {
            Callback pending = mConnectCallback;
            mConnectCallback = args -> {
                pending.invoke(args);
                callback.invoke(args);
            };
            return;
        }

        mConnectCallback = callback;

        // The adapter is allowed up to three reconnect attempts before it reports a connect
        // failure.
        ConnectParams.Builder builder = new ConnectParams.Builder()
                .address(address)
                .reconnectTimes(3);

        // Without a prior init there is no adapter, so the caller is told false at once; connect
        // must follow init.
        if (mAdapter == null || !mAdapter.connectDevice(builder.build())) {
            mConnectCallback.invoke(false);
            mConnectCallback = null;
            Utils.logDebug(TAG, "Failed to connect dfu");
        }
    }

    @ReactMethod
    public void disconnect() {
        if (mAdapter != null) {
            mAdapter.disconnect();
        }
    }

    @ReactMethod
    public void isConnected(Promise promise) {
        // Resolves true only in the same state that settles a connect with true; any other state
        // resolves false rather than rejecting.
        if (mAdapter == null) {
            promise.resolve(false);
            return;
        }

        if (!mAdapter.isInitalized()) {
            promise.resolve(false);
            return;
        }

        Utils.logDebug(TAG, "isDfuConnected: state=" + mAdapter.getState());
        // 527: prepared
        if (mAdapter.getState() == 527) {
            promise.resolve(true);
        } else {
            promise.resolve(false);
        }
    }

    @ReactMethod
    public void getAppUiVersion(Promise promise) {

        // Rejects with an Exception when there is no adapter or device info, but with an Error
        // when the device reports no app UI parameter image.
        if (mAdapter == null || mAdapter.getOtaDeviceInfo() == null) {
            promise.reject(new Exception("Failed to getAppUiParameterVersion"));
            return;
        }

        // Every reported image version is logged for diagnostics only and does not affect the
        // result.
        mAdapter.getOtaDeviceInfo().getImageVersionInfos().forEach(ver ->
            Utils.logDebug(TAG,ver.toString())
        );

        SocImageWrapper appUiImage = mAdapter.getOtaDeviceInfo().getAppUiParameterVersion();

        if (appUiImage == null) {
            promise.reject(new Error("Failed to getAppUiParameterVersion"));
        } else {
            promise.resolve(appUiImage.getImageVersion());
        }
    }

    @ReactMethod
    public void getActiveBank(Promise promise) {
        if (mAdapter == null || mAdapter.getOtaDeviceInfo() == null) {
            promise.reject(new Exception("Failed to getAppUiParameterVersion"));
            return;
        }

        // The active bank number from the device info is resolved unchanged.
        int activeBank = mAdapter.getOtaDeviceInfo().getActiveBank();
        promise.resolve(activeBank);
    }

    @ReactMethod
    public void startOta(ReadableMap params, Promise promise) {
        // Only filePath and targetAddr are checked here. versionCheckEnabled and mode may be left
        // out for their defaults.
        if (mAdapter == null || !params.hasKey("filePath") || !params.hasKey("targetAddr")) {
            promise.reject(new Exception("startOta: invalid parameter"));
            return;
        }

        String filePath = params.getString("filePath");
        String targetAddr = params.getString("targetAddr");
        // Boxed so that an absent key stays null, which later defaults version checking to true.
        Boolean versionCheckEnabled = params.hasKey("versionCheckEnabled") ? params.getBoolean("versionCheckEnabled") : null;
        String mode = params.hasKey("mode") ? params.getString("mode") : null;

        // Work mode 16 is used unless mode is "VPOTA", which switches to 24 or 23 below.
        OtaModeInfo bestOtaWorkMode = mAdapter.getPriorityWorkMode(16);

        // For VPOTA, use work mode 24 when the device supports it, otherwise 23
        if ("VPOTA".equals(mode)) {
            boolean vbMode = mAdapter.getSupportedModes().stream()
                    .anyMatch(supportedMode -> supportedMode.getWorkmode() == 24);

            if (vbMode) {
                bestOtaWorkMode = mAdapter.getPriorityWorkMode(24);
            } else {
                bestOtaWorkMode = mAdapter.getPriorityWorkMode(23);
            }
        }

        OtaDeviceInfo otaDeviceInfo = mAdapter.getOtaDeviceInfo();

        DfuConfig dfuConfig = new DfuConfig();
        dfuConfig.setFilePath(filePath);
        dfuConfig.setAddress(targetAddr);
        dfuConfig.setOtaWorkMode(bestOtaWorkMode.getWorkmode());//set work mode
        // Protocol type falls back to 0 when the adapter has no device info.
        dfuConfig.setProtocolType(null != otaDeviceInfo ? otaDeviceInfo.protocolType : 0);

        if (!params.isNull("vpId")) {
            dfuConfig.setVpId(params.getInt("vpId"));
        }

        // Fixed settings: activate automatically after transfer, resume from a breakpoint, check
        // IC and section sizes, and wait for the activation ack and for disconnect when entering
        // OTA mode; battery check and flow control are off.
        dfuConfig.setChannelType(1);
        dfuConfig.setAutomaticActiveEnabled(true);
        dfuConfig.setBatteryCheckEnabled(false);
        dfuConfig.setBreakpointResumeEnabled(true);
        dfuConfig.setVersionCheckEnabled(null != versionCheckEnabled ? versionCheckEnabled : true);
        dfuConfig.setIcCheckEnabled(true);
        dfuConfig.setSectionSizeCheckEnabled(true);
        dfuConfig.setWaitActiveCmdAckEnabled(true);
        dfuConfig.setFlowControlEnabled(false);
        dfuConfig.setWaitDisconnectWhenEnterOtaMode(true);

        // The promise only tells whether the procedure started. Progress, completion, abort and
        // errors arrive later as events.
        if (!mAdapter.startOtaProcedure(dfuConfig)) {
            promise.reject(new Exception("Failed to startOtaProcedure "));
        } else {
            promise.resolve(null);
        }
    }

    @ReactMethod
    public void abortOta() {
        // Before init, or after dispose, an abort request is ignored without any answer.
        if (mAdapter == null) {
            return;
        }

        mAdapter.abort();
    }

    void onProgress(double progress) {
        WritableMap params = Arguments.createMap();
        params.putDouble("progress", progress);
        Utils.sendEvent(mContext, "rtkOtaProgress", params);
    }

    void onHandover() {
        Utils.sendEvent(mContext, "rtkOtaPreparingSecondBud", null);
    }

    void onComplete() {
        Utils.sendEvent(mContext, "rtkOtaComplete", null);
    }

    void onAbort() {
        Utils.sendEvent(mContext, "rtkOtaAbort", null);
    }

    /**
     * Only the error code reaches JavaScript; the error type is dropped once the filtered
     * combination has been passed over.
     */
    void onError(int errorCode) {
        WritableMap params = Arguments.createMap();
        params.putInt("errorCode", errorCode);
        Utils.sendEvent(mContext, "rtkOtaError", params);
    }

    @ReactMethod
    public void addListener(String eventName) {
        Utils.logDebug(TAG, "addListener: " + eventName);
    }

        @ReactMethod
        public void removeListeners(Integer count) {
            Utils.logDebug(TAG, "removeListeners: " + count);
        }

    @Override
    public String getName() {
        return "RtkDfuModule";
    }
}
