// Stand-in for the Umeng/agoo Meizu channel registrar MeizuRegister (not served here): register(...) as App calls it.
// There is no vendor channel here, so it does nothing; nothing leaves the machine.
package org.android.agoo.mezu;

import android.content.Context;

public class MeizuRegister {

    public static void register(Context context, String appId, String appKey) {
    }
}
