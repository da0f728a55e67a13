/*
 * Bridges JavaScript calls to an Airoha headset link. connect starts the SDK, registers this
 * object for connection status, and keeps the JS callback until onStatusChanged settles it. Once a
 * connection is reported, the module subscribes to the host's raw packets. onHostPacketReceived
 * then passes RACE responses, notifications and error replies to notifyOfCommand, which turns them
 * into JS events or settles the pending address promise. The outgoing methods build RACE frames
 * byte by byte and hand them to send; the pending callback and promise are shared fields, each
 * settled once and cleared.
 */
package com.talnerex.airoha;

import android.util.Log;

import com.airoha.liblinker.AirohaLinker;
import com.airoha.liblinker.host.HostDataListener;
import com.airoha.liblinker.host.TxScheduler;
import com.airoha.libutils.Converter;
import com.airoha.sdk.AirohaConnector;
import com.airoha.sdk.AirohaSDK;
import com.airoha.sdk.api.device.AirohaDevice;
import com.airoha.sdk.api.message.AirohaBaseMsg;
import com.airoha.sdk.api.utils.ConnectionProtocol;
import com.airoha.sdk.api.utils.ConnectionUUID;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;

import java.util.ArrayList;
import java.util.UUID;

/**
 * Serves as the JS module and also as the listener for SDK connection status and host packets,
 * holding one device target at a time.
 */
public class RNAirohaModule extends ReactContextBaseJavaModule implements
        HostDataListener, AirohaConnector.AirohaConnectionListener {

    private static final String TAG = "RNAirohaModule";

    /**
     * Service UUID passed to the SPP connection through mConnectionUUID; the BLE path connects
     * without it.
     */
    private static final UUID AUDIO_TECHNICA_UUID = UUID.fromString("DC7783C4-2950-4142-AD46-07A9889584D9");
    /**
     * Two-byte RACE id for feature/command frames: sendCommand writes it at bytes 4-5, and replies
     * carrying it or CUSTOM_CMD_TEST are emitted as onReceivedAirohaAtCommand.
     */
    private static final int CUSTOM_CMD_PRODUCT = 0x00;
    private static final int CUSTOM_CMD_TEST = 0x100;
    /**
     * RACE id whose reply notifyOfCommand emits as onReceivedAirohaCommand with a raceId field,
     * also settling the pending address promise.
     */
    private static final int GET_BR_EDR_ADDRESS = 0x0CD5;

    private static final int ROLE_SWITCH = 0x0CD7;

    /**
     * Every RACE frame starts with this indicator, then a type byte, then a little-endian two-byte
     * length counting the bytes after these four.
     */
    private static final byte RACE_INDICATOR = 0x05;
    private static final byte RACE_TYPE_CMD_NEED_RES = 0x5A;
    private static final byte RACE_TYPE_RESPONSE = 0x5B;
    private static final byte RACE_TYPE_NOTIFICATION = 0x5D;
    private static final byte RACE_TYPE_ERROR_CODE = 0x5E;

    /**
     * Values accepted by setConnectionMode; connect treats any value other than
     * CONNECTION_MODE_BLE as SPP.
     */
    private static final int CONNECTION_MODE_SPP = 1;
    private static final int CONNECTION_MODE_BLE = 2;

    /**
     * One device object is reused across connects; connect overwrites its target address, strategy
     * and protocol each time.
     */
    private AirohaDevice mAirohaDevice = new AirohaDevice();

    private int mConnectionMode = CONNECTION_MODE_SPP;

    /**
     * Set by connect and cleared by disconnect; send and isConnected treat null as not connected.
     */
    private AirohaLinker mAirohaLinker;
    private ReactApplicationContext mContext;
    /**
     * Pending connect result: non-null means a connect is in flight. It is nulled after each
     * invoke because a React Native callback may be invoked only once.
     */
    private Callback mConnectionCallback;
    /**
     * Pending address request, settled by the address reply, a too-short reply, a disconnect
     * status or disconnect().
     */
    private Promise mGetBrEdrAddress;

    private static final ConnectionUUID mConnectionUUID = new ConnectionUUID(AUDIO_TECHNICA_UUID);
    public RNAirohaModule(ReactApplicationContext reactContext) {
        super();
        this.mContext = reactContext;
    }

    @Override
    public String getName() {
        return "AirohaModule";
    }

    @ReactMethod
    @Override
    public void initialize() {

    }

    @ReactMethod
    public void dispose() {
        disconnect();
    }

    // Keep: Required for RN built in Event Emitter Calls.
    @ReactMethod
    public void addListener(String eventName) {

    }

    // Keep: Required for RN built in Event Emitter Calls.
    @ReactMethod
    public void removeListeners(Integer count) {

    }

    /**
     * Takes effect only for the next connect, which reads the mode when it starts.
     */
    @ReactMethod
    public void setConnectionMode(int mode) {
        mConnectionMode = mode;
    }

    @ReactMethod
    public void connect(String targetAddr, Callback callback) {
        // A second connect while one is pending gets false at once, and the earlier callback keeps
        // waiting.
        if (mConnectionCallback != null) {
            callback.invoke(false);
            return;
        }

        // The SDK is initialised on every connect because disconnect destroys it.
        AirohaSDK.getInst().init(mContext);
        AirohaConnector airohaConnector = AirohaSDK.getInst().getAirohaDeviceConnector();
        // Registering routes status codes to onStatusChanged, which later invokes the stored
        // callback.
        airohaConnector.registerConnectionListener(this);

        mAirohaDevice.setTargetAddr(targetAddr);
        if (mConnectionMode == CONNECTION_MODE_BLE) {
            mAirohaDevice.setApiStrategy(new RNAirohaStrategy());
            mAirohaDevice.setPreferredProtocol(ConnectionProtocol.PROTOCOL_LEA);

            airohaConnector.connect(mAirohaDevice);
        } else {
            mAirohaDevice.setApiStrategy(new RNAirohaStrategy());
            mAirohaDevice.setPreferredProtocol(ConnectionProtocol.PROTOCOL_SPP);

            airohaConnector.connect(mAirohaDevice, mConnectionUUID);
        }
        // The callback is stored rather than invoked, since the result arrives later through
        // onStatusChanged.
        mAirohaLinker = airohaConnector.getAirohaLinker();
        mConnectionCallback = callback;
    }

    @ReactMethod
    public void disconnect() {
        // Pending requests fail first, so JS never keeps waiting on a connection that is being
        // torn down.
        if (mConnectionCallback != null) {
            mConnectionCallback.invoke(false);
            mConnectionCallback = null;
        }

        if (mGetBrEdrAddress != null) {
            mGetBrEdrAddress.reject(new Exception("Failed to getBrEdrAddress"));
            mGetBrEdrAddress = null;
        }

        AirohaConnector airohaConnector = AirohaSDK.getInst().getAirohaDeviceConnector();
        if (airohaConnector != null) {
            airohaConnector.unregisterConnectionListener(this);
            airohaConnector.disconnect();
        }

        if (mAirohaLinker != null) {
            mAirohaLinker.releaseResource(mAirohaDevice.getTargetAddr());
            mAirohaLinker = null;
        }

        // After this the SDK must be initialised again, which connect does.
        AirohaSDK.getInst().destroy();
    }

    @ReactMethod
    public void isConnected(Promise promise) {
        promise.resolve(mAirohaLinker != null && mAirohaLinker.isConnected(mAirohaDevice.getTargetAddr()));
    }

    @ReactMethod
    public void sendCommand(int featureId, int commandId, ReadableArray payloadArray) {
        // Frame layout: the four-byte header, the product id, the feature byte, the command byte,
        // then the payload. The length field excludes the header. For example, feature 3, command
        // 4 and payload [1, 2] give ten bytes: 05 5A 06 00 00 00 03 04 01 02.
        int payloadLength = payloadArray.size() + 8;
        byte payloads[] = new byte[payloadLength];
        payloads[0] = RACE_INDICATOR;
        payloads[1] = RACE_TYPE_CMD_NEED_RES;

        payloadLength = payloadArray.size() + 4;

        payloads[2] = (byte) (payloadLength);
        payloads[3] = (byte) ((payloadLength >> 8) & 0xff);
        payloads[4] = (byte) (CUSTOM_CMD_PRODUCT & 0xff);
        payloads[5] = (byte) (CUSTOM_CMD_PRODUCT >> 8 & 0xff);
        payloads[6] = (byte) featureId;
        payloads[7] = (byte) commandId;

        // Each JS number keeps only its low byte, so 256 is sent as 00 and -1 as FF.
        for (int i = 0; i < payloadArray.size(); i++) {
            payloads[i + 8] = (byte) (payloadArray.getInt(i) & 0xff);
        }

        Log.w(TAG, "customSendCommand=" + Converter.byte2HexStr(payloads));
        send(payloads);
    }

    @ReactMethod
    public void sendAirohaCommand(int commandId, ReadableArray payloadArray) {
        // Header, then the little-endian two-byte command id, then the payload. For example,
        // command 0x0CD7 with payload [9] gives 05 5A 03 00 D7 0C 09.
        int payloadLength = payloadArray.size() + 6;
        byte payloads[] = new byte[payloadLength];
        payloads[0] = RACE_INDICATOR;
        payloads[1] = RACE_TYPE_CMD_NEED_RES;

        payloadLength = payloadArray.size() + 2;

        payloads[2] = (byte) (payloadLength);
        payloads[3] = (byte) ((payloadLength >> 8) & 0xff);
        payloads[4] = (byte) (commandId & 0xff);
        payloads[5] = (byte) (commandId >> 8 & 0xff);

        for (int i = 0; i < payloadArray.size(); i++) {
            payloads[i + 6] = (byte) (payloadArray.getInt(i) & 0xff);
        }

        Log.w(TAG, "sendCommand=" + Converter.byte2HexStr(payloads));
        send(payloads);
    }

    @ReactMethod
    public void getBrEdrAddress(Promise promise) {
        // Only one address request may be pending; a second call is rejected while the first stays
        // pending.
        if (mGetBrEdrAddress != null) {
            promise.reject(new Exception("Failed to getBrEdrAddress"));
            return;
        }

        // Length 3 counts the two id bytes and one zero byte, giving the frame 05 5A 03 00 D5 0C
        // 00.
        int payloadLength = 3;
        byte payloads[] = new byte[payloadLength + 4];
        payloads[0] = RACE_INDICATOR;
        payloads[1] = RACE_TYPE_CMD_NEED_RES;
        payloads[2] = (byte) payloadLength;
        payloads[3] = (byte) ((payloadLength >> 8) & 0xff);
        payloads[4] = (byte) (GET_BR_EDR_ADDRESS & 0xff);
        payloads[5] = (byte) (GET_BR_EDR_ADDRESS >> 8 & 0xff);
        payloads[6] = 0x00;
        Log.w(TAG, "sendCommand=" + Converter.byte2HexStr(payloads));
        // The promise is stored only after the frame reaches a host, so a failed send rejects at
        // once and leaves no stale pending request.
        if (!send(payloads)) {
            promise.reject(new Exception("Failed to getBrEdrAddress"));
            return;
        }
        mGetBrEdrAddress = promise;
    }

    /**
     * Returns false when there is no linker or no host for the current target; the frame is not
     * kept for a later retry.
     */
    private boolean send(byte[] payload) {
        if (mAirohaLinker == null)
            return false;

        if (mAirohaLinker.getHost(mAirohaDevice.getTargetAddr()) == null)
            return false;

        mAirohaLinker.getHost(mAirohaDevice.getTargetAddr()).send(payload);
        return true;
    }

    private void notifyOfCommand(byte[] receivedData) {
        // The RACE id is read little-endian from bytes 4 and 5; for example, D5 0C gives 0x0CD5.
        int race = ((receivedData[5] << 8) & 0xFF00) + (receivedData[4] & 0xFF);
        switch (race) {
            case CUSTOM_CMD_PRODUCT:
            case CUSTOM_CMD_TEST:
            {
                // A reply without feature and command id (length field below four) is not reported.
                if (receivedData.length < 8)
                    break;
                WritableMap params = Arguments.createMap();
                int featureId = receivedData[6] & 0xFF;
                int commandId = receivedData[7] & 0xFF;
                // The RACE type byte lets JS tell a response (0x5B) from a notification (0x5D) or
                // an error reply (0x5E).
                int type = receivedData[1] & 0xFF;

                // The length field minus the two id bytes and the feature and command bytes gives
                // the payload size. For example, a length of 6 copies two bytes starting at offset
                // 8.
                int payloadLength = ((receivedData[3] << 8) & 0x000000FF00) + (receivedData[2] & 0xFF);
                payloadLength -= 4;

                byte[] payload = new byte[payloadLength];
                System.arraycopy(receivedData, 8, payload, 0, payloadLength);
                ArrayList<Integer> integers = new ArrayList<Integer>();

                for (int i = 0; i < payload.length; ++i) {
                    integers.add(payload[i] & 0xFF);
                }
                WritableArray argumentArray = Arguments.fromList(integers);

                params.putInt("featureId", featureId);
                params.putInt("commandId", commandId);
                params.putInt("type", type);
                params.putArray("payload", argumentArray);
                Utils.sendEvent(mContext, "onReceivedAirohaAtCommand", params);
                break;
            }
            case GET_BR_EDR_ADDRESS:
            {
                // A reply without the six address bytes (e.g. an error reply) fails the request.
                if (receivedData.length < 14) {
                    if (mGetBrEdrAddress != null)
                        mGetBrEdrAddress.reject(new Exception("Failed to getBrEdrAddress"));
                    mGetBrEdrAddress = null;
                    break;
                }
                WritableMap params = Arguments.createMap();
                int type = receivedData[1] & 0xFF;
                // The address is always taken from offsets 8 to 13, which the length check above
                // guarantees exist.
                int payloadLength = 6;
                byte[] payload = new byte[payloadLength];

                System.arraycopy(receivedData, 8, payload, 0, payload.length);
                ArrayList<Integer> integers = new ArrayList<Integer>();
                for (int i = 0; i < payload.length; ++i) {
                    integers.add(payload[i] & 0xFF);
                }

                WritableArray argumentArray = Arguments.fromList(integers);
                params.putInt("raceId", GET_BR_EDR_ADDRESS);
                params.putInt("type", type);
                params.putArray("payload", argumentArray);
                // The raw bytes are emitted even with no pending promise, so listeners see every
                // address reply.
                Utils.sendEvent(mContext, "onReceivedAirohaCommand", params);
                if (mGetBrEdrAddress != null) {
                    // Formats the bytes in received order as uppercase hex pairs; for example, 00
                    // 1A 2B 3C 4D 5E becomes 00:1A:2B:3C:4D:5E.
                    mGetBrEdrAddress.resolve(String.format("%02X:%02X:%02X:%02X:%02X:%02X", payload[0], payload[1], payload[2], payload[3], payload[4], payload[5]));
                    mGetBrEdrAddress = null;
                }
                break;
            }
            case ROLE_SWITCH:
            {
                WritableMap params = Arguments.createMap();
                int type = receivedData[1] & 0xFF;
                ArrayList<Integer> integers = new ArrayList<Integer>();
                // Role-switch replies are reported with an empty payload; only the type byte is
                // passed on.
                WritableArray argumentArray = Arguments.fromList(integers);

                params.putInt("raceId", ROLE_SWITCH);
                params.putInt("type", type);
                params.putArray("payload", argumentArray);
                Utils.sendEvent(mContext, "onReceivedAirohaCommand", params);
                break;
            }
            default:
                break;
        }
    }

    @Override
    public boolean onHostPacketReceived(byte[] bytes) {
        Log.w(TAG, "onHostPacketReceived = " + Converter.byte2HexStr(bytes));
        // Only RACE frames of type response, notification or error reach notifyOfCommand; command
        // frames (0x5A) are ignored.
        if (bytes[0] == RACE_INDICATOR) {
            switch (bytes[1]) {
                case RACE_TYPE_NOTIFICATION:
                case RACE_TYPE_RESPONSE:
                case RACE_TYPE_ERROR_CODE:
                    notifyOfCommand(bytes);
                default:
                    break;
            }
        }
        return false;
    }

    @Override
    public void onDataReceived(AirohaBaseMsg airohaBaseMsg) {

    }

    @Override
    public void onStatusChanged(int status) {
        Log.w(TAG, "status = " + status);

        // 1012: connected; 1021, 1031, 1033: connection not established; 1022: disconnected
        switch (status) {
            case 1012:
            {
                // Subscribing here rather than in connect means packets arrive only once a
                // connection is reported; the tag keys this listener on the host.
                mAirohaLinker.getHost(mAirohaDevice.getTargetAddr()).addHostDataListener(TAG, this);
                if (mConnectionCallback != null) {
                    mConnectionCallback.invoke(true);
                    mConnectionCallback = null;
                }
            }
                break;
            case 1021:
            case 1031:
            case 1033:
            {
                if (mConnectionCallback != null) {
                    mConnectionCallback.invoke(false);
                    mConnectionCallback = null;
                }

            }
                break;
            case 1022:
            {
                // The disconnect event is emitted whether or not a request is pending; any pending
                // connect or address request then fails.
                Utils.sendEvent(mContext, "onAirohaDeviceDisconnected", null);
                if (mConnectionCallback != null) {
                    mConnectionCallback.invoke(false);
                    mConnectionCallback = null;
                }
                if (mGetBrEdrAddress != null) {
                    mGetBrEdrAddress.reject(new Exception("Failed to getBrEdrAddress"));
                    mGetBrEdrAddress = null;
                }
            }
                break;
        }
    }

    @Override
    public void onHostScheduleTimeout(TxScheduler.ITxScheduledData iTxScheduledData) {

    }


}
