/*
 * Posts an EventMessage with the code and data on EventBus's default bus.
 */
package com.example.tanhuos.utils

import org.greenrobot.eventbus.EventBus

object EventBusUtils {
    fun post(code: EventCode, data: Any? = null) {
        EventBus.getDefault().post(EventMessage(code, data))
    }
}
