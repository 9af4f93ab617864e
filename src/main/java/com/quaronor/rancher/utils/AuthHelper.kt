/*
 * Asks the server for the user's auth info and tells an AuthListener whether the real-name check
 * passes. It passes only when a value arrives with both the true name and the ID card number
 * present and non-empty. An error, or a completion with no value, counts as a failure, and an
 * error also shows its message as a toast.
 */
package com.quaronor.rancher.utils

import android.content.Context
import com.quaronor.rancher.bean.UserInfoBean
import com.quaronor.rancher.http.api.HttpUtil

class AuthHelper {

    interface AuthListener {
        fun onAuthPassed()
        fun onAuthFailed()
    }

    companion object {
        fun checkAuthInfo(context: Context, listener: AuthListener) {
            HttpUtil.getData("user/getAuthInfo", HashMap(), UserInfoBean::class.java)
                    .subscribe(AuthCallback(listener, context))

        }


        /**
         * Each emitted value gives exactly one listener call.
         */
        class AuthCallback(private val listener: AuthHelper.AuthListener, private val context: Context) : SimpleObserver<Any>() {
            // A stream that completes without a value (code "2": no login) fails; after a value, completion says nothing more.
            private var answered = false

            override fun onNext(o: Any) {
                answered = true
                handleUserInfo(o as UserInfoBean)
            }

            fun handleUserInfo(t: UserInfoBean) {

                val trueName: String? = t.trueName
                val identityCard: String? = t.identityCard

                // Null and empty count alike: a set name with an identityCard of "" fails.
                if (trueName == null || identityCard == null || trueName.isEmpty() || identityCard.isEmpty()) {
                    listener.onAuthFailed()
                    return
                } else {
                    listener.onAuthPassed()
                }
            }

            override fun onComplete() {
                super.onComplete()
                if (!answered) listener.onAuthFailed()
            }

            override fun onError(e: Throwable) {
                listener.onAuthFailed()
                ToastUtil.showToast(context, e.message)
            }

        }
    }


}
