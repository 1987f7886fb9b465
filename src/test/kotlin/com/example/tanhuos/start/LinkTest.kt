package com.example.tanhuos.start

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.Uri
import android.view.KeyEvent
import android.webkit.WebView
import android.widget.TextView
import com.example.tanhuos.AppTest
import com.example.tanhuos.MainActivity
import com.example.tanhuos.PushActivity
import com.example.tanhuos.R
import com.example.tanhuos.WebViewActivity
import com.example.tanhuos.ui.banni.BanniClassifyActivity
import com.example.tanhuos.ui.banni.TaskDetailActivity
import com.example.tanhuos.ui.message.MessageRootActivity
import com.example.tanhuos.ui.sms.SmsActivity
import com.example.tanhuos.utils.PreferencesUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class LinkTest : AppTest() {

    // Opens a push link; returns what it started (MainActivity first when the link opened a new task).
    private fun push(query: String, taskRoot: Boolean = false): List<Intent> {
        // The query goes into the URI as it is, so callers must pass values that are already
        // encoded; the links helper does this for link_urls.
        val controller = Robolectric.buildActivity(PushActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse("tanhuos://push?$query")))
        // Being task root stands for a link that arrived with no app task behind it, the one case
        // where MainActivity is started before the target screen.
        shadowOf(controller.get()).setIsTaskRoot(taskRoot)
        // PushActivity has to finish itself during setup; if it stayed open this assertion fails
        // before any started intent is read.
        assertTrue(controller.setup().get().isFinishing)
        // The sequence stops at the first null from nextStarted. It is reversed so that, as the
        // assertions expect, MainActivity comes at index 0 ahead of the target screen.
        return generateSequence { nextStarted() }.toList().reversed()
    }

    /**
     * Builds a JSON-style array of quoted strings and percent-encodes it, so that links("a", "b")
     * becomes the encoded form of ["a","b"]; commas, quotes and any inner ?a=1&id= stay inside the
     * one link_urls value.
     */
    private fun links(vararg urls: String) = Uri.encode(urls.joinToString(",", "[", "]") { "\"$it\"" })

    private fun installed(pkg: String, scheme: String) {
        // The class is the package plus ".Main", so "com.shop" gives com.shop.Main, which the
        // class-4 assertion compares against.
        val component = ComponentName(pkg, "$pkg.Main")
        shadowOf(app.packageManager).addActivityIfNotPresent(component)
        // A filter with CATEGORY_DEFAULT and the scheme lets implicit VIEW intents for that scheme
        // resolve to the fake activity.
        shadowOf(app.packageManager).addIntentFilterForActivity(component, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            addDataScheme(scheme)
        })
    }

    @Test
    fun pushLinksOpenTheirScreens() {
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("tanhuos://push?skip_class=8"))
        // Checks the manifest wiring: the push URI resolves to PushActivity through a
        // default-category match.
        assertEquals(PushActivity::class.java.name, app.packageManager.resolveActivity(link, PackageManager.MATCH_DEFAULT_ONLY)!!.activityInfo.name)
        // When both _id and product_id are given, only smsId is passed on and goodId stays unset;
        // the next line shows product_id is used when _id is missing.
        push("skip_class=6&_id=s1&product_id=p1", taskRoot = true).let {
            assertEquals(MainActivity::class.java.name, it[0].component!!.className)
            assertEquals(SmsActivity::class.java.name, it[1].component!!.className)
            assertEquals("s1", it[1].getStringExtra("smsId"))
            assertNull(it[1].getStringExtra("goodId"))
        }
        assertEquals("p1", push("skip_class=6&product_id=p1").single().getStringExtra("goodId"))
        // An empty link_url is not put on the intent at all, while a non-empty one is passed
        // through as it stands.
        push("skip_class=7&account_id=a1&link_url=").single().let {
            assertEquals(MessageRootActivity::class.java.name, it.component!!.className)
            assertEquals("a1", it.getStringExtra("account_id"))
            assertFalse(it.hasExtra("link_url"))
        }
        assertEquals("http://x/1", push("skip_class=7&account_id=a1&link_url=http://x/1").single().getStringExtra("link_url"))
        // Classes 8 and 9 open the same screen.
        for (c in listOf("8", "9")) assertEquals(BanniClassifyActivity::class.java.name, push("skip_class=$c").single().component!!.className)
        // account_bunny_id is passed on under the extra name taskId.
        push("skip_class=10&account_bunny_id=t1").single().let {
            assertEquals(TaskDetailActivity::class.java.name, it.component!!.className)
            assertEquals("t1", it.getStringExtra("taskId"))
        }
        // any other class goes to SkipUtil with its link_urls (skipOpensTheAppOrTheBrowserByClass); without them nothing opens
        assertTrue(push("skip_class=5").isEmpty())
    }

    @Test
    fun skipOpensTheAppOrTheBrowserByClass() {
        // Only https and shop have handlers here, so mall links stay unresolvable.
        installed("org.browser", "https")
        installed("com.shop", "shop")
        // 3: the app for the link, else the second link in the browser
        assertEquals("shop://item/1", push("skip_class=3&link_urls=" + links("shop://item/1", "https://a/1")).single().dataString)
        // The mall link cannot be resolved, so the second link opens instead.
        assertEquals("https://a/2", push("skip_class=3&link_urls=" + links("mall://item/2", "https://a/2")).single().dataString)
        // With one unresolvable link and no second one, nothing is started.
        assertTrue(push("skip_class=3&link_urls=" + links("mall://item/2")).isEmpty())
        // 4: the app by package, else the browser
        assertEquals(ComponentName("com.shop", "com.shop.Main"), push("skip_class=4&link_urls=" + links("shop://item/3")).single().component)
        assertTrue(push("skip_class=4&link_urls=" + links("mall://item/4")).isEmpty())
        // 5: the browser chosen in settings
        PreferencesUtil.saveValue(PreferencesUtil.BROWSER, "org.browser_org.browser.Main")
        // A class written as 5.1 still takes the class-5 path.
        assertEquals(ComponentName("org.browser", "org.browser.Main"), push("skip_class=5.1&link_urls=" + links("https://a/5")).single().component)
        // 1 (mini program) goes to WeChat, which is not installed
        assertTrue(push("skip_class=1&link_urls=" + links("pages/p?a=1&id=gh_1")).isEmpty())
        // 2 shares the server's page for the channel to WeChat, once its picture has loaded as the thumbnail
        installWeChat()
        // Class 2 fetches the page from the server, which is why a logged-in session is set up
        // first.
        login()
        // The share is started only after the thumbnail has loaded, so nothing has opened yet when
        // push returns.
        assertTrue(push("skip_class=2&link_urls=" + links("cm1")).isEmpty())
        // Waits until the asynchronous share intent has been started.
        settle { shadowOf(app).peekNextStartedActivity() != null }
        val share = nextStarted()!!
        assertEquals("https://shop.example/sh/dd1391-flagship", share.getStringExtra("_wxwebpageobject_webpageUrl"))
    }

    @Test
    fun webPageShowsItsTitleAndGoesBackThroughHistory() {
        // Pages come from the local test server, so nothing leaves the machine.
        val url = server.baseUrl + "/page/1"
        val web = Robolectric.buildActivity(WebViewActivity::class.java,
            Intent(app, WebViewActivity::class.java).putExtra("title", "关于").putExtra("url", url)).setup().get()
        val view = web.findViewById<WebView>(R.id.webview_webview)
        // The title shown is taken from the title extra.
        assertEquals("关于", web.findViewById<TextView>(R.id.webview_title).text.toString())
        assertEquals(url, shadowOf(view).lastLoadedUrl)
        // Two history entries are pushed by hand so that one back step remains before the activity
        // ends.
        shadowOf(view).pushEntryToHistory(url)
        shadowOf(view).pushEntryToHistory(server.baseUrl + "/page/2") // a link followed inside the page
        // Each back sends a key down and then a key up, as a real key press does.
        val back = { listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP).forEach { web.dispatchKeyEvent(KeyEvent(it, KeyEvent.KEYCODE_BACK)) } }
        back()
        // The first back goes back to the earlier page and keeps the activity open.
        assertEquals(url, view.url)
        assertFalse(web.isFinishing)
        back()
        // At the first history entry, back finishes the activity.
        assertTrue(web.isFinishing)
    }
}
