// Stand-in for Oppo push's AppMessage (not served here): the message's content, as OppoMsgReceiver reads it.
package com.coloros.mcssdk.mode;

public class AppMessage {

    private final String content;

    public AppMessage(String content) {
        this.content = content;
    }

    public String getContent() {
        return content;
    }
}
