// Stand-in for the Realtek SDK (not served by any registry): only the members this project calls.
package com.realsil.sdk.dfu.model;

/** Progress of an OTA: the file being sent (of how many) and its percentage sent. */
public class DfuProgressInfo {
    private final int currentFileIndex;
    private final int maxFileCount;
    private final int progress;

    public DfuProgressInfo(int currentFileIndex, int maxFileCount, int progress) {
        this.currentFileIndex = currentFileIndex;
        this.maxFileCount = maxFileCount;
        this.progress = progress;
    }

    public int getCurrentFileIndex() {
        return currentFileIndex;
    }

    public int getMaxFileCount() {
        return maxFileCount;
    }

    public int getProgress() {
        return progress;
    }
}
