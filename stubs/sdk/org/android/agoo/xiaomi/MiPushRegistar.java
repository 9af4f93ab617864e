// Stand-in for the Umeng/agoo Xiaomi channel registrar MiPushRegistar (not served here): register(...) as App calls it.
// There is no vendor channel here, so it does nothing; nothing leaves the machine.
package org.android.agoo.xiaomi;

import android.content.Context;

public class MiPushRegistar {

    public static void register(Context context, String appId, String appKey) {
    }
}
