/*
 * Shared view helpers for the screen tests, plus tests of the main activity's tabs, the radar tab
 * and its channel drawer. The helpers flatten a view tree depth first, find TextViews by id or
 * exact text, tap by climbing to a clickable parent, pump looper and scroll for animations, and
 * force a tall layout so recycler rows get bound. MainScreenTest switches the TabHost to tab 1 for
 * radar and reads the radar adapter's list rather than its views. It drives the drawer's
 * ExpandableListView by expanding a group, laying it out and item-clicking a child.
 */
package com.example.tanhuos.home

import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ExpandableListView
import android.widget.TabHost
import android.widget.TextView
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.RecyclerView
import com.example.tanhuos.AppTest
import com.example.tanhuos.MainActivity
import com.example.tanhuos.R
import com.example.tanhuos.api.model.ChannelClassListItem.Radar
import com.example.tanhuos.ui.channel.ChannelActivity
import com.example.tanhuos.ui.home.HomeFragment
import com.example.tanhuos.ui.radar.RadarFragment
import com.example.tanhuos.ui.user.UserHomeActivity
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Every view under this one, depth first. */
fun View.all(): List<View> = listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).all() } } ?: listOf())

/**
 * Texts of every view with this id, depth first; an empty list when none, and ClassCastException
 * if a view with the id is not a TextView.
 */
fun View.texts(id: Int): List<String> = all().filter { it.id == id }.map { (it as TextView).text.toString() }

/** The view showing [text], as the user finds it. */
fun View.text(text: String): TextView = all().first { it is TextView && it.text.toString() == text } as TextView

/** Taps [view], or the nearest parent that takes taps. */
fun tap(view: View) {
    var v = view
    // Climbs until a view has a click listener; a parent that is null or not a View throws, so a
    // text with no clickable ancestor fails the test.
    while (!v.hasOnClickListeners()) v = v.parent as View
    v.performClick()
}

/** Robolectric draws no frames: run some, so animations (drawer, refresh) play out. */
fun frames(view: View) = repeat(25) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
    view.computeScroll()
}

/** Lays a list out tall enough that every row is bound. */
fun RecyclerView.layoutAll(): RecyclerView {
    // Exact 1080 by 30000 specs make the list tall enough to bind the rows tests read; returning
    // this lets calls chain.
    measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(30000, View.MeasureSpec.EXACTLY))
    layout(0, 0, 1080, 30000)
    return this
}

class MainScreenTest : AppTest() {
    private lateinit var main: MainActivity
    private val drawer get() = main.findViewById<DrawerLayout>(R.id.drawer_layout)
    private val channels get() = main.findViewById<ExpandableListView>(R.id.radar_channel_list)
    /**
     * The cast fails if no fragment is tagged radar yet, so callers switch to tab 1 first.
     */
    private val radar get() = main.supportFragmentManager.findFragmentByTag("radar") as RadarFragment
    /**
     * Rows come from the adapter's own list, so assertions see loaded data even for rows not laid
     * out.
     */
    private val radarRows get() = (radar.requireView().findViewById<RecyclerView>(R.id.radar_recyclerview).adapter as RadarFragment.RadarListAdpter).list

    private fun startOnRadarTab() {
        login()
        main = start()
        // Tab 1 holds the radar fragment; its rows are awaited before any test step.
        main.findViewById<TabHost>(R.id.tv_tab_host).currentTab = 1
        settle { radarRows.isNotEmpty() }
    }

    private fun groups() = (0 until channels.expandableListAdapter.groupCount).map { channels.expandableListAdapter.getGroup(it) }

    /**
     * Expands the group, waits for it, then lays the list out 800 by 3000 so child rows exist as
     * views. The packed group and child position maps to a flat position, and subtracting
     * firstVisiblePosition turns that into a child index. performItemClick then takes the same
     * path as a user tap, and the row's name view is returned for colour checks.
     */
    private fun tapChannel(group: Int, child: Int): TextView {
        channels.expandGroup(group)
        settle { channels.isGroupExpanded(group) }
        channels.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY))
        channels.layout(0, 0, 800, 3000)
        val pos = channels.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child))
        val row = channels.getChildAt(pos - channels.firstVisiblePosition)
        channels.performItemClick(row, pos, channels.getItemIdAtPosition(pos))
        return row.findViewById(R.id.radar_channel_child_name)
    }

    @Test
    fun mainShowsThreeTabsAndTheRadarDrawer() {
        login()
        main = start()
        val host = main.findViewById<TabHost>(R.id.tv_tab_host)
        assertTrue(main.supportFragmentManager.findFragmentByTag("home") is HomeFragment)
        assertEquals(listOf("全部", "中国", "美国"), groups())
        // On the home tab the end drawer is locked shut; the radar tab unlocks it and the user tab
        // locks it again.
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawer.getDrawerLockMode(Gravity.END))

        host.currentTab = 1
        settle { radarRows.isNotEmpty() }
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, drawer.getDrawerLockMode(Gravity.END))
        // The drawer posted its "all" entry: the history of both booked radars.
        assertEquals(setOf("Nike中国官网", "Nike US"), radarRows.map { it.radar_name }.toSet())

        // The channel button opens the drawer; back closes it without finishing the activity.
        main.findViewById<View>(R.id.radar_channel_button).performClick()
        frames(drawer)
        assertTrue(drawer.isDrawerOpen(Gravity.END))
        main.onBackPressed()
        frames(drawer)
        assertFalse(drawer.isDrawerOpen(Gravity.END))
        assertFalse(main.isFinishing)

        main.findViewById<View>(R.id.radar_channel_button).performClick()
        frames(drawer)
        // Group 2, child 0 is the first radar under 美国; choosing it filters rows to Nike US, marks
        // the name red and closes the drawer.
        val name = tapChannel(2, 0)
        settle { radarRows.all { it.radar_name == "Nike US" } }
        frames(drawer)
        assertEquals("Nike US", name.text.toString())
        assertEquals(main.getColor(R.color.RedColor), name.currentTextColor)
        assertEquals(listOf("Dunk Low Retro", "Air Max 1 '86"), radarRows.map { it.goods_name })
        assertFalse(drawer.isDrawerOpen(Gravity.END))

        // The add-channel button starts ChannelActivity; tab 2 then holds the user fragment, of
        // class UserHomeActivity.
        main.findViewById<View>(R.id.radar_add_channel).performClick()
        assertEquals(ChannelActivity::class.java.name, nextStarted()!!.component!!.className)
        host.currentTab = 2
        settle { main.supportFragmentManager.findFragmentByTag("user") != null }
        assertTrue(main.supportFragmentManager.findFragmentByTag("user") is UserHomeActivity)
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawer.getDrawerLockMode(Gravity.END))
    }

    @Test
    fun radarTabFormatsEntriesAndLoadsTheNextPage() {
        startOnRadarTab()
        // Newest first, five a page, the shielded product left out.
        assertEquals(listOf("r101", "r301", "r102", "r104", "r105"), radarRows.map { it.rp_id })
        val list = radar.requireView().findViewById<RecyclerView>(R.id.radar_recyclerview)
        // The first row is the newest entry; the remark's first line is dropped and the remaining
        // lines are compared.
        var row = list.layoutAll().getChildAt(0)
        val remark = row.findViewById<TextView>(R.id.radar_item_remark)
        assertEquals("Dunk Low 白黑", row.texts(R.id.radar_item_name).single())
        assertEquals("DD1391-100", row.texts(R.id.radar_item_code).single())
        assertEquals(listOf("EU42", "EU43", "颜色: 白黑", "尺码: 42 43"), remark.text.lines().drop(1))
        // Collapsed, the remark shows two lines and the button counts all five; tapping expands it
        // to Int.MAX_VALUE lines and flips the label, and the row is re-fetched because it may be
        // rebound.
        assertEquals(2, remark.maxLines)
        assertEquals("展开全部5条", row.texts(R.id.radar_item_more).single())
        row.findViewById<View>(R.id.radar_item_more).performClick()
        settle { list.layoutAll().getChildAt(0).texts(R.id.radar_item_more).single() == "收起" }
        row = list.layoutAll().getChildAt(0)
        assertEquals("收起", row.texts(R.id.radar_item_more).single())
        assertEquals(Int.MAX_VALUE, row.findViewById<TextView>(R.id.radar_item_remark).maxLines)

        val refresh = radar.requireView().findViewById<SmartRefreshLayout>(R.id.radar_refresh)
        // Load more appends a page of three behind the first five, which keep their order.
        refresh.autoLoadMore()
        frames(refresh)
        settle { radarRows.size > 5 }
        assertEquals(listOf("r101", "r301", "r102", "r104", "r105", "r106", "r302", "r107"), radarRows.map { it.rp_id })
    }

    @Test
    fun channelChangesReachTheDrawerWhenTheScreenStops() {
        startOnRadarTab()
        // Nike US is chosen in the drawer first, so the later unbooking hits the drawer's current
        // radar.
        tapChannel(2, 0)
        settle { radarRows.all { it.radar_name == "Nike US" } }
        main.findViewById<View>(R.id.radar_add_channel).performClick()
        val controller = Robolectric.buildActivity(ChannelActivity::class.java, nextStarted()).setup()
        val screen = controller.get().window.decorView
        settle { screen.texts(R.id.channel_radar_name).isNotEmpty() }
        // The channel screen opens on 中国, marked red, with its first radar booked and the second
        // not.
        assertEquals(listOf("中国", "美国", "品牌官网"), screen.texts(R.id.channel_item_area))
        assertEquals(main.getColor(R.color.RedColor), screen.text("中国").currentTextColor)
        assertEquals(listOf("Nike中国官网", "上海门店"), screen.texts(R.id.channel_radar_name))
        assertEquals(listOf("已订阅", "订阅"), screen.texts(R.id.channel_radar_book))

        // Booking the second radar, switching to 美国 and unbooking its booked radar all change the
        // server, yet the drawer keeps its three groups while the channel screen runs.
        screen.text("订阅").performClick()
        settle { screen.texts(R.id.channel_radar_book) == listOf("已订阅", "已订阅") }
        tap(screen.text("美国"))
        settle { screen.texts(R.id.channel_radar_name).contains("Nike US") }
        assertEquals(main.getColor(R.color.RedColor), screen.text("美国").currentTextColor)
        screen.text("已订阅").performClick()
        settle { screen.texts(R.id.channel_radar_book) == listOf("订阅", "订阅") }
        assertEquals(listOf("全部", "中国", "美国"), groups())

        // Stopping the channel screen reloads the drawer: 美国, left with no booked radar, drops
        // out, and 中国 lists both of its booked radars.
        controller.pause().stop()
        settle { groups() == listOf("全部", "中国") }
        assertEquals(listOf("Nike中国官网", "上海门店"), (0..1).map { (channels.expandableListAdapter.getChild(1, it) as Radar).radar_name })
        // The chosen radar is no longer booked: the drawer goes back to "all", and the tab follows.
        settle { radarRows.map { it.radar_name }.toSet() == setOf("Nike中国官网", "上海门店") }
        assertEquals(setOf("Nike中国官网", "上海门店"), radarRows.map { it.radar_name }.toSet())
    }
}
