package com.example.tanhuos.user

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.alipay.sdk.app.PayTask
import com.example.tanhuos.AppTest
import com.example.tanhuos.MainActivity
import com.example.tanhuos.R
import com.example.tanhuos.ui.settings.SettingsActivity
import com.example.tanhuos.ui.user.BuyActivity
import com.example.tanhuos.ui.user.CdkeyActivity
import com.example.tanhuos.ui.user.CommitResultHandler
import com.example.tanhuos.ui.user.HelpCenterActivity
import com.example.tanhuos.ui.view.FragmentTabHost
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowContentResolver
import org.robolectric.shadows.ShadowToast
import java.time.Duration

class UserTest : AppTest() {
    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun View.tap(id: Int) = findViewById<View>(id).performClick()

    // clickWithTrigger lets a view's next tap through only 600 ms after its last one
    private fun waitTap() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700))

    private fun buy(isVip: Double): BuyActivity =
        start<BuyActivity>(Intent(app, BuyActivity::class.java).putExtra("isVip", isVip)).also { settle { it.root.text(R.id.user_buy_3_2) != "--" } }

    private val BuyActivity.root get() = window.decorView

    // WeChat as installed on a phone: the signing certificate the SDK checks and the pay entry it names.
    private fun installWeChat() = shadowOf(app.packageManager).installPackage(PackageInfo().apply {
        packageName = "com.tencent.mm"
        signatures = arrayOf(Signature("308202eb30820254a00302010202044d36f7a4300d06092a864886f70d01010505003081b9310b300906035504061302383631123010060355040813094775616e67646f6e673111300f060355040713085368656e7a68656e31353033060355040a132c54656e63656e7420546563686e6f6c6f6779285368656e7a68656e2920436f6d70616e79204c696d69746564313a3038060355040b133154656e63656e74204775616e677a686f7520526573656172636820616e6420446576656c6f706d656e742043656e7465723110300e0603550403130754656e63656e74301e170d3131303131393134333933325a170d3431303131313134333933325a3081b9310b300906035504061302383631123010060355040813094775616e67646f6e673111300f060355040713085368656e7a68656e31353033060355040a132c54656e63656e7420546563686e6f6c6f6779285368656e7a68656e2920436f6d70616e79204c696d69746564313a3038060355040b133154656e63656e74204775616e677a686f7520526573656172636820616e6420446576656c6f706d656e742043656e7465723110300e0603550403130754656e63656e7430819f300d06092a864886f70d010101050003818d0030818902818100c05f34b231b083fb1323670bfbe7bdab40c0c0a6efc87ef2072a1ff0d60cc67c8edb0d0847f210bea6cbfaa241be70c86daf56be08b723c859e52428a064555d80db448cdcacc1aea2501eba06f8bad12a4fa49d85cacd7abeb68945a5cb5e061629b52e3254c373550ee4e40cb7c8ae6f7a8151ccd8df582d446f39ae0c5e930203010001300d06092a864886f70d0101050500038181009c8d9d7f2f908c42081b4c764c377109a8b2c70582422125ce545842d5f520aea69550b6bd8bfd94e987b75a3077eb04ad341f481aac266e89d3864456e69fba13df018acdc168b9a19dfd7ad9d9cc6f6ace57c746515f71234df3a053e33ba93ece5cd0fc15f3e389a3f365588a9fcb439e069d3629cd7732a13fff7b891499"))
        applicationInfo = ApplicationInfo().apply {
            packageName = "com.tencent.mm"
            metaData = Bundle().apply { putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME", "com.tencent.mm.plugin.base.stub.WXPayEntryActivity") }
        }
    })

    @Test
    fun userTabShowsTheUserAndLeadsToEachEntry() {
        login()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Robolectric's TabHost keeps the tab indicators unwired, so the tab is chosen as a tap would
        main.get().findViewById<FragmentTabHost>(R.id.tv_tab_host).currentTab = 2
        val root = main.get().window.decorView
        settle { root.findViewById<TextView>(R.id.user_home_name)?.text == "Alice" }
        assertEquals("未开通会员", root.text(R.id.user_home_vip))
        mapOf(R.id.user_home_buy to BuyActivity::class, R.id.user_home_cdkey to CdkeyActivity::class,
            R.id.user_home_help to HelpCenterActivity::class, R.id.user_home_settings to SettingsActivity::class
        ).forEach { (id, cls) ->
            root.tap(id)
            val next = nextStarted()!!
            assertEquals(cls.java.name, next.component!!.className)
            if (id == R.id.user_home_buy) assertEquals(0.0, next.getDoubleExtra("isVip", -1.0), 0.0)
        }
        // a member (only test code makes one) is shown as such on the next resume
        server.setLevel("13800000000", 1.0)
        main.pause().resume()
        settle { root.text(R.id.user_home_vip).startsWith("TAN会员") }
        assertEquals("续费会员", root.text(R.id.user_home_buy))
        waitTap()
        root.tap(R.id.user_home_buy)
        assertEquals(1.0, nextStarted()!!.getDoubleExtra("isVip", 0.0), 0.0)
    }

    @Test
    fun buyShowsThreePlansAndPricesTheChosenOne() {
        login()
        val root = buy(0.0).root
        assertEquals(listOf("30", "80", "268", "¥268开通会员"),
            listOf(R.id.user_buy_1_2, R.id.user_buy_2_2, R.id.user_buy_3_2, R.id.user_buy_pay).map { root.text(it) })
        root.tap(R.id.user_buy_month)
        assertEquals("¥30开通会员", root.text(R.id.user_buy_pay))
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
        settle()
        root.tap(R.id.pay_type_pop_wx)
        settle { shadowOf(app).peekNextStartedActivity() != null }
        val pay = nextStarted()!!
        assertEquals("com.tencent.mm", pay.component!!.packageName)
        assertEquals(listOf("wx0000000000000000", "1600000000", "Sign=WXPay"),
            listOf("appid", "partnerid", "packagevalue").map { pay.getStringExtra("_wxapi_payreq_$it") })
        assertTrue(pay.getStringExtra("_wxapi_payreq_prepayid")!!.startsWith("wx"))
        assertTrue(pay.getStringExtra("_wxapi_payreq_sign")!!.matches(Regex("[0-9A-F]{32}")))
    }

    @Test
    fun alipayThatDoesNotAnswer9000LeavesTheScreenOpen() {
        login()
        val activity = buy(0.0)
        val root = activity.root
        root.tap(R.id.user_buy_pay)
        settle()
        root.tap(R.id.pay_type_pop_ali)
        settle()
        // PayTask answered (here: no Alipay app, no network) and the screen stays
        assertTrue(Thread.getAllStackTraces().values.none { st -> st.any { it.className == PayTask::class.java.name } })
        assertFalse(activity.isFinishing)
    }

    @Test
    fun cdkSendsTheTypedCodeAndShowsTheRefusal() {
        login()
        val cdk = start<CdkeyActivity>()
        cdk.findViewById<View>(R.id.user_cdkey_btn).performClick()
        settle()
        assertNull(ShadowToast.getTextOfLatestToast())
        cdk.findViewById<EditText>(R.id.user_cdkey_edit).setText("ABCD-1234")
        waitTap()
        cdk.findViewById<View>(R.id.user_cdkey_btn).performClick()
        settle { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("兑换码无效或已被使用", ShadowToast.getTextOfLatestToast())
        assertEquals(View.GONE, cdk.blurView.visibility)
        // the overlay a redeem would show; no server ever accepts a code
        CommitResultHandler(cdk).invoke(JsonParser.parseString("{\"data\":{\"name\":\"月卡\"}}").asJsonObject)
        assertEquals(View.VISIBLE, cdk.blurView.visibility)
        assertTrue(cdk.user_cdkey_success.text.toString().contains("月卡"))
        cdk.user_cdkey_success.performClick()
        settle { cdk.isFinishing }
        assertTrue(cdk.isFinishing)
    }

    @Test
    fun helpCentreListsTheQuestionsAndOpensAnAnswerOnTap() {
        login()
        val help = start<HelpCenterActivity>()
        val list = help.findViewById<RecyclerView>(R.id.help_center_recycleview)
        assertEquals(3, list.adapter!!.itemCount)
        fun row() = list.findViewHolderForAdapterPosition(1)!!.itemView
        assertEquals("短信登记需要会员吗？", row().text(R.id.help_center_item_question))
        assertEquals(View.GONE, row().findViewById<View>(R.id.help_center_item_answer).visibility)
        row().performClick()
        settle()
        assertEquals(View.VISIBLE, row().findViewById<View>(R.id.help_center_item_answer).visibility)
        waitTap()
        row().performClick()
        settle()
        assertEquals(View.GONE, row().findViewById<View>(R.id.help_center_item_answer).visibility)
        // the mini-program button asks WeChat (through its provider) to open the service page
        installWeChat()
        val asked = mutableListOf<String>()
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
        assertEquals(listOf("launchWXMiniprogram [YOUR_WX_APP_ID, YOUR_WECHAT_ACCOUNT_ID, pages/service/service?username=YOUR_WECHAT_ACCOUNT_ID]"), asked)
    }

    @Test
    fun helpCentreTellsAFailedLoad() {
        start<HelpCenterActivity>()
        assertEquals("帮助内容加载失败：请先登录", ShadowToast.getTextOfLatestToast())
    }
}
