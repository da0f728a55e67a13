// Stand-in for the Realtek SDK (not served by any registry): only the members this project calls.
package com.realsil.sdk.dfu.model;

/** What an OTA procedure is to do. */
public class DfuConfig {
    private String filePath;
    private String address;

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    // The headset takes every work mode it lists and checks nothing of the image, so the settings
    // below do not change the stand-in's transfer.
    public void setOtaWorkMode(int workMode) {}

    public void setProtocolType(int protocolType) {}

    public void setVpId(int vpId) {}

    public void setChannelType(int channelType) {}

    public void setAutomaticActiveEnabled(boolean enabled) {}

    public void setBatteryCheckEnabled(boolean enabled) {}

    public void setBreakpointResumeEnabled(boolean enabled) {}

    public void setVersionCheckEnabled(boolean enabled) {}

    public void setIcCheckEnabled(boolean enabled) {}

    public void setSectionSizeCheckEnabled(boolean enabled) {}

    public void setWaitActiveCmdAckEnabled(boolean enabled) {}

    public void setFlowControlEnabled(boolean enabled) {}

    public void setWaitDisconnectWhenEnterOtaMode(boolean enabled) {}
}
