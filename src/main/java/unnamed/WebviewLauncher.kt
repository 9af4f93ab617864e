/*
 * Starts WebviewActivity from the given context, passing the page address in the "url" extra.
 */
package unnamed

import android.content.Context
import android.content.Intent
import com.quaronor.rancher.activity.WebviewActivity

fun openWebview(ct : Context, url : String){
    var intent = Intent(ct,WebviewActivity::class.java)
    intent.putExtra("url",url)
    ct.startActivity(intent)
}
