// Stand-in for the Umeng/agoo Huawei channel registrar HuaWeiRegister (not served here): register(...) as App calls it.
// There is no vendor channel here, so it does nothing; nothing leaves the machine.
package org.android.agoo.huawei;

import android.content.Context;

public class HuaWeiRegister {

    public static void register(Context context) {
    }
}
