// Stand-in for Meizu push's MzPushMessage (not served here): a notification's content, as MeizuMsgReceiver reads it.
package com.meizu.cloud.pushsdk.handler;

/**
 * Carries only the content; Meizu's MzPushMessage also has a title, a notify id and self-defined
 * content.
 */
public class MzPushMessage {

    private final String content;

    public MzPushMessage(String content) {
        this.content = content;
    }

    public String getContent() {
        return content;
    }
}
