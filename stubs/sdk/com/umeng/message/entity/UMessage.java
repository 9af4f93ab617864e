// Stand-in for Umeng push's UMessage (not served here): the message's custom text, the one field the app reads.
package com.umeng.message.entity;

public class UMessage {

    public String custom;

    public UMessage(String custom) {
        this.custom = custom;
    }

    @Override
    public String toString() {
        return "UMessage{custom=" + custom + "}";
    }
}
