// Stand-in for the Realtek SDK (not served by any registry): only the members this project calls.
package com.realsil.sdk.dfu.model;

import com.realsil.sdk.dfu.image.wrapper.SocImageWrapper;

import java.util.List;

/** What the headset reports of itself when the DFU link is made. */
public class OtaDeviceInfo {
    public final int protocolType;
    private final int activeBank;
    private final List<SocImageWrapper> images;

    public OtaDeviceInfo(int protocolType, int activeBank, List<SocImageWrapper> images) {
        this.protocolType = protocolType;
        this.activeBank = activeBank;
        this.images = images;
    }

    public List<SocImageWrapper> getImageVersionInfos() {
        return images;
    }

    /** Null when the headset has no app UI parameter image. */
    public SocImageWrapper getAppUiParameterVersion() {
        for (SocImageWrapper image : images) {
            if (image.getImageId() == SocImageWrapper.APP_UI_PARAMETER) {
                return image;
            }
        }
        return null;
    }

    public int getActiveBank() {
        return activeBank;
    }
}
