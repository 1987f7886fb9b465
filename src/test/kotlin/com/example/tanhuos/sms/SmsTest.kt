/*
 * Robolectric tests of the SMS registration screen: choosing goods and channel, composing the SMS
 * intent, push links that preselect goods or channel, contacts and their membership limit, the
 * empty goods picker and the size help sheet. Child screens run through answer(). It takes the
 * parent's pending start for result, builds the child from that intent, runs the test's steps on
 * it and hands the child's result back to the parent. The local tap lets a second of looper time
 * pass before clicking, and sends are read back as SENDTO intents through smsBody.
 */
package com.example.tanhuos.sms

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.text.Spanned
import android.text.style.StyleSpan
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.example.tanhuos.AppTest
import com.example.tanhuos.PushActivity
import com.example.tanhuos.R
import com.example.tanhuos.api.HttpHelps
import com.example.tanhuos.ui.sms.SmsActivity
import com.example.tanhuos.ui.sms.SmsChannelSelectActivity
import com.example.tanhuos.ui.sms.SmsContactInfoActivity
import com.example.tanhuos.ui.sms.SmsGoodSelectActivity
import com.example.tanhuos.ui.sms.SmsQuestionActivity
import com.example.tanhuos.ui.user.BuyActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import java.time.Duration

class SmsTest : AppTest() {

    /**
     * Sets the screen up, then settles until contacts are loaded; tests without login build
     * SmsActivity directly instead.
     */
    private fun open(intent: Intent = Intent(app, SmsActivity::class.java)): ActivityController<SmsActivity> =
        Robolectric.buildActivity(SmsActivity::class.java, intent).setup().also { settle { it.get().contactlist.isNotEmpty() } }

    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()

    // taps after the 600 ms tap guard has passed
    private fun tap(v: View) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        v.performClick()
    }

    private fun chips(a: Activity) = a.findViewById<ViewGroup>(R.id.sms_contact)

    // Runs the screen [from] started for a result, does [act] there, and hands its result back.
    private inline fun <reified T : Activity> answer(from: Activity, act: (T) -> Unit): T {
        // A start for result also shows as a plain start, so nextStarted drops it; later
        // nextStarted or assertNull checks then see only what comes after.
        val started = shadowOf(from).nextStartedActivityForResult
        nextStarted() // off the plain list too
        val child = Robolectric.buildActivity(T::class.java, started.intent).setup().get()
        act(child)
        // receiveResult matches the started intent to its request code and delivers the child's
        // result code and data to the parent's onActivityResult.
        shadowOf(from).receiveResult(started.intent, shadowOf(child).resultCode, shadowOf(child).resultIntent)
        return child
    }

    /**
     * Waits until the list has items and attached children; there is no forced layout here, so i
     * must be a row already attached.
     */
    private fun row(a: Activity, list: Int, i: Int): View {
        val rv = a.findViewById<RecyclerView>(list)
        settle { rv.adapter!!.itemCount > 0 && rv.childCount > 0 }
        return rv.getChildAt(i)
    }

    /**
     * The next start must be a SENDTO intent; returns its smsto URI and sms_body extra, and the !!
     * fails if the body is missing.
     */
    private fun smsBody(): Pair<String, String> {
        val sent = nextStarted()!!
        assertEquals(Intent.ACTION_SENDTO, sent.action)
        return sent.data.toString() to sent.getStringExtra("sms_body")!!
    }

    @Test
    fun picksGoodsAndChannelThenComposesTheSms() {
        login()
        val a = open().get()
        assertEquals("张三", text(a, R.id.sms_contact_name))
        a.findViewById<View>(R.id.sms_goods_select).performClick()
        // The first goods in the picker is chosen; its channel block stays hidden until a channel
        // is picked.
        answer<SmsGoodSelectActivity>(a) { row(it, R.id.sms_good_select_recyclerview, 0).performClick() }
        assertEquals("Dunk Low 白黑", text(a, R.id.sms_goods_goods_name))
        assertEquals(View.GONE, a.findViewById<View>(R.id.sms_goods_channel_channelinfo).visibility)

        a.findViewById<View>(R.id.sms_goods_channel_select).performClick()
        answer<SmsChannelSelectActivity>(a) {
            row(it, R.id.sms_channel_select_recyclerview, 1).performClick() // status 2: not taken
            // The picker must stay open after the refused row; row 0 then closes it with a choice.
            assertFalse(it.isFinishing)
            row(it, R.id.sms_channel_select_recyclerview, 0).performClick()
        }
        assertEquals("上海南京东路店", text(a, R.id.sms_goods_channel_channelinfo_name))
        // The open time joins a start day and an end day with " ~ ".
        assertEquals(seedDay("2026-12-18", "yyyy年MM月dd日 10:00 ~ ") + seedDay("2026-12-19", "yyyy年MM月dd日 12:00"), text(a, R.id.sms_goods_channel_channelinfo_time))
        // The size hint shows the channel's size range.
        assertEquals("36-45", a.findViewById<EditText>(R.id.sms_goods_channel_sizeedit).hint)
        assertEquals("每人限登记一次\n\n", text(a, R.id.sms_remark))

        val send = a.findViewById<TextView>(R.id.sms_login)
        send.performClick() // no size yet
        assertNull(nextStarted())
        // Without a size nothing starts and the send button stays half white; entering one turns
        // it fully white.
        assertEquals(a.getColor(R.color.RealWhiteColor_half), send.currentTextColor)
        a.findViewById<EditText>(R.id.sms_goods_channel_sizeedit).setText("42")
        assertEquals(a.getColor(R.color.RealWhiteColor), send.currentTextColor)
        tap(send)
        // The body is five '#'-separated fields: goods code first, contact name second, entered
        // size fourth.
        assertEquals("smsto:10690000001" to "DD1391-100#张三#11011234#42#SH01", smsBody())

        tap(a.findViewById(R.id.sms_goods_select)) // other goods: the channel, size and remark clear
        answer<SmsGoodSelectActivity>(a) { row(it, R.id.sms_good_select_recyclerview, 1).performClick() }
        assertEquals("Samba OG", text(a, R.id.sms_goods_goods_name))
        assertEquals(View.GONE, a.findViewById<View>(R.id.sms_goods_channel_channelinfo).visibility)
        // Concatenating both texts asserts that both are empty.
        assertEquals("", text(a, R.id.sms_goods_channel_sizeedit) + text(a, R.id.sms_remark))
    }

    @Test
    fun pushLinkPreselectsGoodsOrChannel() {
        login()
        // The push link's skip_class and _id reach PushActivity, whose last start opens SMS with
        // goods and channel filled in.
        Robolectric.buildActivity(PushActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse("tanhuos://push?skip_class=6&_id=sc3"))).setup()
        val a = open(nextStarted()!!).get() // the latest; MainActivity went under it
        settle { text(a, R.id.sms_goods_channel_channelinfo_name) != "" }
        assertEquals("Samba OG", text(a, R.id.sms_goods_goods_name))
        assertEquals("杭州湖滨店", text(a, R.id.sms_goods_channel_channelinfo_name))
        // A single-day window shows one date with both times.
        assertEquals(seedDay("2026-12-26", "yyyy年MM月dd日 10:00 ~ 20:00"), text(a, R.id.sms_goods_channel_channelinfo_time))
        assertEquals("35-46", a.findViewById<EditText>(R.id.sms_goods_channel_sizeedit).hint)
        a.findViewById<EditText>(R.id.sms_goods_channel_sizeedit).setText("40")
        tap(a.findViewById(R.id.sms_login))
        // space_name, id_card_all, credit_4_4, nike_email, address, phone; the absent custom_info2 adds nothing
        assertEquals("smsto:10690000003" to "张 三，110101199001011234，62221234，zhangsan@example.com，上海市黄浦区南京东路1号，13800138000",
            smsBody())

        // A goodId extra preselects only the goods: the channel row shows, its details stay
        // hidden.
        val byGoods = open(Intent(app, SmsActivity::class.java).putExtra("goodId", "sp1")).get()
        settle { text(byGoods, R.id.sms_goods_goods_name) != "" }
        assertEquals("Dunk Low 白黑", text(byGoods, R.id.sms_goods_goods_name))
        assertEquals(View.VISIBLE, byGoods.findViewById<View>(R.id.sms_goods_channel_layout).visibility)
        assertEquals(View.GONE, byGoods.findViewById<View>(R.id.sms_goods_channel_channelinfo).visibility)
    }

    @Test
    fun contactsAreAddedEditedAndTheThirdNeedsMembership() {
        login()
        val ctl = open()
        val a = ctl.get()
        assertEquals(3, chips(a).childCount) // two contacts and the add button
        // With two contacts, child 2 is the add button; saving in the info screen finishes it.
        tap(chips(a).getChildAt(2))
        answer<SmsContactInfoActivity>(a) {
            it.findViewById<EditText>(R.id.sms_contact_info_name).setText("王五")
            it.findViewById<EditText>(R.id.sms_contact_info_phone).setText("13700137000")
            it.findViewById<View>(R.id.sms_contact_info_save).performClick()
            settle { it.isFinishing }
        }
        // pause().resume() runs the screen's pause and resume callbacks; the settle then waits for
        // three contacts.
        ctl.pause().resume()
        settle { a.contactlist.size == 3 }
        tap(chips(a).getChildAt(2))
        assertEquals("13700137000", text(a, R.id.sms_contact_phone))
        a.findViewById<EditText>(R.id.sms_goods_channel_sizeedit).setText("42")
        val send = a.findViewById<TextView>(R.id.sms_login)
        // With a size entered, send stays half white and starts nothing for the third contact
        // until the membership level is raised below.
        assertEquals(a.getColor(R.color.RealWhiteColor_half), send.currentTextColor)
        tap(send)
        assertNull(nextStarted())

        // a fourth contact needs membership: the pop leads to the purchase
        tap(chips(a).getChildAt(3))
        tap(a.findViewById(R.id.tool_pop_button))
        assertEquals(BuyActivity::class.java.name, nextStarted()!!.component!!.className)

        // Edits the selected third contact; the info screen opens titled for editing and
        // prefilled.
        tap(a.findViewById(R.id.sms_contact_update))
        answer<SmsContactInfoActivity>(a) {
            assertEquals("编辑联系人", text(it, R.id.sms_contact_info_title))
            assertEquals("王五", it.findViewById<EditText>(R.id.sms_contact_info_name).text.toString())
            it.findViewById<EditText>(R.id.sms_contact_info_phone).setText("13700137001")
            it.findViewById<View>(R.id.sms_contact_info_save).performClick()
            settle { it.isFinishing }
        }
        // Raising account 13800000000's level on the server and resuming lets send turn white for
        // the third contact.
        server.setLevel("13800000000", 1.0)
        ctl.pause().resume()
        settle { text(a, R.id.sms_contact_phone) == "13700137001" && a.userlevel > 0 }
        assertEquals(a.getColor(R.color.RealWhiteColor), send.currentTextColor)

        // no add button at ten contacts
        var added = 0
        // Seven contacts posted straight to the server bring the total to ten.
        repeat(7) { HttpHelps.get().post("/user/drawContact", mapOf("name" to "c$it")).success { added++ } }
        settle { added == 7 }
        ctl.pause().resume()
        settle { a.contactlist.size == 10 }
        // At ten, the row holds ten contact chips and no ImageButton, the add button's type.
        assertEquals(10, chips(a).childCount)
        assertFalse((0 until 10).any { chips(a).getChildAt(it) is ImageButton })
    }

    @Test
    fun withoutGoodsThePickerSaysNone() {
        val a = Robolectric.buildActivity(SmsActivity::class.java).setup().get() // not logged in: draw_sms refused
        a.findViewById<View>(R.id.sms_goods_select).performClick()
        // The picker is not opened; a toast says there are no goods.
        assertEquals("暂无可登记商品", ShadowToast.getTextOfLatestToast())
        assertNull(nextStarted())
    }

    @Test
    fun sizeHelpSheetSlidesAndBoldsItsPhrase() {
        val a = Robolectric.buildActivity(SmsActivity::class.java).setup().get()
        a.findViewById<View>(R.id.sms_size_question).performClick()
        // Opening the sheet sets bottom_in as its enter animation; closing it finishes the sheet
        // with bottom_out.
        assertEquals(R.anim.bottom_in, shadowOf(a).pendingTransitionEnterAnimationResourceId)
        val sheet = answer<SmsQuestionActivity>(a) {
            assertEquals("填写说明", text(it, R.id.sms_question_title))
            val desc = it.findViewById<TextView>(R.id.sms_question_desc).text as Spanned
            // Exactly one StyleSpan must exist, covering 尺码.
            val bold = desc.getSpans(0, desc.length, StyleSpan::class.java).single()
            assertEquals("尺码", desc.subSequence(desc.getSpanStart(bold), desc.getSpanEnd(bold)).toString())
            it.findViewById<View>(R.id.sms_question_close).performClick()
        }
        assertTrue(sheet.isFinishing)
        assertEquals(R.anim.bottom_out, shadowOf(sheet).pendingTransitionExitAnimationResourceId)
    }
}
