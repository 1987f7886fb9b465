/*
 * Robolectric tests of the Banni screens against the seeded backend: the series tabs and Nike
 * account on the classify screen, the series list modes, creating a task from chosen sizes within
 * ticket and member limits, and the pop that leads to tickets when none are left. Each test logs
 * in first. The helpers wait on the main looper with settle, and checking that a screen was opened
 * consumes its started intent.
 */
package com.example.tanhuos.banni

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.example.tanhuos.AppTest
import com.example.tanhuos.R
import com.example.tanhuos.api.HttpHelps
import com.example.tanhuos.ui.banni.BanniClassifyActivity
import com.example.tanhuos.ui.banni.BanniSeriesActivity
import com.example.tanhuos.ui.banni.BanniTaskActivity
import com.example.tanhuos.ui.banni.NikeLoginActivity
import com.example.tanhuos.ui.banni.TaskDetailActivity
import com.example.tanhuos.ui.banni.TaskListActivity
import com.example.tanhuos.ui.banni.TicketActivity
import com.example.tanhuos.utils.PreferencesUtil
import com.google.gson.Gson
import com.google.gson.JsonArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

class BanniTest : AppTest() {

    // taps after the 600 ms tap guard has passed
    private fun tap(v: View) {
        // Advancing the looper clock a second moves SystemClock past clickWithTrigger's 600 ms, so
        // repeated taps on one view are not dropped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        v.performClick()
    }

    /**
     * Waits until ToolUtil.showPopView's text view is on screen, then returns its text.
     */
    private fun pop(a: Activity) = a.also { settle { it.findViewById<View>(R.id.tool_pop_text) != null } }.findViewById<TextView>(R.id.tool_pop_text).text.toString()

    private fun startedSoon(cls: Class<*>): Intent {
        // Peeks so the intent stays queued for started, which consumes it and checks its class.
        settle { shadowOf(app).peekNextStartedActivity() != null }
        return started(cls)
    }

    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()

    private fun icon(a: Activity) = shadowOf(a.findViewById<ImageView>(R.id.banni_classify_nike_icon).drawable).createdFromResId

    private fun started(cls: Class<*>): Intent = nextStarted()!!.also { assertEquals(cls.name, it.component!!.className) }

    /**
     * Waits until more than one row is laid out, so the child indexes used below exist.
     */
    private fun rows(rv: RecyclerView): RecyclerView = rv.also { settle { it.childCount > 1 } }

    // tickets used, as the server holds them
    private fun used(): Int {
        var reply: String? = null
        HttpHelps.get().get_json("/bunny/ticket").success { reply = it }
        settle { reply != null }
        return Gson().fromJson(reply, JsonArray::class.java)[0].asJsonObject["used_num"].asInt
    }

    /**
     * Bunny 11 with the extras the series screen sends; start settles once.
     */
    private fun task(): BanniTaskActivity = start(Intent(app, BanniTaskActivity::class.java).putExtra("bunny_id", "11")
        .putExtra("goods_name", "Dunk Low 白黑").putExtra("goods_code", "DD1391-100").putExtra("img_url", "http://127.0.0.1/img/b11.jpg"))

    // opens the size pop, flips the sizes at [picks] and commits
    private fun sizes(a: Activity, vararg picks: Int) {
        // Each round taps the size button again (tap itself waits a second) until the size list
        // exists.
        settle { tap(a.findViewById(R.id.banni_product_size_btn)); a.findViewById<View>(R.id.banni_size_recycler) != null }
        val rv = rows(a.findViewById(R.id.banni_size_recycler))
        // Picks are child indexes in the size list; tapping a chosen size again unchooses it.
        picks.forEach { tap(rv.getChildAt(it).findViewById(R.id.banni_size_item_text)) }
        tap(a.findViewById(R.id.banni_size_pop_commit))
    }

    @Test
    fun classifyScreenListsSeriesAndKeepsTheNikeAccount() {
        login()
        // The controller is kept so the screen can be paused and resumed after the Nike login.
        val ctl = Robolectric.buildActivity(BanniClassifyActivity::class.java).setup()
        val a = ctl.get()
        val tabs = a.findViewById<ViewGroup>(R.id.banni_classify_all)
        // Waits for the three series tabs and a bound Nike account, nikeStatus 1.
        settle { tabs.childCount == 3 && a.nikeStatus == 1 }
        assertEquals(listOf("Dunk", "Air Jordan", "Air Max"), (0 until 3).map { (tabs.getChildAt(it) as TextView).text.toString() })
        assertEquals(R.mipmap.nike_icon_green_nor, icon(a))
        assertEquals("nk-1001", PreferencesUtil.getString("nike_account_id"))
        assertEquals(View.GONE, a.findViewById<View>(R.id.banni_nike_pop).visibility)

        val pager = a.findViewById<ViewPager>(R.id.banni_classify_list)
        tap(rows(pager.getChildAt(0) as RecyclerView).getChildAt(1))
        val series = started(BanniSeriesActivity::class.java)
        assertEquals(listOf("2", "Dunk High", "${server.baseUrl}/img/s2.jpg"),
            listOf("series_id", "series_name", "series_img").map { series.getStringExtra(it) })
        val line = a.findViewById<View>(R.id.banni_classify_line)
        val first = line.translationX
        // Each tab is a third of the screen width, so a half-page drag should move the line half a
        // tab.
        val tab = a.resources.displayMetrics.widthPixels / 3
        pager.beginFakeDrag() // a swipe halfway to the next page
        pager.fakeDragBy(-pager.width / 2f)
        assertEquals(first + tab / 2f, line.translationX, 2f)
        pager.endFakeDrag()
        tap(tabs.getChildAt(2))
        assertEquals(2, pager.currentItem)
        // Tapping the third tab jumps the pager to page 2 and the line two tab widths from where
        // it began.
        assertEquals(first + tab * 2, line.translationX, 1f)

        tap(a.findViewById(R.id.banni_classify_NIKE)) // bound: the unbind dialog
        tap(a.findViewById(R.id.nike_pop_delete))
        // Unbinding turns nikeStatus to 2, switches the icon, shows the Nike pop and toasts the
        // account error.
        settle { a.nikeStatus == 2 }
        assertEquals(R.mipmap.nike_icon_light_nor, icon(a))
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.banni_nike_pop).visibility)
        assertEquals("账号异常，请重新登录！", ShadowToast.getTextOfLatestToast())

        tap(a.findViewById(R.id.banni_classify_NIKE)) // not bound: the Nike login
        val login = start<NikeLoginActivity>(started(NikeLoginActivity::class.java))
        login.findViewById<EditText>(R.id.nike_login_account).setText("me@example.com")
        login.findViewById<EditText>(R.id.nike_login_password).setText("pw")
        tap(login.findViewById(R.id.nike_login_commit))
        settle { login.isFinishing }
        // The status is read again on resume, which brings it back to 1 after the login.
        ctl.pause().resume()
        settle { a.nikeStatus == 1 }
        assertEquals(R.mipmap.nike_icon_green_nor, icon(a))
        assertEquals("NIKE账号：me@example.com", text(task(), R.id.banni_product_account))

        // task_list opens the ticket screen and banni_classify_task the task list.
        tap(a.findViewById(R.id.task_list))
        started(TicketActivity::class.java)
        tap(a.findViewById(R.id.banni_classify_task))
        started(TaskListActivity::class.java)
    }

    @Test
    fun seriesScreenSwitchesModeAndOpensTheTask() {
        login()
        val a = start<BanniSeriesActivity>(Intent(app, BanniSeriesActivity::class.java).putExtra("series_id", "1")
            .putExtra("series_name", "Dunk Low").putExtra("series_img", "http://127.0.0.1/img/s1.jpg"))
        val rv = rows(a.findViewById(R.id.banni_series_recyclerview))
        assertEquals(3, rv.adapter!!.itemCount)
        assertEquals("Dunk Low系列", text(a, R.id.banni_series_top_title))
        val spans = (rv.layoutManager as GridLayoutManager).spanSizeLookup
        // After the top button item 0 spans 2 and item 1 spans 1; the header's own button then
        // makes item 1 span 2.
        tap(a.findViewById(R.id.banni_series_top_button))
        assertEquals(listOf(2, 1), listOf(spans.getSpanSize(0), spans.getSpanSize(1)))
        tap(rv.getChildAt(0).findViewById(R.id.banni_series_header_button))
        assertEquals(2, spans.getSpanSize(1))

        tap(rv.getChildAt(2))
        // startedSoon waits for the start instead of expecting it at once.
        val t = startedSoon(BanniTaskActivity::class.java)
        assertEquals(listOf("12", "Dunk Low 熊猫女款", "DV0833-104", "${server.baseUrl}/img/b12.jpg"),
            listOf("bunny_id", "goods_name", "goods_code", "img_url").map { t.getStringExtra(it) })

        PreferencesUtil.saveValue("nike_account_id", "nk-1001") // as the classify screen stored it
        // With an account id stored, the Nike button here offers the unbind dialog too.
        tap(a.findViewById(R.id.banni_classify_NIKE))
        tap(a.findViewById(R.id.nike_pop_delete))
        settle { a.isFinishing }
        assertTrue(a.isFinishing) // the unbind closes the screen
    }

    @Test
    fun taskIsCreatedFromTheChosenSizes() {
        login()
        val bare = start<BanniTaskActivity>(Intent(app, BanniTaskActivity::class.java).putExtra("bunny_id", "11"))
        assertEquals("", text(bare, R.id.banni_product_account)) // an extra missing: nothing bound

        val a = task()
        assertEquals("Dunk Low 白黑", text(a, R.id.banni_product_name))
        val create = a.findViewById<View>(R.id.banni_product_create_task)
        sizes(a, 0, 1)
        // Sizes at indexes 0 and 1 are 40 and 42, the second marked 优选; the label joins them with
        // 、 and create is enabled.
        assertEquals("40、42(优选)", text(a, R.id.banni_product_size_btn))
        assertTrue(create.isEnabled)
        // Tapping the same two again clears the choice: the label goes back and create is
        // disabled.
        sizes(a, 0, 1)
        assertEquals("选择尺码", text(a, R.id.banni_product_size_btn))
        assertFalse(create.isEnabled)

        sizes(a, 1)
        tap(create)
        // The detail screen is settled until its size line has text, since that arrives after
        // start.
        val detail = start<TaskDetailActivity>(startedSoon(TaskDetailActivity::class.java)) { text(it, R.id.task_detail_sizes) != "" }
        assertEquals("尺码：42", text(detail, R.id.task_detail_sizes))
        assertEquals(1, used())

        tap(create) // one task is a non-member's limit
        assertEquals("任务创建已达上限！\nTAN会员任务创建数量上限为3，非会员为1", pop(a))
        assertEquals(1, used())
    }

    @Test
    fun noSecondTaskWhileOneIsBeingCreated() {
        login()
        server.setLevel("13800000000", 1.0) // may hold three tasks, has two tickets
        val a = task()
        sizes(a, 2)
        val create = a.findViewById<View>(R.id.banni_product_create_task)
        // performClick rather than tap, so the second click comes while the first request is still
        // loading.
        create.performClick()
        settle { a.isLoading }
        // A second passes so the tap guard is not what stops the second click; only isLoading can.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        create.performClick()
        settle { !a.isLoading }
        // One ticket used means the click during loading created nothing.
        assertEquals(1, used())
    }

    @Test
    fun withoutTicketsBothScreensLeadToTickets() {
        login("13900000009") // a new user: no tickets
        val series = start<BanniSeriesActivity>(Intent(app, BanniSeriesActivity::class.java).putExtra("series_id", "1")
            .putExtra("series_name", "Dunk Low"))
        // Row 1 is a product; without tickets tapping it shows the pop instead of opening the
        // task.
        tap(rows(series.findViewById(R.id.banni_series_recyclerview)).getChildAt(1))
        assertEquals("当前抢购券不足", pop(series))
        tap(series.findViewById(R.id.tool_pop_button))
        started(TicketActivity::class.java)

        val a = task()
        sizes(a, 0)
        tap(a.findViewById(R.id.banni_product_create_task))
        assertEquals("当前抢购券不足", pop(a))
        tap(a.findViewById(R.id.tool_pop_button))
        // The ticket screen is settled until its totals are shown; the new user has 0 valid.
        val tickets = start<TicketActivity>(started(TicketActivity::class.java)) { text(it, R.id.ticket_total_num) != "" }
        assertEquals("0", text(tickets, R.id.ticket_valid_num))
    }
}
