/*
 * Handles Xiaomi push callbacks: pass-through messages and notification clicks open non-empty
 * content through AppUtils.openBeanUrl, and command results are logged and, when resultCode is 0,
 * copied into per-instance fields. Those fields keep the registration id, alias, topic and
 * accept-time window from the latest successful command of each kind.
 */
package com.quaronor.rancher

import android.content.Context
import android.util.Log
import com.quaronor.rancher.utils.AppUtils
import com.xiaomi.mipush.sdk.MiPushCommandMessage
import com.xiaomi.mipush.sdk.MiPushMessage
import com.xiaomi.mipush.sdk.PushMessageReceiver

class MiMsgReceiver: PushMessageReceiver() {

    /**
     * Each of these holds an argument of the last successful matching command, or stays null until
     * one arrives.
     */
    private var mRegId: String? = null
    private var passThroughText: String? = null
    private var mTopic: String? = null
    private var mAlias: String? = null
    private var mAcceptTime: String? = null
    private var mAcceptTimeEnd: String? = null
    private val lastCode = -1L

    override fun onReceivePassThroughMessage(context: Context?, message: MiPushMessage?) {
        Log.i("TAG1", "MiMsgReceiver  onReceivePassThroughMessagem Message${passThroughText}")
        // message is forced non-null, so a null message throws; context is only forced when the
        // content is non-empty.
        if (message!!.content.isNotEmpty()){
            AppUtils.openBeanUrl(context!!, message.content)
        }
    }

    override fun onNotificationMessageClicked(context: Context?, message: MiPushMessage?) {
        Log.i("TAG1", "MiMsgReceiver  onNotificationMessageClicked content=${message!!.content}")
        if (message.content.isNotEmpty()){
            AppUtils.openBeanUrl(context!!, message.content)
        }
    }

    override fun onNotificationMessageArrived(context: Context?, message: MiPushMessage?) {
        Log.i("TAG1", "MiMsgReceiver onNotificationMessageArrived")
    }

    override fun onReceiveRegisterResult(context: Context?, command: MiPushCommandMessage?) {
        val cmd = command!!.command
        val arguments = command.commandArguments
        // First argument, or null when the list is null or empty.
        val cmdArg1 = if (arguments != null && arguments.size > 0) arguments[0] else null
        if ("register" == cmd) {
            // Only a resultCode of 0 updates mRegId; any other code leaves the previous value.
            if (command.resultCode == 0L) {
                mRegId = cmdArg1
                // On success with no arguments, cmdArg1 is null and logged as such.
                Log.i("TAG1","小米渠道推送注册成功  cmdArg1=${cmdArg1}")
            }
        }
    }

    override fun onCommandResult(context: Context?, message: MiPushCommandMessage?) {
        Log.i("TAG1", "MiMsgReceiver onCommandResult")

        val command = message!!.command
        Log.i("TAG1","                       \n" +
                "MiMsgReceiver onCommandResult1111  command=$command \n" +
                "Reason=${message.reason} \n" +
                "Category=${message.category} \n" +
                "CommandArguments=${message.commandArguments}\n" +
                " list size=${message.commandArguments?.size} \n" +
                "list 0=${message.commandArguments?.firstOrNull()}              ")

        val arguments = message.commandArguments
        val cmdArg1 = if (arguments != null && arguments.size > 0) arguments[0] else null
        // For arguments ["a", "b"], cmdArg1 is "a" and cmdArg2 is "b"; for ["a"], cmdArg2 is null.
        val cmdArg2 = if (arguments != null && arguments.size > 1) arguments[1] else null
        Log.i("TAG1","\n" +
                "cmdArg1=$cmdArg1\n  " +
                "cmdArg2=$cmdArg2" +
                "  code=${message.resultCode}")

        // Command names are matched exactly; an unmatched name or a nonzero resultCode changes no
        // field, but the logs above are written for every result.
        if ("register" == command) {
            if (message.resultCode == 0L) {
                //注册成功
                mRegId = cmdArg1
                Log.i("TAG1" , "MiMsgReceiver mRegId=${this.mRegId}")
            }
        } else if ("set-alias" == command) {
            if (message.resultCode == 0L) {
                mAlias = cmdArg1
            }
        } else if ("unset-alias" == command) {
            if (message.resultCode == 0L) {
                // Unset stores cmdArg1 into mAlias just as set-alias does, so mAlias holds the
                // alias named by the last successful command of either kind.
                mAlias = cmdArg1
            }
        } else if ("subscribe-topic" == command) {
            if (message.resultCode == 0L) {
                mTopic = cmdArg1
            }
        } else if ("unsubscibe-topic" == command) {
            if (message.resultCode == 0L) {
                mTopic = cmdArg1
            }
        } else if ("accept-time" == command) {
            if (message.resultCode == 0L) {
                // The window start and end come from the first two arguments; with only one
                // argument the end becomes null.
                mAcceptTime = cmdArg1
                mAcceptTimeEnd = cmdArg2
            }
        }
    }
    override fun onRequirePermissions(context: Context?, permissions: Array<out String>?) {
        super.onRequirePermissions(context, permissions)
        Log.i("TAG1", "MiMsgReceiver onRequirePermissions=${permissions!!}")
    }
}
