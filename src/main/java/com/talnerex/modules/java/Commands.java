/*
 * Holds the GAIA vendor ID, the command ID and the payload type bytes that the modules use to
 * build and read packets. The locator builds its beep request from AT_VENDOR, AT_COMMAND,
 * AT_PAYLOAD_0 and Payload_FindYourAT.
 */
package com.talnerex.modules.java;

public class Commands {
    public static int AT_VENDOR = 0x000A;
    public static int AT_COMMAND = 0x0800;

    /**
     * A request payload begins with this byte, and the payload type byte comes second.
     */
    public static byte AT_PAYLOAD_0 = 0x00;
    public static byte PAYLOAD_GET_INFO = 0x01;
    public static byte PAYLOAD_SUCCESS = 0x00;
    public static byte Payload_Set_DeviceName = 0x0B;
    public static byte PAYLOAD_GET_KEYASSIGN = 0x0C;
    public static byte PAYLOAD_SET_KEYASSIGN = 0x0D;
    public static byte PAYLOAD_AVRCP_GET_PLAYING_SONG = 0x20;

    public static byte Payload_GetCodec = 0x15;
    public static byte Payload_GetStreamingCodec = 0x17;
    public static byte Payload_SetCodec = 0x16;
    /**
     * Sent as the second payload byte before a volume byte. When a reply with AT_COMMAND carries
     * this value at offset 1, the locator schedules its next beep step.
     */
    public static byte Payload_FindYourAT = 0x12;
    public static byte Payload_ChangeName_1 = 0x19;
    public static byte Payload_ChangeName_2 = 0x1A;
    public static byte Payload_ChangeName_3 = 0x1B;

    // ambience mode : PAYLOAD
    public static final byte PAYLOAD_GET_AMBIENCE_MODE = 0x1C;
    public static final byte PAYLOAD_SET_AMBIENCE_MODE = 0x1D;
    public static final byte PAYLOAD_SEND_AMBIENCE_MODE = 0x1E;
    public static final byte PAYLOAD_SEND_QHT_STATE = 0x1F;

    // slave : payload
    public static final byte PAYLOAD_GET_SLAVE_STATE = 0x20;
    public static final byte PAYLOAD_SEND_SLAVE_STATE = 0x22;
  }
