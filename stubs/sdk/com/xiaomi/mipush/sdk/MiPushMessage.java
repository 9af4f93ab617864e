// Stand-in for Xiaomi push's MiPushMessage (not served here): a received message's content, as MiMsgReceiver reads it.
package com.xiaomi.mipush.sdk;

public class MiPushMessage {

    private final String content;

    public MiPushMessage(String content) {
        this.content = content;
    }

    public String getContent() {
        return content;
    }
}
