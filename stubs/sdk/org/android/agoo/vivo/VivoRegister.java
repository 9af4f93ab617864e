// Stand-in for the Umeng/agoo Vivo channel registrar VivoRegister (not served here): register(...) as App calls it.
// There is no vendor channel here, so it does nothing; nothing leaves the machine.
package org.android.agoo.vivo;

import android.content.Context;

public class VivoRegister {

    public static void register(Context context) {
    }
}
