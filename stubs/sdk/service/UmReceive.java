// Stand-in for the push SDK's UmReceive receiver (not served here): UmengUtils creates it and registers it
// with an empty IntentFilter, so no broadcast reaches it; it only has to be a BroadcastReceiver.
package service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class UmReceive extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
