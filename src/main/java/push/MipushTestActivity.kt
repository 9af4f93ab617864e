/*
 * Shows the mipush layout and logs push extras. On creation it logs the launching intent's "KEY1"
 * extra. For each message handed over by the notification-click base class, it logs the "body" and
 * "KEY1" extras. Nothing is stored or shown in the layout.
 */
package push

import android.content.Intent
import android.os.Bundle
import android.util.Log

import com.quaronor.rancher.R
import com.umeng.message.UmengNotifyClickActivity

/**
 * 另一个Activity
 */
class MipushTestActivity : UmengNotifyClickActivity(){
    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        setContentView(R.layout.activity_mipush)
        intent.run {
            if (hasExtra("KEY1")) {
                Log.i("TAG1","MipushTestActivity onCreate=" + getStringExtra("KEY1") )
            }
        }

    }

    override fun onMessage(intent: Intent?) {
        // The base class handles the message first, so its work is done before these extras are
        // logged.
        super.onMessage(intent)
        intent!!.run {
            if (hasExtra("body")) {
                Log.i("TAG1","MipushTestActivity onMessage=" + getStringExtra("body") )
            }
            if (hasExtra("KEY1")) {
                Log.i("TAG1","MipushTestActivity onMessage=" + getStringExtra("KEY1") )
            }
        }

    }
    companion object {
        private val className = MipushTestActivity::class.java.name
    }
}
