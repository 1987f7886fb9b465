/*
 * Robolectric tests of the settings screen and the screens it opens. Each test logs in, starts
 * SettingsActivity, taps an entry, takes the started intent and starts the target from it, so
 * every hop checks both the launched class and the target's behaviour. The browser test registers
 * an extra browser with the package manager. The shield test returns the list screen's result to
 * settings so its count can refresh.
 */
package com.example.tanhuos.user

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Environment
import android.view.View
import android.widget.ListView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.example.tanhuos.AppTest
import com.example.tanhuos.R
import com.example.tanhuos.WebViewActivity
import com.example.tanhuos.ui.settings.AboutActivity
import com.example.tanhuos.ui.settings.BrowserSettingActivity
import com.example.tanhuos.ui.settings.MessageActivity
import com.example.tanhuos.ui.settings.SettingsActivity
import com.example.tanhuos.ui.settings.ShieldListActivity
import com.example.tanhuos.utils.PreferencesUtil
import com.example.tanhuos.utils.SkipUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import java.io.File

class SettingsTest : AppTest() {
    /**
     * Clicks the view and returns the intent the click started; the !! fails the test at once if
     * the click started nothing.
     */
    private fun SettingsActivity.open(id: Int): Intent {
        findViewById<View>(id).performClick()
        return nextStarted()!!
    }

    /**
     * Logs in first, then starts the screen with a condition on the shield count reading 2, so
     * callers see the loaded count rather than its first text.
     */
    private fun settings(): SettingsActivity {
        login()
        return start<SettingsActivity> { it.findViewById<TextView>(R.id.settings_home_shield_num).text == "2" }
    }

    @Test
    fun settingsShowsTheShieldCountClearsTheCacheAndOpensMessages() {
        val settings = settings()
        assertEquals("2", settings.findViewById<TextView>(R.id.settings_home_shield_num).text.toString())
        assertEquals("1.0.0", settings.findViewById<TextView>(R.id.settings_home_about_num).text.toString())
        // getExternalCacheDir can return null while shared storage is unmounted, so the state is
        // set before that path is built.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        val cached = listOf(File(settings.cacheDir, "img/a.png"), File(settings.externalCacheDir, "b.tmp"))
        // One file sits in a nested folder and one under the external root, so the clear must
        // reach below the top level of both cache roots.
        cached.forEach { it.parentFile!!.mkdirs(); it.writeText("x") }
        settings.findViewById<View>(R.id.settings_home_clear).performClick()
        cached.forEach { assertFalse(it.exists()) }
        val message = settings.open(R.id.settings_home_message)
        assertEquals(MessageActivity::class.java.name, message.component!!.className)
        val screen = start<MessageActivity>(message)
        screen.findViewById<View>(R.id.message_back).performClick()
        assertTrue(screen.isFinishing)
    }

    @Test
    fun aboutShowsTheVersionAndOpensItsThreePages() {
        val about = start<AboutActivity>(settings().open(R.id.settings_home_about))
        assertEquals("1.0.0", about.findViewById<TextView>(R.id.about_version).text.toString())
        // The three links are clicked in order, and each must start WebViewActivity. Its title and
        // url extras are joined so the whole list compares in click order.
        val pages = listOf(R.id.about_version_desc, R.id.about_user_agreement, R.id.about_privacy_agreement).map { id ->
            about.findViewById<View>(id).performClick()
            val page = nextStarted()!!
            assertEquals(WebViewActivity::class.java.name, page.component!!.className)
            page.getStringExtra("title") + " " + page.getStringExtra("url")
        }
        assertEquals(listOf("版本介绍 http://m.vendor.example/h5/android_version_list.html", "用户协议 http://static.vendor.example/notice/use.html",
            "隐私政策 http://static.vendor.example/notice/privacy.html"), pages)
    }

    @Test
    fun theChosenBrowserIsShownInSettingsAndOpensLinks() {
        val browser = ComponentName("org.example.browser", "org.example.browser.Main")
        // A labelled activity with an http/https VIEW filter becomes the chooser's second row,
        // after the system default.
        shadowOf(app.packageManager).addOrUpdateActivity(ActivityInfo().apply {
            packageName = browser.packageName; name = browser.className; nonLocalizedLabel = "Example Browser"
        })
        shadowOf(app.packageManager).addIntentFilterForActivity(browser, IntentFilter(Intent.ACTION_VIEW).apply { addDataScheme("http"); addDataScheme("https") })
        // login runs after the controller is built but before setup creates the activity. The
        // controller is kept for the pause and resume below.
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).also { login() }.setup()
        assertEquals("系统默认", settings.get().findViewById<TextView>(R.id.settings_home_browser_name).text.toString())
        val choose = settings.get().open(R.id.settings_home_browser)
        // Reopens the chooser from the saved intent, picks a row and expects the chooser to
        // finish. Settings is then paused and resumed so it shows the new choice.
        fun pick(row: Int) {
            val screen = start<BrowserSettingActivity>(choose)
            val list = screen.findViewById<ListView>(R.id.browser_setting_list)
            assertEquals(listOf("系统默认", "Example Browser"), (0 until list.count).map { list.getItemAtPosition(it) })
            list.performItemClick(null, row, row.toLong())
            assertTrue(screen.isFinishing)
            settings.pause().resume()
        }
        pick(1)
        assertEquals("Example Browser", settings.get().findViewById<TextView>(R.id.settings_home_browser_name).text.toString())
        SkipUtil.skip("5", listOf("https://shop.example/p101"), settings.get())
        assertEquals(browser, nextStarted()!!.component)
        pick(0)
        // Row 0 stores system under BROWSER. A link then starts an implicit intent with no
        // component, carrying only the URL as data.
        assertEquals("system", PreferencesUtil.getString(PreferencesUtil.BROWSER))
        assertEquals("系统默认", settings.get().findViewById<TextView>(R.id.settings_home_browser_name).text.toString())
        SkipUtil.skip("5", listOf("https://shop.example/p101"), settings.get())
        val link = nextStarted()!!
        assertNull(link.component)
        assertEquals("https://shop.example/p101", link.dataString)
    }

    @Test
    fun aShieldDeletedFromTheListLeavesTheServerAndTheCount() {
        val settings = settings()
        // The shield entry is opened for a result, so the request comes from
        // nextStartedActivityForResult. Its intent is reused when the result is delivered.
        settings.findViewById<View>(R.id.settings_home_shield).performClick()
        val request = shadowOf(settings).nextStartedActivityForResult
        val shield = start<ShieldListActivity>(request.intent)
        val list = shield.findViewById<RecyclerView>(R.id.shield_list_view)
        settle { list.adapter?.itemCount == 2 }
        val first = list.findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals("Air Force 1 '07", first.findViewById<TextView>(R.id.shield_item_name).text.toString())
        first.findViewById<View>(R.id.shield_item_delete).performClick()
        assertEquals(1, list.adapter!!.itemCount)
        shield.findViewById<View>(R.id.shield_list_back).performClick()
        assertEquals(ShieldListActivity.staic.RESULT_OK, shadowOf(shield).resultCode)
        // Settings learns of the deletion only through this result; settle then waits for the
        // count to fall from 2 to 1.
        shadowOf(settings).receiveResult(request.intent, shadowOf(shield).resultCode, shadowOf(shield).resultIntent)
        settle { settings.findViewById<TextView>(R.id.settings_home_shield_num).text == "1" }
        assertEquals("1", settings.findViewById<TextView>(R.id.settings_home_shield_num).text.toString())
    }
}
