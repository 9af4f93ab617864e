// Stand-in for the Umeng/agoo Oppo channel registrar OppoRegister (not served here): register(...) as App calls it.
// There is no vendor channel here, so it does nothing; nothing leaves the machine.
package org.android.agoo.oppo;

import android.content.Context;

public class OppoRegister {

    public static void register(Context context, String appKey, String appSecret) {
    }
}
