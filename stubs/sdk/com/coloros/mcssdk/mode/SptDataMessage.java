// Stand-in for Oppo push's SptDataMessage (not served here): the message's content, as OppoMsgReceiver reads it.
package com.coloros.mcssdk.mode;

public class SptDataMessage {

    private final String content;

    public SptDataMessage(String content) {
        this.content = content;
    }

    public String getContent() {
        return content;
    }
}
