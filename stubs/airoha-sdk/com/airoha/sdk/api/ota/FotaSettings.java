// Stand-in for the Airoha SDK (not served by any registry): what a firmware update sends and how.
package com.airoha.sdk.api.ota;

public class FotaSettings {
    public enum FotaTypeEnum { Typical }

    public enum FotaTargetEnum { Single, Dual }

    public enum FotaModeEnum { Adaptive }

    private final FotaTargetEnum mFotaTarget;
    private final String mAgentFilePath;
    private final String mPartnerFilePath;

    /** The partner file goes to the second earbud of a Dual target. */
    public FotaSettings(FotaTypeEnum fotaType, FotaTargetEnum fotaTarget, String agentFilePath, String partnerFilePath) {
        mFotaTarget = fotaTarget;
        mAgentFilePath = agentFilePath;
        mPartnerFilePath = partnerFilePath;
    }

    public String[] getFilePaths() {
        return mFotaTarget == FotaTargetEnum.Dual
                ? new String[]{mAgentFilePath, mPartnerFilePath} : new String[]{mAgentFilePath};
    }

    // The stand-in has one type and mode and does not check the battery, so these change nothing.
    public void setFotaMode(FotaModeEnum fotaMode) {}

    public void setBatteryLevelThrd(int batteryLevelThrd) {}
}
