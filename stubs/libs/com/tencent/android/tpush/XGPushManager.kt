// Stand-in for com.tencent.android.tpush.XGPushManager (not served by Maven Central). The real class
// registers the device with a push service; this plain stand-in reaches no service: registerPush hands a
// device token made on this machine (a random UUID, kept nowhere else) to onSuccess on the main looper,
// and onActivityStarted has no notification click to report, so it answers null.
package com.tencent.android.tpush

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import java.util.UUID

object XGPushManager {
    fun registerPush(context: Context, callback: XGIOperateCallback) {
        val token = UUID.randomUUID().toString()
        Handler(Looper.getMainLooper()).post { callback.onSuccess(token, 0) }
    }

    fun onActivityStarted(activity: Activity): Any? = null
}
