// Stand-in for the Realtek SDK (not served by any registry): only the members this project calls.
package com.realsil.sdk.dfu.image.wrapper;

/** One image on the headset: which image it is and its version. */
public class SocImageWrapper {
    public static final int APP_UI_PARAMETER = 3;

    private final int imageId;
    private final int imageVersion;

    public SocImageWrapper(int imageId, int imageVersion) {
        this.imageId = imageId;
        this.imageVersion = imageVersion;
    }

    public int getImageId() {
        return imageId;
    }

    public int getImageVersion() {
        return imageVersion;
    }
}
