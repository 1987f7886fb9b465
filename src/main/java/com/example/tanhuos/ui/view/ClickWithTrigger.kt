package com.example.tanhuos.ui.view

import android.os.SystemClock
import android.view.View

/**
 * A click listener that drops taps coming within 600 ms of the last one it let through.
 */
fun <T : View> T.clickWithTrigger(block: (T) -> Unit) {
    setOnClickListener {
        val now = SystemClock.elapsedRealtime()
        val last = getTag(com.example.tanhuos.R.id.click_trigger_time) as Long?
        if (last == null || now - last >= 600) {
            setTag(com.example.tanhuos.R.id.click_trigger_time, now)
            @Suppress("UNCHECKED_CAST")
            block(it as T)
        }
    }
}
