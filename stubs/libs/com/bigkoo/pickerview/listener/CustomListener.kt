// Stand-in for com.bigkoo.pickerview.listener.CustomListener (not served by Maven Central): receives the picker's
// custom layout, inflated from setLayoutRes, so the caller can wire its own buttons.
package com.bigkoo.pickerview.listener

import android.view.View

fun interface CustomListener {
    fun customLayout(v: View)
}
