/*
 * Robolectric tests for the user tab and the screens it leads to: membership purchase with WeChat
 * and Alipay payment, cdkey redemption and the help centre. Tests log in, start a screen, and read
 * or tap views by id through the text and tap helpers. They wait with settle wherever a server
 * reply or posted update must land first. A second tap on the same view follows waitTap. Payment
 * tests install a WeChat package, or an Alipay package with a bound IAlixPay service that records
 * the order. They then check what the app hands to it.
 */
package com.example.tanhuos.user

import android.content.ComponentName
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.database.Cursor
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.alipay.android.app.IAlixPay
import com.alipay.android.app.IRemoteServiceCallback
import com.example.tanhuos.AppTest
import com.example.tanhuos.MainActivity
import com.example.tanhuos.R
import com.example.tanhuos.ui.settings.SettingsActivity
import com.example.tanhuos.ui.user.BuyActivity
import com.example.tanhuos.ui.user.CdkeyActivity
import com.example.tanhuos.ui.user.CommitResultHandler
import com.example.tanhuos.ui.user.HelpCenterActivity
import com.example.tanhuos.ui.view.FragmentTabHost
import com.example.tanhuos.utils.PreferencesUtil
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowContentResolver
import org.robolectric.shadows.ShadowToast
import java.net.URLDecoder
import java.time.Duration
import java.util.concurrent.atomic.AtomicReference

class UserTest : AppTest() {
    /**
     * Shorthands that read a TextView's text as a String and click a view, both found by id under
     * this view.
     */
    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun View.tap(id: Int) = findViewById<View>(id).performClick()

    // clickWithTrigger lets a view's next tap through only 600 ms after its last one
    private fun waitTap() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700))

    /**
     * isVip is passed as a Double (0.0 for a non-member, 1.0 for a member). The start condition
     * holds until the third card's price no longer reads "--".
     */
    private fun buy(isVip: Double): BuyActivity =
        start<BuyActivity>(Intent(app, BuyActivity::class.java).putExtra("isVip", isVip)) { it.root.text(R.id.user_buy_3_2) != "--" }

    private val BuyActivity.root get() = window.decorView

    @Test
    fun userTabShowsTheUserAndLeadsToEachEntry() {
        login()
        // The activity is kept as a controller so later pause and resume calls can make the tab
        // reload the user.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Robolectric's TabHost keeps the tab indicators unwired, so the tab is chosen as a tap would
        main.get().findViewById<FragmentTabHost>(R.id.tv_tab_host).currentTab = 2
        val root = main.get().window.decorView
        settle { root.findViewById<TextView>(R.id.user_home_name)?.text == "Alice" }
        assertEquals("未开通会员", root.text(R.id.user_home_vip))
        // Each entry is tapped in turn, and the intent it started must name the paired activity
        // class.
        mapOf(R.id.user_home_buy to BuyActivity::class, R.id.user_home_cdkey to CdkeyActivity::class,
            R.id.user_home_help to HelpCenterActivity::class, R.id.user_home_settings to SettingsActivity::class
        ).forEach { (id, cls) ->
            root.tap(id)
            val next = nextStarted()!!
            assertEquals(cls.java.name, next.component!!.className)
            // With -1.0 as the default, a missing extra fails; a non-member's buy entry must carry
            // 0.0.
            if (id == R.id.user_home_buy) assertEquals(0.0, next.getDoubleExtra("isVip", -1.0), 0.0)
        }
        // a member (only test code makes one) is shown as such on the next resume
        server.setLevel("13800000000", 1.0)
        main.pause().resume()
        settle { root.text(R.id.user_home_vip).startsWith("TAN会员") }
        assertEquals("续费会员", root.text(R.id.user_home_buy))
        // The buy entry was tapped in the loop above, so without this wait the throttle would drop
        // the tap.
        waitTap()
        root.tap(R.id.user_home_buy)
        // The 0.0 default means only a passed 1.0 satisfies this.
        assertEquals(1.0, nextStarted()!!.getDoubleExtra("isVip", 0.0), 0.0)
        // a new phone user has no name: the number stands in
        PreferencesUtil.clear()
        // Clearing preferences ends the earlier session, so the resume reloads the user of the new
        // number.
        login("13922223333")
        main.pause().resume()
        settle { root.text(R.id.user_home_name) == "13922223333" }
        assertEquals("13922223333", root.text(R.id.user_home_name))
    }

    @Test
    fun buyShowsThreePlansAndPricesTheChosenOne() {
        login()
        val root = buy(0.0).root
        // Month, quarter and year prices; the pay button starts on the year plan's 268.
        assertEquals(listOf("30", "80", "268", "¥268开通会员"),
            listOf(R.id.user_buy_1_2, R.id.user_buy_2_2, R.id.user_buy_3_2, R.id.user_buy_pay).map { root.text(it) })
        root.tap(R.id.user_buy_month)
        assertEquals("¥30开通会员", root.text(R.id.user_buy_pay))
        // Only the chosen card's price is red: after tapping month, its card is red and the year
        // card black.
        val red = app.getColor(R.color.RedColor)
        assertEquals(red, root.findViewById<TextView>(R.id.user_buy_1_2).currentTextColor)
        assertEquals(app.getColor(R.color.BlackColor), root.findViewById<TextView>(R.id.user_buy_3_2).currentTextColor)
        root.tap(R.id.user_buy_quarter)
        assertEquals("¥80开通会员", root.text(R.id.user_buy_pay))
        // back to the year plan: its price is the third card's, as shown on the card
        root.tap(R.id.user_buy_year)
        assertEquals("¥268开通会员", root.text(R.id.user_buy_pay))
        assertEquals(red, root.findViewById<TextView>(R.id.user_buy_3_2).currentTextColor)
        // a member renews
        val member = buy(1.0).root
        // A member's label ends in the renew wording for whichever plan is chosen.
        assertEquals("¥268续费", member.text(R.id.user_buy_pay))
        member.tap(R.id.user_buy_quarter)
        assertEquals("¥80续费", member.text(R.id.user_buy_pay))
    }

    @Test
    fun weChatPayHandsTheServersOrderToWeChat() {
        installWeChat()
        login()
        val root = buy(0.0).root
        root.tap(R.id.user_buy_month)
        root.tap(R.id.user_buy_pay)
        root.tap(R.id.pay_type_pop_wx)
        // The order is fetched from the server before WeChat is started, so settle waits for a
        // started activity.
        settle { shadowOf(app).peekNextStartedActivity() != null }
        val pay = nextStarted()!!
        assertEquals("com.tencent.mm", pay.component!!.packageName)
        // The pay request travels as _wxapi_payreq_ extras. App id, partner id and package value
        // are fixed. The prepay id and signature come with each order, so only their form is
        // checked: a wx prefix, and 32 uppercase hex characters.
        assertEquals(listOf("wx0000000000000000", "1600000000", "Sign=WXPay"),
            listOf("appid", "partnerid", "packagevalue").map { pay.getStringExtra("_wxapi_payreq_$it") })
        assertTrue(pay.getStringExtra("_wxapi_payreq_prepayid")!!.startsWith("wx"))
        assertTrue(pay.getStringExtra("_wxapi_payreq_sign")!!.matches(Regex("[0-9A-F]{32}")))
    }

    // Alipay as installed on a phone: its pay service keeps the order that the SDK hands on, and the user cancels.
    private fun installAlipay(order: AtomicReference<String>) {
        // A package with a version, a signature and application info lets the Alipay SDK find an
        // installed app to hand the order to.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.eg.android.AlipayGphone"
            versionCode = 999
            signatures = arrayOf(Signature("3082"))
            applicationInfo = ApplicationInfo().apply { packageName = "com.eg.android.AlipayGphone" }
        })
        // Binding the pay service intent for that package yields this stub, so the SDK's calls
        // land in the test process.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            Intent("com.eg.android.AlipayGphone.IAlixPay").setPackage("com.eg.android.AlipayGphone"),
            ComponentName("com.eg.android.AlipayGphone", "PayService"), object : IAlixPay.Stub() {
                // Keeps the order string the SDK passes, and answers in the
                // resultStatus/memo/result form the SDK reads.
                override fun pay02(orderInfo: String?, extra: MutableMap<Any?, Any?>?): String {
                    order.set(orderInfo)
                    return "resultStatus={6001};memo={};result={}"
                }
                // Both pay entry points record the order, whichever the SDK calls.
                override fun Pay(orderInfo: String?) = pay02(orderInfo, null)
                // The remaining interface methods only return fixed values or do nothing.
                override fun getVersion() = 999
                override fun test() = ""
                override fun prePay(orderInfo: String?) = ""
                override fun manager(what: String?) = false
                override fun deployFastConnect() {}
                override fun registerCallback(callback: IRemoteServiceCallback?) {}
                override fun unregisterCallback(callback: IRemoteServiceCallback?) {}
                override fun registerCallback03(callback: IRemoteServiceCallback?, info: String?, extra: MutableMap<Any?, Any?>?) {}
                override fun r03(a: String?, b: String?, extra: MutableMap<Any?, Any?>?) {}
            })
    }

    @Test
    fun alipayHandsTheServersOrderToAlipay() {
        val order = AtomicReference<String>()
        installAlipay(order)
        login()
        val root = buy(0.0).root
        // the SDK turns a payment down in the first 3 s of its clock
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        // No plan is tapped, so the year plan is paid and the order must carry 268.00.
        root.tap(R.id.user_buy_pay)
        root.tap(R.id.pay_type_pop_ali)
        settle { order.get() != null }
        // The order arrives URL-encoded, so it is decoded before its method, amount and sign are
        // searched. The assertion message shows the decoded order on failure.
        val sent = URLDecoder.decode(order.get(), "UTF-8")
        assertTrue(sent, sent.contains("method=alipay.trade.app.pay") && sent.contains("\"total_amount\":\"268.00\"") && sent.contains("&sign="))
    }

    @Test
    fun cdkSendsTheTypedCodeAndShowsTheRefusal() {
        login()
        val cdk = start<CdkeyActivity>()
        cdk.findViewById<View>(R.id.user_cdkey_btn).performClick() // an empty field sends nothing
        // No toast at all shows that the empty field produced no request.
        assertNull(ShadowToast.getTextOfLatestToast())
        cdk.findViewById<EditText>(R.id.user_cdkey_edit).setText("ABCD-1234")
        // The button was tapped just before, so the throttle window must pass first.
        waitTap()
        cdk.findViewById<View>(R.id.user_cdkey_btn).performClick()
        settle { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("兑换码无效或已被使用", ShadowToast.getTextOfLatestToast())
        // A refusal leaves the blur overlay hidden.
        assertEquals(View.GONE, cdk.blurView.visibility)
        // the overlay a redeem would show; no server ever accepts a code
        CommitResultHandler(cdk).invoke(JsonParser.parseString("{\"data\":{\"name\":\"月卡\"}}").asJsonObject)
        assertEquals(View.VISIBLE, cdk.blurView.visibility)
        // The success text carries the plan name from data.name, and tapping it finishes the
        // screen.
        assertTrue(cdk.user_cdkey_success.text.toString().contains("月卡"))
        cdk.user_cdkey_success.performClick()
        settle { cdk.isFinishing }
        assertTrue(cdk.isFinishing)
    }

    @Test
    fun helpCentreListsTheQuestionsAndOpensAnAnswerOnTap() {
        login()
        val help = start<HelpCenterActivity> { it.findViewById<RecyclerView>(R.id.help_center_recycleview).adapter?.itemCount == 3 }
        val list = help.findViewById<RecyclerView>(R.id.help_center_recycleview)
        assertEquals(3, list.adapter!!.itemCount)
        // The row is looked up anew on each use, so checks follow whichever holder currently shows
        // position 1.
        fun row() = list.findViewHolderForAdapterPosition(1)!!.itemView
        assertEquals("短信登记需要会员吗？", row().text(R.id.help_center_item_question))
        val answer = { row().findViewById<View>(R.id.help_center_item_answer).visibility }
        // Answers start collapsed, and each tap toggles one; the second tap needs waitTap for the
        // throttle.
        assertEquals(View.GONE, answer())
        row().performClick()
        settle { answer() == View.VISIBLE }
        assertEquals(View.VISIBLE, answer())
        waitTap()
        row().performClick()
        settle { answer() == View.GONE }
        assertEquals(View.GONE, row().findViewById<View>(R.id.help_center_item_answer).visibility)
        // the mini-program button asks WeChat (through its provider) to open the service page
        installWeChat()
        val asked = mutableListOf<String>()
        // Registers a provider under the WeChat SDK authority. It records each query's last path
        // segment with the first three selection arguments, and answers with no cursor.
        ShadowContentResolver.registerProviderInternal("com.tencent.mm.sdk.comm.provider", object : ContentProvider() {
            override fun onCreate() = true
            override fun query(uri: Uri, p: Array<String>?, s: String?, args: Array<String>?, o: String?): Cursor? {
                asked += uri.lastPathSegment + " " + args!!.take(3)
                return null
            }
            override fun getType(uri: Uri): String? = null
            override fun insert(uri: Uri, values: ContentValues?): Uri? = null
            override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
            override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
        })
        help.findViewById<View>(R.id.help_center_mini).performClick()
        // Exactly one query reaches the provider, asking to open the service page with the account
        // id as username.
        assertEquals(listOf("launchWXMiniprogram [YOUR_WX_APP_ID, YOUR_WECHAT_ACCOUNT_ID, pages/service/service?username=YOUR_WECHAT_ACCOUNT_ID]"), asked)
    }

    @Test
    fun helpCentreTellsAFailedLoad() {
        // Without a login the load fails, and the toast names the reason.
        start<HelpCenterActivity> { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("帮助内容加载失败：请先登录", ShadowToast.getTextOfLatestToast())
    }
}

