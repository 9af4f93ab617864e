// Stand-in for Oppo push's PushService (not served here): the Service OppoMsgReceiver extends. Started with
// ACTION, it turns the intent into a message by EXTRA_TYPE (TYPE_APP: AppMessage, TYPE_COMMAND: CommandMessage,
// TYPE_SPT_DATA: SptDataMessage, content in EXTRA_CONTENT) and hands it to the matching processMessage.
package com.coloros.mcssdk;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.coloros.mcssdk.mode.AppMessage;
import com.coloros.mcssdk.mode.CommandMessage;
import com.coloros.mcssdk.mode.SptDataMessage;

public class PushService extends Service {

    public static final String ACTION = "com.coloros.mcssdk.MESSAGE";

    public static final String EXTRA_TYPE = "type";
    public static final String TYPE_APP = "app";
    public static final String TYPE_COMMAND = "command";
    public static final String TYPE_SPT_DATA = "spt_data";

    public static final String EXTRA_CONTENT = "content";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String type = intent.getStringExtra(EXTRA_TYPE);
            if (TYPE_APP.equals(type)) {
                processMessage(this, new AppMessage(intent.getStringExtra(EXTRA_CONTENT)));
            } else if (TYPE_COMMAND.equals(type)) {
                processMessage(this, new CommandMessage());
            } else if (TYPE_SPT_DATA.equals(type)) {
                processMessage(this, new SptDataMessage(intent.getStringExtra(EXTRA_CONTENT)));
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void processMessage(Context context, AppMessage message) {
    }

    public void processMessage(Context context, CommandMessage message) {
    }

    public void processMessage(Context context, SptDataMessage message) {
    }
}
