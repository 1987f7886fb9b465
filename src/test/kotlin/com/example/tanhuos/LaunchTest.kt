/*
 * Starts the app the way the launcher does and checks that a fresh start, with the empty
 * preferences AppTest leaves, lands on the login choices.
 */
package com.example.tanhuos

import android.app.Activity
import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric

class LaunchTest : AppTest() {

    @Test
    fun freshStartShowsTheLoginChoices() {
        // Started as Android starts it: the manifest's launcher activity, with its Application.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // The activity class comes from the manifest's launch intent, not from the test, so a
        // change of launcher activity is covered.
        val activity = Robolectric.buildActivity(
            Class.forName(launch.component!!.className).asSubclass(Activity::class.java), launch
        ).setup().get()
        // Built this way the activity runs under the manifest's application class, which must be
        // MainApplication.
        assertEquals(MainApplication::class.java, activity.application.javaClass)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.login_view).visibility)
        assertEquals("手机号登录", activity.findViewById<TextView>(R.id.phone_login).text.toString())
        assertEquals("微信登录", activity.findViewById<TextView>(R.id.wx_login).text.toString())
    }
}
