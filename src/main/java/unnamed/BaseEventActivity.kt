/*
 * Extends the base screen to receive String tags over the default EventBus. It registers in
 * initData, after the layout is set, and unregisters in onDestroy. Posted strings arrive on the
 * main thread in call. Only the refresh tag is routed to the abstract onRefresh, and every other
 * tag is ignored here. The companion exposes the tag values through read-only getters.
 */
package unnamed

import android.os.Bundle
import android.view.View

import java.util.HashMap

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

abstract class BaseEventActivity : BaseActivity() {

    /**
     * Shadows the base class's private cache. The override below uses only this map, so the base
     * map stays empty for this class and its subclasses.
     */
    private val viewCache = HashMap<Int, View?>()

    override fun initData(saveInstanceState: Bundle?) {
        super.initData(saveInstanceState)
        // EventBus requires a @Subscribe method on the registered object, which call supplies.
        // Registering the same object twice throws, so initData must run once per instance.
        EventBus.getDefault().register(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }


    override fun findViewCached(id: Int): View? {
        return viewCache.getOrPut(id, {findViewById(id)})
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun call(tag: String) {
        when (tag){
            REFRESH_TAG ->onRefresh(tag)
        }
    }

    abstract fun onRefresh(refreshTag: String)

    companion object {
        // The getters return the private values, so outside code can read the tags but cannot
        // change them.
        val refreshTag: String
            get() = REFRESH_TAG

        val loadMoreTag: String
            get() = LOAD_MORE_TAG

        val loginFailTag: String
            get() = LOGIN_FAIL_TAG

        val loginSuccessTag: String
            get() = LOGIN_SUCCESS_TAG

        val logoutTag: String
            get() = LOGOUT_TAG

        val finishTag: String
            get() = FINISH_TAG

        val exitTag: String
            get() = EXIT_TAG

        val unsubscribeTag: String
            get() = UNSUBSCRIBE_TAG

        private var NO_REFRESH_TAG = "NO_refresh"

        private var REFRESH_TAG = "refresh"

        private var LOAD_MORE_TAG = "loadMore"

        private var LOGIN_FAIL_TAG = "faillogin"

        private var LOGIN_SUCCESS_TAG = "successlogin"

        private var LOGOUT_TAG = "logout"

        private var FINISH_TAG = "finish"

        private var EXIT_TAG = "exit"

        private var UNSUBSCRIBE_TAG = "unsubscribe"
    }
}
