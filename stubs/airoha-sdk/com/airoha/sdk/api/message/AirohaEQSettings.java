// Stand-in for the Airoha SDK (not served by any registry): one EQ preset as read from the device.
package com.airoha.sdk.api.message;

public class AirohaEQSettings {
    private final int mCategoryId;
    private final int mStatus;
    private final AirohaEQPayload mEqPayload;

    /** status is 1 for the preset that runs, 0 for the others. */
    public AirohaEQSettings(int categoryId, int status, AirohaEQPayload eqPayload) {
        mCategoryId = categoryId;
        mStatus = status;
        mEqPayload = eqPayload;
    }

    public int getCategoryId() {
        return mCategoryId;
    }

    public int getStatus() {
        return mStatus;
    }

    public AirohaEQPayload getEqPayload() {
        return mEqPayload;
    }
}
