package com.realsil.sdk.audioconnect.at;

public class AtConstants {
    public interface Operation {
        /**
         * save EQ parameter.
         */
        int SAVE_EQ_PARAMETER = 0x01;
        /**
         * get the nickname for the selected EQ.
         */
        int GET_EQ_NICK_NAME = 0x02;
        /**
         * set the nickname for the selected EQ.
         */
        int SET_EQ_NICK_NAME = 0x03;
        /**
         * perform Factory reset Command .
         */
        int RESET_DEVICE = 0x04;
        /**
         * Control Command for AV Remote.
         */
        int AV_REMOTE_CONTROL = 0x05;
    }

    public static final class KeyAssignPattern {
        /**
         * [Default], 1:Play/Pause, 2:NC Mode, 3:Call Control.
         */
        public static final byte KEY_ASSIGN_PATTERN_A = 0x01;
        /**
         * 1:Play/Pause, 2:Ambient Sound, 3:Call Control.
         */
        public static final byte KEY_ASSIGN_PATTERN_B = 0x02;
        /**
         * 1:Previous track, 2:Next track, 3:Play/Pause.
         */
        public static final byte KEY_ASSIGN_PATTERN_C = 0x03;
        /**
         * 1:Previous track, 2:Next track, 3:Call Control.
         */
        public static final byte KEY_ASSIGN_PATTERN_D = 0x04;
    }

    public static final class CodecMode {
        /**
         * [Default] Automatically selects an appropriate codec.
         */
        public static final byte AUTO = 0x00;
        /**
         * Forcibly set aptX or SBC.
         */
        public static final byte APTX_SBC = 0x01;
        /**
         * Forcibly set AAC or SBC.
         */
        public static final byte AAC_SBC = 0x02;
        /**
         * Forcibly set SBC.
         */
        public static final byte SBC = 0x03;
        /**
         * Forcibly set LDAC or SBC.
         */
        public static final byte LDAC_SBC = 0x04;
        /**
         * Forcibly set aptX HD or SBC.
         */
        public static final byte APTX_HD_SBC = 0x05;
        /**
         * Forcibly set aptX Adaptive or SBC.
         */
        public static final byte APTX_ADAPTIVE_SBC = 0x06;
        /**
         * Forcibly set LHDC or SBC.
         */
        public static final byte LHDC_SBC = 0x07;
    }

    public static final class StreamingCodec {
        /**
         * There is no streamingCodec. It is at the time of metapacket receive waiting, etc.
         */
        public static final byte NONE = 0x00;
        public static final byte SBC = 0x01;
        public static final byte AAC = 0x02;
        public static final byte APTX = 0x03;
        public static final byte APTX_LL = 0x04;
        public static final byte APTX_HD = 0x05;
        public static final byte LDAC = 0x06;
        public static final byte APTX_ADAPTIVE = 0x07;
        public static final byte LHDC = 0x08;
    }

    public static final class BootMode {
        /**
         * Normal startup (Single OTA ready).
         */
        public static final byte NORMAL = 0x01;
        /**
         * Dual OTA startup.
         */
        public static final byte UPGRADE = 0x02;
    }

    public static final class VoiceAssistant {
        public static final byte DISABLED = 0x00;
        public static final byte AMA = 0x01;
        public static final byte BISTO = 0x02;
    }

    public static final class AvFunctions {
        /**
         * Skip Forward.
         */
        public static final byte SKIP_FORWARD = 0x4B;
        /**
         * Skip Backward.
         */
        public static final byte SKIP_BACKWARD = 0x4C;
        /**
         * Play.
         */
        public static final byte PLAY = 0x44;
        /**
         * Stop.
         */
        public static final byte STOP = 0x45;
    }

    public static final class VolumeStep {
        /**
         * Unit 1/16.
         */
        public static final byte STEP_16 = 0x00;
        /**
         * Unit 1/32.
         */
        public static final byte STEP_32 = 0x01;
        /**
         * Unit 1/64.
         */
        public static final byte STEP_64 = 0x02;
    }

    public static final class TwsMode {
        /**
         * Ready for connect to other TWS device.
         */
        public static final byte IDLE = 0x00;
        /**
         * Connecting to other TWS device.
         */
        public static final byte CONNECTING = 0x01;
    }

    public static final class AutoPowerOffState {
        public static final byte OFF = 0x00;
        public static final byte ON = 0x01;
    }
}
