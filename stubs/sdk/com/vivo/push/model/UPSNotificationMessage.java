// Stand-in for Vivo push's UPSNotificationMessage (not served here): the notification's params, as VivoMsgReceiver
// reads them.
package com.vivo.push.model;

import java.util.Map;

public class UPSNotificationMessage {

    private final Map<String, String> params;

    public UPSNotificationMessage(Map<String, String> params) {
        this.params = params;
    }

    public Map<String, String> getParams() {
        return params;
    }
}
