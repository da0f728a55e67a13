/*
 * Talks to an audio device over vendor commands and turns its responses into listener calls.
 * Request methods return sendVendorData's BeeError. processEvent parses incoming bytes into an
 * AtEvent and switches on its command id. Responses that carry a setting write their first payload
 * byte into the shared AtDeviceInfo cache and then call onDeviceInfoChanged. Action responses go
 * to notifyOperationComplete with an AtConstants.Operation code. A failed acknowledgement goes to
 * onOperationComplete with operation 0. A process-wide instance exists only after
 * initialize(Context) has run.
 */
package com.realsil.sdk.audioconnect.at;

import android.content.Context;

import com.realsil.sdk.audioconnect.at.a.AtEvent;
import com.realsil.sdk.bbpro.core.BeeError;
import com.realsil.sdk.bbpro.core.transportlayer.AckPacket;
import com.realsil.sdk.bbpro.core.transportlayer.TransportLayerPacket;
import com.realsil.sdk.bbpro.internal.ModelClient;
import com.realsil.sdk.core.logger.ZLogger;

import java.nio.charset.StandardCharsets;

public final class AtModelClient extends ModelClient<AtCallback> {
    /**
     * Stays null until initialize runs. It is volatile so the double-checked lock in initialize
     * publishes a fully built object to other threads.
     */
    public static volatile AtModelClient instance;
    /**
     * The device state cache shared by all callbacks. getDeviceInfo creates it on first use.
     */
    public AtDeviceInfo deviceInfo;

    public AtModelClient(Context mContext) {
        super();
        // mContext is inherited from ModelClient. The constructor is public, so instances other
        // than the singleton can exist.
        this.mContext = mContext;
    }

    /**
     * recommend to use the {@link #initialize(Context)}
     */
    public static AtModelClient getInstance() {
        // Returns null rather than throwing when initialize has not been called, so callers must
        // check the result.
        if (instance == null) {
            ZLogger.w("please call setup(Context, BeeProManager) first");
        }
        return instance;
    }

    /**
     * initialize the singleton instance.
     *
     * @see #getInstance()
     */
    public static void initialize(Context context) {
        // A second check inside the lock stops two racing threads from each creating an instance.
        // Once an instance exists, later calls do nothing, even with a different context.
        if (instance == null) {
            synchronized (AtModelClient.class) {
                if (instance == null) {
                    // Keeps the application context instead of the caller's, so the singleton
                    // never holds a shorter-lived context.
                    instance = new AtModelClient(context.getApplicationContext());
                }
            }
        }
    }

    @Override
    public int getVendorCmd() {
        // A fixed command value handed to the ModelClient base class.
        return 2048;
    }

    @Override
    public int getVendorEvent() {
        return 34816;
    }

    /**
     * Set EQ nickname. This command is used for EQ setting.
     */
    public BeeError setEqNickName(int eqId, byte[] nickname) {
        // A null nickname, or one longer than 30 bytes, returns BeeError(48) without sending
        // anything.
        if (nickname == null) {
            return new BeeError(48);
        }

        int len = nickname.length;
        if (len > 30) {
            return new BeeError(48);
        }

        // The frame is a 6-byte header followed by the raw nickname bytes. For eqId 258 and
        // nickname "Rock", the array is 10 bytes long, data[4] is 2 (258 & 0xFF) and data[5] is 4.
        byte[] data = new byte[6 + len];

        data[0] = (byte) 0;
        data[1] = (byte) 0x08;
        data[2] = (byte) 0x00;
        data[3] = (byte) 0x3F;
        data[4] = (byte) (eqId & 0xFF);
        // The length fits in one byte because the check above caps it at 30.
        data[5] = (byte) (len & 0xFF);
        System.arraycopy(nickname, 0, data, 6, len);

        return sendVendorData(data);
    }

    /**
     * Volume INQUIRY.
     *
     * @return the {@link BeeError}
     */
    public BeeError getVolumeLevel() {
        byte[] data = {};
        return sendVendorData(data);
    }

    /**
     * Volume DECREMENT.
     *
     * @return the {@link BeeError}
     */
    public BeeError setVolumeLevel(byte status, int volumeDecrement) {
        byte[] data = {};
        return sendVendorData(data);
    }

    /**
     * Volume LEVEL.
     *
     * @return the {@link BeeError}
     */
    public BeeError setVolumeLevel(int level) {
        byte[] data = {};
        return sendVendorData(data);
    }

    /**
     * Volume STEP Inquiry.
     *
     * @return the {@link BeeError}
     */
    public BeeError getVolumeStep() {
        byte[] data = {};
        return sendVendorData(data);
    }

    /**
     * Volume STEP Set.
     *
     * @return the {@link BeeError}
     */
    public BeeError setVolumeStep(byte volumeStep) {
        byte[] data = {};
        return sendVendorData(data);
    }

    /**
     * Volume BALANCE Inquiry.
     *
     * @return the {@link BeeError}
     */
    public BeeError getVolumeBalance() {
        byte[] data = {};
        return sendVendorData(data);
    }

    /**
     * Volume Balance Set.
     *
     * @return the {@link BeeError}
     */
    public BeeError setVolumeBalance(int volumeBalance) {
        byte[] data = {};
        return sendVendorData(data);
    }

    /**
     * TWS Mode Inquiry.
     *
     * @return the {@link BeeError}
     */
    public BeeError getTwsMode() {
        byte[] data = {};
        return sendVendorData(data);
    }

    public BeeError getCodecMode() {
        byte[] data = {};
        return sendVendorData(data);
    }

    public BeeError setCodeMode(byte codecMode) {
        byte[] data = {};
        return sendVendorData(data);
    }

    public BeeError getStreamingCodec() {
        byte[] data = {};
        return sendVendorData(data);
    }

    public BeeError getKeyAssignMode() {
        byte[] data = {};
        return sendVendorData(data);
    }

    public BeeError setKeyAssignMode(byte patternId) {
        byte[] data = {};
        return sendVendorData(data);
    }

    public BeeError setBootMode(byte bootMode) {
        byte[] data = {};
        return sendVendorData(data);
    }

    public BeeError getVoiceAssistant() {
        byte[] data = {};
        return sendVendorData(data);
    }

    public BeeError setVoiceAssistant(byte voiceAssistantId) {
        byte[] data = {};
        return sendVendorData(data);
    }

    public BeeError getAutoPowerOffTimer() {
        byte[] data = {};
        return sendVendorData(data);
    }

    public BeeError setAutoPowerOffTimer(byte time) {
        byte[] data = {};
        return sendVendorData(data);
    }

    public BeeError avRemoteControl(byte avFunction) {
        byte[] data = {};
        return sendVendorData(data);
    }

    public BeeError getMultipointSetting() {
        byte[] data = {};
        return sendVendorData(data);
    }

    public BeeError setMultipointSetting(byte onOff) {
        byte[] data = {};
        return sendVendorData(data);
    }

    public BeeError getAudioPromptControl() {
        byte[] data = {};
        return sendVendorData(data);
    }

    public BeeError setAudioPromptControl(byte onOff) {
        byte[] data = {};
        return sendVendorData(data);
    }

    public BeeError saveEqParameter(int index) {
        byte[] data = {};
        return sendVendorData(data);
    }

    public BeeError getEqNickName(int index) {
        byte[] data = {};
        return sendVendorData(data);
    }

    public BeeError deviceReset() {
        byte[] data = {};
        return sendVendorData(data);
    }

    public BeeError getLowLatencyMode() {
        byte[] data = {};
        return sendVendorData(data);
    }

    public BeeError setLowLatencyMode(byte onOff) {
        byte[] data = {};
        return sendVendorData(data);
    }

    /**
     * Creates the cache lazily, so callers and listeners never receive null. Every call after the
     * first returns the same object.
     */
    public AtDeviceInfo getDeviceInfo() {
        if (deviceInfo == null) {
            deviceInfo = new AtDeviceInfo();
        }

        return deviceInfo;
    }

    public int wrapperVolumeStep(int volumeStep) {
        // Maps the step code to a step count. Because default is placed with STEP_16, any unknown
        // code also gives 16: 0x01 gives 32, 0x02 gives 64, and 0x07 gives 16.
        switch (volumeStep) {
            default:
            case AtConstants.VolumeStep.STEP_16:
                return 16;
            case AtConstants.VolumeStep.STEP_32:
                return 32;
            case AtConstants.VolumeStep.STEP_64:
                return 64;
        }
    }

    /**
     * Every registered callback gets the same cached AtDeviceInfo. If the list is null or empty,
     * the change is only logged.
     */
    public void notifyDeviceInfoChanged(byte status, int indicator) {
        if (mCallbacks != null && mCallbacks.size() > 0) {
            for (AtCallback callback : mCallbacks) {
                callback.onDeviceInfoChanged(status, indicator, getDeviceInfo());
            }
        } else {
            ZLogger.v("no callback registed");
        }
    }

    @Override
    public boolean processAckPacket(AckPacket packet) {
        // Only acknowledgements with a non-zero status reach callbacks, reported as operation 0
        // with the raw status. A successful ack produces no callback.
        if (packet.getStatus() != 0) {
            // error
            if (mCallbacks != null && mCallbacks.size() > 0) {
                for (AtCallback callback : mCallbacks) {
                    callback.onOperationComplete(0, packet.getStatus());
                }
            } else {
                ZLogger.v("no callback registed");
            }
        }
        // Returns true whatever the status, so every ack counts as handled here.
        return true;
    }

    @Override
    public boolean processEventPacket(TransportLayerPacket packet) {
        return super.processEventPacket(packet);
    }

    @Override
    public boolean processEvent(byte[] value) {
        // Returns false when the bytes do not parse into an event, and nothing is notified.
        AtEvent event = AtEvent.parse(value);
        if (event == null) {
            return false;
        }

        ZLogger.v(String.format("commandId=0x%04X, status=0x%02X", event.getCommandId(), event.getStatus()));

        //notify
        int commandId = event.getCommandId();
        // Setting responses share one pattern. On STATUS_SUCCESS with at least one payload byte,
        // that byte is stored in the cache. The listener is notified whatever the status. On
        // failure it therefore sees the indicator with the old cached value.
        switch (commandId) {
            case 21:
            case 22:
                if (event.getStatus() == AtCallback.STATUS_SUCCESS) {
                    byte[] payload = event.getPayload();
                    if (payload != null && payload.length >= 1) {
                        // Example: commandId 22, status 0 and payload {0x02} set codecMode to 2,
                        // then callbacks receive INDICATOR_CODEC_MODE.
                        getDeviceInfo().setCodecMode(payload[0]);
                    }
                }
                notifyDeviceInfoChanged(event.getStatus(), AtDeviceInfo.INDICATOR_CODEC_MODE);
                return true;
            case 23:
                if (event.getStatus() == AtCallback.STATUS_SUCCESS) {
                    byte[] payload = event.getPayload();
                    if (payload != null && payload.length >= 1) {
                        getDeviceInfo().setStreamingCodec(payload[0]);
                    }
                }
                notifyDeviceInfoChanged(event.getStatus(), AtDeviceInfo.INDICATOR_STREAMING_CODEC);
                return true;
            case 12:
            case 13:
                if (event.getStatus() == AtCallback.STATUS_SUCCESS) {
                    byte[] payload = event.getPayload();
                    if (payload != null && payload.length >= 1) {
                        getDeviceInfo().setKeyAssignPattern(payload[0]);
                    }
                }
                notifyDeviceInfoChanged(event.getStatus(), AtDeviceInfo.INDICATOR_KEY_ASSIGN_MODE);
                return true;
            case 41:
            case 42:
                if (event.getStatus() == AtCallback.STATUS_SUCCESS) {
                    byte[] payload = event.getPayload();
                    if (payload != null && payload.length >= 1) {
                        getDeviceInfo().setVoiceAssistant(payload[0]);
                    }
                }
                notifyDeviceInfoChanged(event.getStatus(), AtDeviceInfo.INDICATOR_VOICE_ASSISTANT);
                return true;
            // Boot mode responses have no cache field, so only the status and indicator are passed
            // on.
            case 24:
                notifyDeviceInfoChanged(event.getStatus(), AtDeviceInfo.INDICATOR_BOOT_MODE);
                return true;
            case 47:
            case 48:
                if (event.getStatus() == AtCallback.STATUS_SUCCESS) {
                    byte[] payload = event.getPayload();
                    if (payload != null && payload.length >= 1) {
                        getDeviceInfo().setVolumeStep(payload[0]);
                    }
                }
                notifyDeviceInfoChanged(event.getStatus(), AtDeviceInfo.INDICATOR_VOLUME_STEP);
                return true;
            case 49:
            case 50:
            case 51:
                if (event.getStatus() == AtCallback.STATUS_SUCCESS) {
                    byte[] payload = event.getPayload();
                    if (payload != null && payload.length >= 1) {
                        // A payload byte of 0x0A stores volumeLevel 10. Because the byte is
                        // signed, 0x80 stores -128.
                        getDeviceInfo().setVolumeLevel(payload[0]);
                    }
                }
                notifyDeviceInfoChanged(event.getStatus(), AtDeviceInfo.INDICATOR_VOLUME_LEVEL);
                return true;
            case 52:
            case 53:
                if (event.getStatus() == AtCallback.STATUS_SUCCESS) {
                    byte[] payload = event.getPayload();
                    if (payload != null && payload.length >= 1) {
                        getDeviceInfo().setVolumeBalance(payload[0]);
                    }
                }
                notifyDeviceInfoChanged(event.getStatus(), AtDeviceInfo.INDICATOR_VOLUME_BALANCE);
                return true;
            case 54:
            case 55:
            case 56:
                if (event.getStatus() == AtCallback.STATUS_SUCCESS) {
                    byte[] payload = event.getPayload();
                    if (payload != null && payload.length >= 1) {
                        getDeviceInfo().setMultipointStatus(payload[0]);
                    }
                }
                notifyDeviceInfoChanged(event.getStatus(), AtDeviceInfo.INDICATOR_MULTIPOINT_SETTING);
                return true;
            // Action responses carry no setting. Each maps to an Operation code and passes the
            // device status through unchanged.
            case 57:
                notifyOperationComplete(AtConstants.Operation.RESET_DEVICE, event.getStatus());
                return true;
            case 61:
                notifyOperationComplete(AtConstants.Operation.SAVE_EQ_PARAMETER, event.getStatus());
                return true;
            case 63:
                notifyOperationComplete(AtConstants.Operation.SET_EQ_NICK_NAME, event.getStatus());
                return true;
            case 58:
                notifyOperationComplete(AtConstants.Operation.AV_REMOTE_CONTROL, event.getStatus());
                return true;
            case 62: {
                // A failed read is reported as GET_EQ_NICK_NAME completion with the device's
                // status. onEqNicknameRead is not called.
                if (event.getStatus() != AtCallback.STATUS_SUCCESS) {
                    notifyOperationComplete(AtConstants.Operation.GET_EQ_NICK_NAME, event.getStatus());
                    return true;
                }

                byte[] payload = event.getPayload();
                // The payload is the EQ id, then a length byte, then that many ASCII bytes. For
                // {3, 4, 'R','o','c','k'}, onEqNicknameRead receives (3, "Rock").
                if (payload != null && payload.length >= 2) {
                    byte eqId = payload[0];
                    byte len = payload[1];
                    String eqName = null;
                    // The name stays null when the length is zero, when the payload holds fewer
                    // bytes than it claims, or when the signed length byte is above 127 and so
                    // reads as negative.
                    if (len > 0 && (payload.length >= (len + 2))) {
                        eqName = new String(payload, 2, len, StandardCharsets.US_ASCII);
                    }
                    if (mCallbacks != null && mCallbacks.size() > 0) {
                        for (AtCallback callback : mCallbacks) {
                            // eqId is a signed byte widened to int, so an id byte of 0x80 reaches
                            // the callback as -128.
                            callback.onEqNicknameRead(eqId, eqName);
                        }
                    } else {
                        ZLogger.v(false, "no callback registed");
                    }
                } else {
                    // A payload under two bytes cannot hold the id and length, so it is reported
                    // as a GET_EQ_NICK_NAME failure with STATUS_ERROR.
                    notifyOperationComplete(AtConstants.Operation.GET_EQ_NICK_NAME, AtCallback.STATUS_ERROR);
                }
                return true;
            }
            case 59:
            case 60:
                if (event.getStatus() == AtCallback.STATUS_SUCCESS) {
                    byte[] payload = event.getPayload();
                    if (payload != null && payload.length >= 1) {
                        getDeviceInfo().setAudioPromptControlStatus(payload[0]);
                    }
                }
                notifyDeviceInfoChanged(event.getStatus(), AtDeviceInfo.INDICATOR_AUDIO_PROMPT_CONTROL);
                return true;
            case 64:
            case 65:
            case 66:
                if (event.getStatus() == AtCallback.STATUS_SUCCESS) {
                    byte[] payload = event.getPayload();
                    if (payload != null && payload.length >= 1) {
                        getDeviceInfo().setLowLatencyMode(payload[0]);
                    }
                }
                notifyDeviceInfoChanged(event.getStatus(), AtDeviceInfo.INDICATOR_LOW_LATENCY_MODE);
                return true;
        }

        // Command ids not handled above return false and change neither the cache nor any
        // callback.
        return false;
    }
}
