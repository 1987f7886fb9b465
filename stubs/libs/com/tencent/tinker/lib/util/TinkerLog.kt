/*
 * Stand-in for Tinker's log (Tinker is not served by Maven Central): Bugly's Tinker glue reports
 * through it.
 */
package com.tencent.tinker.lib.util

import android.util.Log

object TinkerLog {
    @JvmStatic
    fun e(tag: String, format: String, vararg args: Any?) {
        Log.e(tag, String.format(format, *args))
    }
}
