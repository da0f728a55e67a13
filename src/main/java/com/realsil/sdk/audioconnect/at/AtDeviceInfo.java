/*
 * Holds the last settings the device reported. AtModelClient.processEvent fills it from the first
 * byte of each successful response payload. The same object then goes to
 * AtCallback.onDeviceInfoChanged, together with an INDICATOR constant that names which field the
 * event concerned. Fields are public and also reachable through plain getters and setters. There
 * is no range checking, and a field stays zero until an event sets it.
 */
package com.realsil.sdk.audioconnect.at;

public final class AtDeviceInfo {
    /**
     * Passed as the indicator argument of onDeviceInfoChanged so a listener knows which field to
     * read. INDICATOR_BOOT_MODE has no matching field here, since boot mode events carry only a
     * status.
     */
    public static final int INDICATOR_NA = 0;
    public static final int INDICATOR_KEY_ASSIGN_MODE = 1;
    public static final int INDICATOR_CODEC_MODE = 2;
    public static final int INDICATOR_STREAMING_CODEC = 3;
    public static final int INDICATOR_BOOT_MODE = 4;
    public static final int INDICATOR_VOICE_ASSISTANT = 5;
    public static final int INDICATOR_VOLUME_STEP = 6;
    public static final int INDICATOR_VOLUME_LEVEL = 7;
    public static final int INDICATOR_VOLUME_BALANCE = 8;
    public static final int INDICATOR_MULTIPOINT_SETTING = 9;
    public static final int INDICATOR_AUDIO_PROMPT_CONTROL = 10;
    public static final int INDICATOR_LOW_LATENCY_MODE = 11;

    public byte keyAssignPattern;
    public byte codecMode;
    public byte streamingCodec;
    public byte voiceAssistant;
    public byte volumeStep;
    /**
     * These two are int, but processEvent stores a single signed payload byte into them, so a
     * device byte of 0xF0 is held as -16, not 240.
     */
    public int volumeLevel;
    public int volumeBalance;
    public byte multipointStatus;
    public byte audioPromptControlStatus;
    public byte lowLatencyMode;

    public byte getAudioPromptControlStatus() {
        return audioPromptControlStatus;
    }

    public byte getCodecMode() {
        return codecMode;
    }

    public byte getKeyAssignPattern() {
        return keyAssignPattern;
    }

    public byte getLowLatencyMode() {
        return lowLatencyMode;
    }

    public byte getMultipointStatus() {
        return multipointStatus;
    }

    public byte getStreamingCodec() {
        return streamingCodec;
    }

    public byte getVoiceAssistant() {
        return voiceAssistant;
    }

    public int getVolumeBalance() {
        return volumeBalance;
    }

    public int getVolumeLevel() {
        return volumeLevel;
    }

    public byte getVolumeStep() {
        return volumeStep;
    }

    public void setAudioPromptControlStatus(byte audioPromptControlStatus) {
        this.audioPromptControlStatus = audioPromptControlStatus;
    }

    public void setCodecMode(byte codecMode) {
        this.codecMode = codecMode;
    }

    public void setKeyAssignPattern(byte keyAssignPattern) {
        this.keyAssignPattern = keyAssignPattern;
    }

    public void setLowLatencyMode(byte lowLatencyMode) {
        this.lowLatencyMode = lowLatencyMode;
    }

    public void setMultipointStatus(byte multipointStatus) {
        this.multipointStatus = multipointStatus;
    }

    public void setStreamingCodec(byte streamingCodec) {
        this.streamingCodec = streamingCodec;
    }

    public void setVoiceAssistant(byte voiceAssistant) {
        this.voiceAssistant = voiceAssistant;
    }

    public void setVolumeBalance(int volumeBalance) {
        this.volumeBalance = volumeBalance;
    }

    public void setVolumeLevel(int volumeLevel) {
        this.volumeLevel = volumeLevel;
    }

    public void setVolumeStep(byte volumeStep) {
        this.volumeStep = volumeStep;
    }
}
