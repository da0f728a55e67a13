// Stand-in for the Airoha SDK (not served by any registry): content of a device answer.
package com.airoha.sdk.api.message;

public class AirohaBaseMsg {
    private final Object mMsgContent;

    public AirohaBaseMsg(Object msgContent) {
        mMsgContent = msgContent;
    }

    public Object getMsgContent() {
        return mMsgContent;
    }
}
