/*
 * Robolectric tests of the home tab and the screens it leads to: the home header sections, city
 * goods with their channels, the city picker, the hot goods list, goods detail and the release
 * calendar. Each test logs in and starts an activity. It reads bound rows by laying recycler views
 * out through layoutAll, then finds TextViews by id or text and taps them. Navigation is checked
 * through started(), which turns the next started intent into one comparable string. Booking is
 * checked on the server through serverGet and cm3Booked as well as by the bell icon.
 */
package com.example.tanhuos.home

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.example.tanhuos.AppTest
import com.example.tanhuos.MainActivity
import com.example.tanhuos.R
import com.example.tanhuos.api.HttpHelps
import com.example.tanhuos.ui.calendar.CalendarActivity
import com.example.tanhuos.ui.home.CityActivity
import com.example.tanhuos.ui.home.GoodsDetailActivity
import com.example.tanhuos.ui.home.HotActivity
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import java.time.Duration
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class HomeScreensTest : AppTest() {
    private lateinit var main: MainActivity
    /**
     * Looks the list up and lays it out again on every read, so each use sees rows bound from the
     * latest data; child 0 is the header the tests search for banner, tools, hot goods, brands and
     * cities.
     */
    private val home get() = main.findViewById<RecyclerView>(R.id.home_recyclerview).layoutAll()
    /**
     * Every non-empty TextView text under the city bar, in depth-first order; empty texts are
     * dropped, so only named cities are compared.
     */
    private val cities get() = home.findViewById<View>(R.id.home_city_liner_layout).all().filterIsInstance<TextView>().map { it.text.toString() }.filter { it.isNotEmpty() }
    /**
     * City goods names in layout order, one per bound row.
     */
    private val rows get() = home.texts(R.id.home_city_good_name)

    /**
     * login comes before start, and the settle condition asks for six city rows and six hot goods,
     * the counts the seeded home shows before any tap.
     */
    private fun startHome() {
        login()
        main = start()
        settle { rows.size == 6 && hotGoods(home.getChildAt(0)).size == 6 }
    }

    /**
     * Pops the next started intent, failing if there is none, and renders it as short class name
     * plus extras sorted by key. A list prints with brackets and ", ", so goods_code IE7002 and
     * product_id g3 give ".ui.home.GoodsDetailActivity[goods_code=IE7002, product_id=g3]". With no
     * extras nothing is appended, while empty extras append "[]".
     */
    private fun started(): String {
        val intent = nextStarted()!!
        return intent.component!!.shortClassName + (intent.extras?.let { e -> e.keySet().sorted().map { "$it=" + e.get(it) } } ?: "")
    }

    /**
     * Fires a GET through HttpHelps, keeps the body its success callback hands over and settles
     * until it arrives; the !! throws if the reply is still null.
     */
    private fun serverGet(path: String, params: Map<String, Any?>): Any {
        var reply: Any? = null
        HttpHelps.get().get(path, params).success { reply = it }
        settle { reply != null }
        return reply!!
    }

    /** A browser that takes [url]; the view intent for it. */
    private fun browserFor(url: String) = Intent(Intent.ACTION_VIEW, Uri.parse(url)).also {
        // Registers a resolve entry for exactly this intent with the shadow package manager, so
        // the app finds an activity for the URL; tests compare only the returned intent's data
        // with the next start.
        shadowOf(app.packageManager).addResolveInfoForIntent(it, ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "browser"; name = "Browser" } })
    }

    /**
     * The resource id the ImageView's drawable was made from; a view that is not an ImageView
     * throws ClassCastException.
     */
    private fun icon(view: View) = shadowOf((view as ImageView).drawable).createdFromResId

    /**
     * Only TextViews limited to two lines count as hot goods names, which keeps the section's
     * other texts out of the list.
     */
    private fun hotGoods(header: View) = header.findViewById<View>(R.id.home_hot_liner_layout).all().filter { it is TextView && it.maxLines == 2 }.map { (it as TextView).text.toString() }

    /**
     * Unlike cities, keeps empty texts, so expected lists must match every TextView in the
     * section, depth first.
     */
    private fun section(header: View, id: Int) = header.findViewById<View>(id).all().filterIsInstance<TextView>().map { it.text.toString() }

    /**
     * Asks the server for DD1391-100's channels and reports whether the cm3 entry is booked; first
     * throws if no cm3 entry exists, and comparing with true makes a missing or false is_book read
     * as not booked.
     */
    private fun cm3Booked() = ((serverGet("/calendar/goods_detail", mapOf("goods_code" to "DD1391-100")) as Map<*, *>)["list"] as List<*>)
        .map { it as Map<*, *> }.first { it["channel_map_id"] == "cm3" }["is_book"] == true

    @Test
    fun homeShowsItsSectionsAndRoutesEveryHeaderTap() {
        startHome()
        val header = home.getChildAt(0)
        // The banner's first ViewPager descendant must page through four items.
        assertEquals(4, header.findViewById<View>(R.id.home_banner).let { it.all().first { v -> v is ViewPager } as ViewPager }.adapter!!.count)
        assertEquals(listOf("短信登记", "淘宝BP", "NEW", "天猫BP", "NIKE抽签"), section(header, R.id.home_tools))
        // From today on, walking month by month to reach six: the seed keeps its distance from today.
        assertEquals(listOf("Dunk Low 白黑", "Air Max 1 红白", "Samba OG 黑白", "9060 灰色", "Dunk Low 熊猫女款", "Gazelle Indoor 蓝"), hotGoods(header))
        assertEquals(listOf("Nike", "2027春季第1周", "adidas", "2027春季第2周", "New Balance", "2027春季第3周"), section(header, R.id.home_tide_liner_layout))
        assertEquals(listOf("上海", "杭州"), cities)
        assertEquals(listOf("Air Force 1 '07 白色", "Dunk Low 白黑", "Air Max 1 红白", "9060 灰色", "Dunk Low 熊猫女款", "2002R 灰"), rows)

        // Each tapped text paired with the started() string expected for it; the brand route
        // carries its brand as a JSON extra whose image URL is built from the test server's base
        // URL.
        val routes = listOf(
            "短信登记" to ".ui.sms.SmsActivity", "淘宝BP" to ".ui.taobao.TaoBaoInputActivity[type=1]",
            "天猫BP" to ".ui.taobao.TaoBaoInputActivity[type=2]", "NIKE抽签" to ".ui.banni.BanniClassifyActivity",
            "Dunk Low 白黑" to ".ui.home.GoodsDetailActivity[goods_code=DD1391-100]", "更多" to ".ui.calendar.CalendarActivity",
            "adidas" to ".ui.home.BrandWeekActivity[brandInfo={\"img_url\":\"${server.baseUrl}/img/brand_adidas.png\",\"name\":\"adidas\",\"brand_id\":\"2\",\"shell_id\":\"12\"}]",
            "全部" to ".ui.home.AllBrandActivity", "+ 城市" to ".ui.home.CityActivity"
        )
        // Each tap re-reads header child 0 from a fresh layout, and the assertion message is the
        // tapped text, so a failure names the route.
        for ((text, screen) in routes) {
            tap(home.getChildAt(0).text(text))
            assertEquals(text, screen, started())
        }
        // The banner item on its own opens the SMS screen with no extras.
        tap(home.findViewById(R.id.home_banner_item))
        assertEquals(".ui.sms.SmsActivity", started())
    }

    @Test
    fun cityChannelsRollBookJumpSwitchAndRefresh() {
        startHome()
        // Rows are picked by id and goods name rather than position, so the order of bound rows
        // does not matter to the taps.
        tap(home.all().first { it.id == R.id.home_city_good_name && (it as TextView).text == "Air Force 1 '07 白色" })
        tap(home.all().first { it.id == R.id.home_city_good_name && (it as TextView).text == "Dunk Low 白黑" })
        settle { home.texts(R.id.home_city_channels_name).size == 3 }
        assertEquals(listOf("上海旗舰店", "上海南京东路店", "上海旗舰店"), home.texts(R.id.home_city_channels_name))
        // The bell shows only for a publish time still to come.
        val bells = home.all().filter { it.id == R.id.home_city_channels_bell }
        assertEquals(listOf(View.INVISIBLE, View.VISIBLE, View.VISIBLE), bells.map { it.visibility })
        // Of the two visible bells, the second starts unbooked and the third booked, going by
        // their icons.
        assertEquals(listOf(R.mipmap.calendar_icon_bell_nor, R.mipmap.calendar_icon_bell_sel), bells.drop(1).map { icon(it) })

        // Booking must reach the server: cm3Booked re-reads goods detail until cm3 is booked, and
        // the bell is looked up again because the rows may have been rebound.
        bells[1].performClick()
        settle { cm3Booked() }
        assertEquals(true, cm3Booked())
        assertEquals(R.mipmap.calendar_icon_bell_sel, icon(home.all().filter { it.id == R.id.home_city_channels_bell }[1]))

        // The browser entry is registered before the tap so the channel's link finds a handler.
        val page = browserFor("https://shop.example/sh/dd1391")
        tap(home.text("上海南京东路店"))
        assertEquals(page.data, nextStarted()!!.data)

        // Tapping the 杭州 tab reloads the rows with that city's two goods.
        tap(home.getChildAt(0).text("杭州"))
        settle { rows == listOf("Air Max 1 红白", "Dunk Low 熊猫女款") }
        assertEquals(listOf("Air Max 1 红白", "Dunk Low 熊猫女款"), rows)

        // Pull to refresh reads everything again: the cities changed on the server meanwhile.
        var saved = false
        // Changes the user's areas on the server behind the screen's back, so only a full reload
        // can show the new city list.
        HttpHelps.get().put("/user/area", mapOf("areas" to "2")).success { saved = true }
        settle { saved }
        val refresh = main.findViewById<SmartRefreshLayout>(R.id.home_recyclerview_refresn_header)
        // frames advances looper and scroll after autoRefresh; settle then waits for one city and
        // three rows.
        refresh.autoRefresh()
        frames(refresh)
        settle { cities == listOf("北京") && rows.size == 3 }
        assertEquals(listOf("Dunk Low 白黑", "Samba OG 黑白", "Gazelle Indoor 蓝"), rows)
        // Hot goods are read again too and stay at six.
        assertEquals(6, hotGoods(home.getChildAt(0)).size)
    }

    @Test
    fun citiesScreenSavesTheFocusedSetAndHomeShowsIt() {
        startHome()
        // The intent the add-city click starts is built into a real CityActivity here, as
        // Robolectric only records the start.
        home.findViewById<View>(R.id.home_add_city).performClick()
        val city = Robolectric.buildActivity(CityActivity::class.java, nextStarted()).setup()
        val flow = city.get().findViewById<View>(R.id.city_view)
        // all() includes the flow view itself, so a size above one means chips exist; chips drops
        // that first entry and, being a lambda, reads the current children on each call.
        settle { flow.all().size > 1 }
        val chips = { flow.all().drop(1).map { it as TextView } }
        // Headings and cities form one flat list, so a city under both the hot heading and its
        // region, like 上海, appears twice.
        assertEquals(listOf("热门", "上海", "北京", "广州", "深圳", "华东", "上海", "杭州", "华北", "北京", "华南", "广州", "深圳"), chips().map { it.text.toString() })
        val white = main.getColor(R.color.RealWhiteColor)
        // White text marks a chosen chip: indices 1, 6 and 7 are 上海 under the hot heading, then 上海
        // and 杭州 under their region.
        assertEquals(listOf(1, 6, 7), chips().indices.filter { chips()[it].currentTextColor == white })

        // Clicking 北京 at 2 then 上海 at 1 turns the choice into 北京 and 杭州: both 上海 chips lose white,
        // both 北京 chips (2 and 9) gain it, and 杭州 at 7 stays.
        chips()[2].performClick()
        chips()[1].performClick()
        assertEquals(listOf(2, 7, 9), chips().indices.filter { chips()[it].currentTextColor == white })
        // After the back click and the screen's teardown, home must show 北京 and 杭州 with three
        // goods.
        city.get().findViewById<View>(R.id.city_back).performClick()
        city.pause().stop().destroy()
        settle { cities == listOf("北京", "杭州") && rows.size == 3 }
        assertEquals(listOf("北京", "杭州"), cities)
        assertEquals(listOf("Dunk Low 白黑", "Samba OG 黑白", "Gazelle Indoor 蓝"), rows)
    }

    @Test
    fun hotGoodsOpenFromTheCalendarSwitchBetweenListAndGridAndOpenTheDetail() {
        login()
        // The calendar's hot entry starts HotActivity, built from that intent and settled until
        // its adapter holds four goods.
        tap(start<CalendarActivity>().findViewById(R.id.calendar_hot))
        val hot = start<HotActivity>(nextStarted()!!) { it.findViewById<RecyclerView>(R.id.hot_recyclerview).adapter?.itemCount == 4 }
        val list = hot.findViewById<RecyclerView>(R.id.hot_recyclerview).layoutAll()
        assertEquals(listOf("Dunk Low 白黑", "Samba OG 黑白", "Dunk Low 熊猫女款", "2002R 灰"), list.texts(R.id.hot_item_name))
        assertEquals(seedDay("2026-12-20", "发售日期：yyyy-MM-dd"), list.texts(R.id.hot_item_time)[0])
        val switch = hot.findViewById<ImageView>(R.id.home_hot_change_img)
        // One switch click turns the list into a two-column grid, shows the list icon and binds
        // grid items as view type 1.
        switch.performClick()
        list.layoutAll()
        assertEquals(2, (list.layoutManager as GridLayoutManager).spanCount)
        assertEquals(R.mipmap.hot_icon_list_nor, icon(switch))
        assertEquals(1, list.getChildViewHolder(list.getChildAt(1)).itemViewType)
        // The second grid item opens goods detail with both its goods code and product id.
        list.getChildAt(1).performClick()
        assertEquals(".ui.home.GoodsDetailActivity[goods_code=IE7002, product_id=g3]", started())
        // The second switch click comes after 600 ms of looper time, the span SmsTest waits out
        // for its tap guard; it brings back one column and the window icon.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        switch.performClick()
        assertEquals(1, (list.layoutManager as GridLayoutManager).spanCount)
        assertEquals(R.mipmap.hot_icon_window_nor, icon(switch))
    }

    @Test
    fun goodsDetailShowsHeaderAreasAndBookableChannels() {
        login()
        // Nothing is read until the adapter holds more than two items.
        val detail = start<GoodsDetailActivity>(Intent(app, GoodsDetailActivity::class.java).putExtra("goods_code", "DD1391-100")) {
            it.findViewById<RecyclerView>(R.id.goods_detail_recyclerview).adapter!!.itemCount > 2
        }
        val list = detail.findViewById<RecyclerView>(R.id.goods_detail_recyclerview).layoutAll()
        // single() fails unless each header field appears exactly once.
        assertEquals(listOf("Dunk Low 白黑", "DD1391-100", seedDay("2026-12-20", "发售日期：yyyy-MM-dd"), "¥799.0"),
            listOf(R.id.goods_detail_title, R.id.goods_detail_goodcode, R.id.goods_detail_public_time, R.id.goods_detail_price).map { list.texts(it).single() })
        assertEquals(listOf("上海", "北京"), list.texts(R.id.goods_detail_area_title))
        // Channel names follow area order, 上海's two before 北京's one.
        assertEquals(listOf("上海南京东路店", "上海旗舰店", "北京三里屯店"), list.texts(R.id.goods_detail_good_name))
        assertEquals(seedDay("2026-12-19", "¥799.0  M月d日 20:00"), list.texts(R.id.goods_detail_price_time)[0])
        // findViewById returns the first bell depth first; clicking it must make cm3 booked on the
        // server, and its icon is re-read from a fresh layout.
        val bell = list.findViewById<View>(R.id.goods_detail_bell)
        assertEquals(R.mipmap.calendar_icon_bell_nor, icon(bell))
        bell.performClick()
        settle { cm3Booked() }
        assertEquals(true, cm3Booked())
        assertEquals(R.mipmap.calendar_icon_bell_sel, icon(list.layoutAll().findViewById(R.id.goods_detail_bell)))

        // Tapping 北京 in row 0's area tabs also selects it in the pinned area bar, where the second
        // child of each text's parent is the selection mark.
        tap(list.getChildAt(0).text("北京"))
        val pinned = detail.findViewById<View>(R.id.goods_detail_top_area_layout)
        assertEquals(View.VISIBLE, (pinned.text("北京").parent as android.view.ViewGroup).getChildAt(1).visibility)
        assertEquals(View.INVISIBLE, (pinned.text("上海").parent as android.view.ViewGroup).getChildAt(1).visibility)

        // a channel row jumps with its own skip_class and link_urls: "5" opens the browser
        val page = browserFor("https://shop.example/sh/dd1391")
        tap(list.layoutAll().text("上海南京东路店"))
        assertEquals(page.data, nextStarted()!!.data)

        // An unknown goods code gets a toast; the settle condition accepts any toast at all.
        start<GoodsDetailActivity>(Intent(app, GoodsDetailActivity::class.java).putExtra("goods_code", "XX0000")) { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("商品不存在", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun calendarMarksTheMonthsReleaseDays() {
        login()
        val calendar = start<CalendarActivity>()
        val days = calendar.findViewById<RecyclerView>(R.id.calendar_days)
        val title = calendar.findViewById<TextView>(R.id.calendar_title)
        // Day cells with a visible mark, read as the day number from the same parent; single()
        // needs exactly one day text per cell.
        val marked = { days.layoutAll().all().filter { it.id == R.id.calendar_day_mark && it.visibility == View.VISIBLE }.map { (it.parent as View).texts(R.id.calendar_day_text).single() } }
        // The seed's release dates as served today; a month shows the days of those in it.
        val releases = listOf("2026-12-05", "2026-12-20", "2026-12-28", "2027-01-05", "2027-01-16", "2027-02-07", "2027-02-14", "2027-03-21")
            .map { seedDay(it, "yyyy年M月 d").split(" ") }
        // Title text for the month m months from now.
        val month = { m: Long -> YearMonth.now().plusMonths(m).format(DateTimeFormatter.ofPattern("yyyy年M月")) }
        // dayOfWeek runs Monday 1 to Sunday 7, so % 7 gives Sunday 0 and Saturday 6: a month
        // starting on Wednesday has three blank cells before "1", one starting on Sunday none.
        val blanks = YearMonth.now().atDay(1).dayOfWeek.value % 7
        assertEquals(month(0), title.text.toString())
        assertEquals(List(blanks) { "" } + "1", days.layoutAll().texts(R.id.calendar_day_text).take(blanks + 1))
        settle { marked().isNotEmpty() }
        // Marks must be exactly the seed days falling in the shown month, in date order.
        assertEquals(releases.filter { it[0] == month(0) }.map { it[1] }, marked())
        // The next button moves one month on; marks are awaited again before title and marks are
        // checked.
        calendar.findViewById<View>(R.id.calendar_next).performClick()
        settle { marked().isNotEmpty() }
        assertEquals(month(1), title.text.toString())
        assertEquals(releases.filter { it[0] == month(1) }.map { it[1] }, marked())
    }
}
