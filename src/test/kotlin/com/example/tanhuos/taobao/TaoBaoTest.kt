/*
 * Drives the shop helper screens. The input list is loaded from the server, then one item opens a
 * detail screen with spec chips, and the detail feeds a cart saved as JSON in preferences: bp_cart
 * for type 1 and skip_cart for type 2. From the detail or the cart, a popup opens either a BP
 * screen that starts an order link or a timed-jump screen that counts down to a set time and then
 * starts it. Screens pass data by the extras type, itemId, info, resultArray and public_time. Each
 * tap waits 1000 ms first to get past click throttling, and rows() lays out a list at a fixed size
 * so its child views exist.
 */
package com.example.tanhuos.taobao

import android.app.Activity
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.*
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.*
import androidx.recyclerview.widget.RecyclerView
import com.example.tanhuos.AppTest
import com.example.tanhuos.R
import com.example.tanhuos.ui.taobao.*
import com.example.tanhuos.utils.PreferencesUtil
import com.google.gson.Gson
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Calendar

class TaoBaoTest : AppTest() {

    /**
     * Advances the main looper by ms; 0 runs only what is already due.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    // A tap a little after the last one, as clickWithTrigger lets through.
    private fun tap(v: View) {
        idle(1000)
        // performClick returns true only when a click listener handled the tap, so a view that
        // ignores clicks fails here.
        assertTrue(v.performClick())
        idle()
    }

    private fun rows(a: Activity, id: Int): RecyclerView = a.findViewById<RecyclerView>(id).apply {
        // A fixed 1080 by 4000 size is enough to lay out every row used here; without a layout,
        // getChildAt finds no rows.
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1080, 4000)
    }

    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()

    /**
     * Depth-first search that returns the first TextView whose text equals s, or null if none
     * does.
     */
    private fun byText(v: View, s: String): View? = if (v is TextView && v.text == s) v
        else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { byText(g.getChildAt(it), s) } }

    private fun <T : Activity> open(c: Class<T>, intent: Intent): T = Robolectric.buildActivity(c, intent).setup().get()

    /**
     * Returns the controller rather than the activity, so tests can pause and resume the screen.
     */
    private fun input(type: String) = Robolectric.buildActivity(TaoBaoInputActivity::class.java, Intent(app, TaoBaoInputActivity::class.java).putExtra("type", type)).setup()

    private fun started(): Intent {
        // Screens start the next activity after async work, so the test waits for an intent to
        // appear before taking it.
        settle { shadowOf(app).peekNextStartedActivity() != null }
        return nextStarted()!!
    }

    // An app that takes VIEW links of this scheme, as Taobao / Tmall would be on a phone.
    private fun install(scheme: String) {
        // The fake app lives in package "x." plus the scheme and only accepts VIEW links of that
        // scheme.
        val cn = ComponentName("x.$scheme", "x.Main")
        shadowOf(app.packageManager).addActivityIfNotPresent(cn)
        shadowOf(app.packageManager).addIntentFilterForActivity(cn, IntentFilter(Intent.ACTION_VIEW).apply { addDataScheme(scheme); addCategory(Intent.CATEGORY_DEFAULT) })
    }

    // The BP list row tapped by the user opens the detail screen.
    private fun detail(type: String, row: Int): TaoBaoInfoActivity {
        login()
        val a = input(type).get()
        // The list has a header at index 0 followed by two items; index 1 is the 623456789012 item
        // and index 2 is the 623456789013 one.
        settle { rows(a, R.id.taobao_input_recyclerview).adapter!!.itemCount == 3 }
        tap(rows(a, R.id.taobao_input_recyclerview).getChildAt(row))
        return open(TaoBaoInfoActivity::class.java, started())
    }

    /**
     * Finds a spec chip by its label inside the spec area and fails if there is none.
     */
    private fun chip(a: Activity, s: String) = byText(a.findViewById(R.id.taobao_info_view), s)!!

    private fun label(a: Activity) = text(a, R.id.taobao_info_price) + " " + text(a, R.id.taobao_info_num)

    @Test
    fun inputTakesTheClipboardLinkAndOpensItsItem() {
        login()
        val link = "好物 https://m.tb.cn/h.abcDEF 快看"
        val cm = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The clipboard is filled before the screen opens so that the screen offers it on start.
        cm.setPrimaryClip(ClipData.newPlainText("", link))
        val a = input("1").get()
        val offer = started()
        assertEquals(TaoBaoCopyActivity::class.java.name, offer.component!!.className)
        val copy = open(TaoBaoCopyActivity::class.java, offer)
        assertEquals(link, text(copy, R.id.taobao_copy_desc))
        tap(copy.findViewById(R.id.taobao_copy_commit))
        // Confirming the offer sets result code 1.
        assertEquals(1, shadowOf(copy).resultCode)
        // Results are not passed back automatically here, so the copy screen's result is handed to
        // the input screen by hand.
        shadowOf(a).receiveResult(offer, 1, shadowOf(copy).resultIntent)
        settle { rows(a, R.id.taobao_input_recyclerview).adapter!!.itemCount == 3 }
        // The clipboard is emptied once used, so the same text is not offered again.
        assertEquals("", cm.primaryClip!!.getItemAt(0).text)
        val head = rows(a, R.id.taobao_input_recyclerview).getChildAt(0)
        assertEquals(link, head.findViewById<EditText>(R.id.taobao_input_header_edit_text).text.toString())
        // An item whose detail has no skuCore opens nothing, and the next search still works.
        head.findViewById<EditText>(R.id.taobao_input_header_edit_text).setText("https://m.tb.cn/h.offSKU")
        // This search opens nothing; the next search on the same header shows the screen still
        // works.
        tap(head.findViewById(R.id.taobao_input_header_search))
        head.findViewById<EditText>(R.id.taobao_input_header_edit_text).setText(link)
        tap(head.findViewById(R.id.taobao_input_header_search))
        val info = started()
        assertEquals(TaoBaoInfoActivity::class.java.name, info.component!!.className)
        assertEquals("623456789012", info.getStringExtra("itemId"))
        assertEquals("1", info.getStringExtra("type"))
        // An item found by search has no public_time, unlike a tapped list row.
        assertNull(info.getStringExtra("public_time"))
    }

    @Test
    fun inputBrandFilterRowsBadTextAndCartDot() {
        login()
        val ctl = input("2")
        val a = ctl.get()
        settle { rows(a, R.id.taobao_input_recyclerview).adapter!!.itemCount == 3 }
        val head = rows(a, R.id.taobao_input_recyclerview).getChildAt(0)
        // A bare item id is not accepted as share text, so a toast is shown and nothing is
        // started.
        head.findViewById<EditText>(R.id.taobao_input_header_edit_text).setText("623456789012")
        tap(head.findViewById(R.id.taobao_input_header_search))
        assertEquals("淘口令不可用", ShadowToast.getTextOfLatestToast())
        assertNull(nextStarted())
        tap(head.findViewById(R.id.taobao_input_header_brand))
        val picker = ShadowDialog.getLatestDialog()
        // The brand choices sit in the second wheel of the picker.
        val wheel = picker.findViewById<LinearLayout>(R.id.options_wheels).getChildAt(1) as NumberPicker
        assertEquals(listOf("全部", "天猫旗舰店", "淘宝精选"), wheel.displayedValues.toList())
        // Value 2 picks the third entry.
        wheel.value = 2
        tap(picker.findViewById(R.id.tv_finish))
        // After filtering, only the header and one matching item remain.
        settle { rows(a, R.id.taobao_input_recyclerview).adapter!!.itemCount == 2 }
        val list = rows(a, R.id.taobao_input_recyclerview)
        assertEquals("淘宝精选", list.getChildAt(0).findViewById<TextView>(R.id.taobao_input_header_brand).text)
        assertEquals("Samba OG 黑白", list.getChildAt(1).findViewById<TextView>(R.id.taobao_input_item_name).text)
        tap(list.getChildAt(1))
        val info = started()
        assertEquals("623456789013", info.getStringExtra("itemId"))
        // A tapped row passes on its publish time as the server fixture seeds it.
        assertEquals(seedDay("2026-12-28", "yyyy-MM-dd 11:00:00"), info.getStringExtra("public_time"))
        // The cart dot of type 2 follows skip_cart only, read again on return.
        assertEquals(View.INVISIBLE, a.findViewById<View>(R.id.taobao_input_cart_dot).visibility)
        tap(a.findViewById(R.id.taobao_input_cart))
        assertEquals("2", started().getStringExtra("type"))
        // Type 2 does not look at bp_cart, so its dot stays hidden after the resume.
        PreferencesUtil.saveValue("bp_cart", "[{}]")
        // Pausing and resuming makes the screen read the cart again.
        ctl.pause().resume()
        assertEquals(View.INVISIBLE, a.findViewById<View>(R.id.taobao_input_cart_dot).visibility)
        PreferencesUtil.saveValue("skip_cart", "[{}]")
        ctl.pause().resume()
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.taobao_input_cart_dot).visibility)
    }

    @Test
    fun detailSpecsCartAndBPThatClosesIt() {
        // The order link is started only if an app handles the taobao scheme.
        install("taobao")
        val a = detail("1", 1)
        // Before any spec is chosen, the label shows item-level price and stock.
        assertEquals("¥799 库存：120件", label(a))
        tap(a.findViewById(R.id.taobao_info_add_cart))
        // Adding to the cart with no spec chosen saves nothing.
        assertEquals("", PreferencesUtil.getString("bp_cart"))
        tap(chip(a, "42"))
        // Once a size is chosen, that sku's price, in decimal form, and its own stock are shown.
        assertEquals("¥799.0 库存：10件", label(a))
        tap(chip(a, "全白"))
        // The colour chip switches to another sku, with price 819.0 and stock 25.
        assertEquals("¥819.0 库存：25件", label(a))
        tap(chip(a, "白黑"))
        // Raises the count on screen to 2.
        tap(a.findViewById(R.id.taobao_info_add))
        tap(a.findViewById(R.id.taobao_info_add_cart))
        // Adding the same sku twice merges into one row whose sum is 3, while the order link below
        // carries quantity=2.
        tap(a.findViewById(R.id.taobao_info_add_cart))
        val cart = PreferencesUtil.getString("bp_cart")
        assertTrue(cart, cart.startsWith("[{\"img\":\"${server.baseUrl}/img/tb1.jpg\",\"name\":\"Dunk Low 白黑 官方旗舰\",\"desc\":\"白黑\\n鞋码：42\",\"sum\":\"3\",\"price\":\"799.00\",\"skuid\":\"4567\",\"itemid\":\"623456789012\""))
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.taobao_info_cart_dot).visibility)
        tap(a.findViewById(R.id.taobao_info_next))
        assertEquals("BP跳转", text(a, R.id.taobao_type_pop_title))
        tap(a.findViewById(R.id.taobao_type_pop_taobao))
        val bp = open(TaoBaoBPActivity::class.java, started())
        assertEquals("淘宝BP", text(bp, R.id.taobao_bp_title))
        assertNotNull(byText(bp.findViewById(R.id.taobao_bp_list), "Dunk Low 白黑 官方旗舰"))
        // Confirming starts the order link and finishes both the BP screen and the detail behind
        // it.
        tap(bp.findViewById(R.id.taobao_bp_commit))
        assertEquals("taobao://h5.m.taobao.com/cart/order.html?itemId=623456789012&item_num_id=623456789012&_input_charset=utf-8&buyNow=true&v=0&skuId=4567&quantity=2", started().dataString)
        assertTrue(bp.isFinishing)
        assertTrue(a.isFinishing)
    }

    @Test
    fun detailPairsEachChosenSizeWithItsOwnSku() {
        val a = detail("2", 1)
        // Sizes are multi-select: 42 and 43 are both chosen and each is paired with its own sku.
        tap(chip(a, "42"))
        tap(chip(a, "43"))
        tap(a.findViewById(R.id.taobao_info_add_cart))
        val cart = PreferencesUtil.getString("skip_cart")
        assertTrue(cart, cart.contains("\"desc\":\"白黑\\n鞋码：42\",\"sum\":\"1\",\"price\":\"799.00\",\"skuid\":\"4567\""))
        assertTrue(cart, cart.contains("\"desc\":\"白黑\\n鞋码：43\",\"sum\":\"1\",\"price\":\"799.00\",\"skuid\":\"4568\""))
        // Now 43 is chosen before 42.
        tap(chip(a, "42"))
        // Tapping 42 twice drops it and picks it again, so 43 now comes first.
        tap(chip(a, "42"))
        tap(a.findViewById(R.id.taobao_info_next))
        tap(a.findViewById(R.id.taobao_type_pop_tmall))
        val rows = started().getStringExtra("resultArray")!!
        // The rows passed on follow choice order, so 43 with sku 4568 comes first.
        assertTrue(rows, rows.startsWith("[{\"img\":\"${server.baseUrl}/img/tb1.jpg\",\"name\":\"Dunk Low 白黑 官方旗舰\",\"desc\":\"白黑\\n鞋码：43\",\"sum\":\"1\",\"price\":\"799.00\",\"skuid\":\"4568\""))
    }

    @Test
    fun detailWithOneSizeReadsStockGivenAsANumber() {
        // A minimal detail with one prop, one value and one sku, whose stock quantity is a JSON
        // number rather than a string.
        val value = "{\"skuCore\":{\"sku2info\":{\"7\":{\"quantity\":3,\"price\":{\"priceText\":\"5\"}}}},\"skuBase\":{\"props\":[{\"pid\":\"1\",\"name\":\"码\"," +
            "\"values\":[{\"vid\":\"2\",\"name\":\"40\"}]}],\"skus\":[{\"propPath\":\"1:2\",\"skuId\":\"7\"}]}}"
        // The detail is packed as the screen expects it: the spec JSON is a string under
        // apiStack[0].value, and images are protocol-relative.
        val info = Gson().toJson(mapOf("apiStack" to listOf(mapOf("value" to value)), "item" to mapOf("images" to listOf("//127.0.0.1/i.jpg"), "title" to "T")))
        // The detail is passed by extra, so no server call is needed.
        val a = open(TaoBaoInfoActivity::class.java, Intent(app, TaoBaoInfoActivity::class.java).putExtra("type", "2").putExtra("info", info))
        // The label shows the lone sku's price and stock without any chip being tapped.
        assertEquals("¥5.0 库存：3件", label(a))
    }

    @Test
    fun detailWithoutSpecsMergesByItemAndOpensTheTimedJump() {
        val a = detail("2", 2)
        assertEquals("¥899 库存：5件", label(a))
        // A type-2 item with no specs offers the timed jump on its next button.
        assertEquals("定时跳转", text(a, R.id.taobao_info_next))
        tap(a.findViewById(R.id.taobao_info_add_cart))
        tap(a.findViewById(R.id.taobao_info_add_cart))
        // Without a sku, rows merge by itemid: two adds give one row with sum 2 and no skuid
        // field.
        assertTrue(PreferencesUtil.getString("skip_cart").startsWith("[{\"name\":\"Samba OG 黑白\",\"desc\":\"\",\"sum\":\"2\",\"price\":\"899\",\"itemid\":\"623456789013\""))
        assertEquals("", PreferencesUtil.getString("bp_cart"))
        tap(a.findViewById(R.id.taobao_info_next))
        assertEquals("跳转路径", text(a, R.id.taobao_type_pop_title))
        tap(a.findViewById(R.id.taobao_type_pop_tmall))
        val skip = started()
        assertEquals(TaoBaoSkipActivity::class.java.name, skip.component!!.className)
        assertEquals("2", skip.getStringExtra("type"))
        assertEquals(seedDay("2026-12-28", "yyyy-MM-dd 11:00:00"), skip.getStringExtra("public_time"))
        // The jump carries only the count on screen, 1, and adds the image last in each row.
        assertEquals("[{\"name\":\"Samba OG 黑白\",\"desc\":\"\",\"sum\":\"1\",\"price\":\"899\",\"itemid\":\"623456789013\",\"img\":\"${server.baseUrl}/img/tb2.jpg\"}]", skip.getStringExtra("resultArray"))
    }

    /**
     * Builds a cart row from n. For example, row(3) gives name N3, sum 3, price 793.00, skuid 453
     * and itemid 623456789013; with sku = false the skuid field is left out.
     */
    private fun row(n: Int, sku: Boolean = true) = "{\"img\":\"http://127.0.0.1/i.jpg\",\"name\":\"N$n\",\"desc\":\"D$n\",\"sum\":\"$n\",\"price\":\"79$n.00\"," +
        (if (sku) "\"skuid\":\"45$n\"," else "") + "\"itemid\":\"62345678901$n\",\"info\":{\"item\":{\"images\":[\"//127.0.0.1/i.jpg\"],\"title\":\"N$n\"}}}"

    @Test
    fun cartSelectsBPsAndDeletes() {
        install("tmall")
        PreferencesUtil.saveValue("bp_cart", "[${row(1)},${row(2)},${row(3)}]")
        val ctl = Robolectric.buildActivity(TaoBaoCartActivity::class.java, Intent(app, TaoBaoCartActivity::class.java).putExtra("type", "1")).setup()
        val a = ctl.get()
        val next = a.findViewById<TextView>(R.id.taobao_cart_next)
        // Three saved rows give three list rows; this cart list has no header.
        assertEquals(3, rows(a, R.id.taobao_input_recyclerview).childCount)
        tap(rows(a, R.id.taobao_input_recyclerview).getChildAt(2))
        assertEquals("623456789013", started().getStringExtra("itemId"))
        // With nothing selected, next opens no popup.
        tap(next)
        assertNull(a.findViewById(R.id.taobao_type_pop_title))
        tap(rows(a, R.id.taobao_input_recyclerview).getChildAt(1).findViewById(R.id.taobao_cart_item_box))
        // One selected row turns the next button full white.
        assertEquals(app.getColor(R.color.RealWhiteColor), next.currentTextColor)
        tap(a.findViewById(R.id.taobao_cart_all_text))
        // The first tap selects all and the second clears all, leaving next at half white.
        tap(a.findViewById(R.id.taobao_cart_all_text))
        assertEquals(app.getColor(R.color.RealWhiteColor_half), next.currentTextColor)
        // Selects the third row and then the first; the order link lists items in this tap order.
        tap(rows(a, R.id.taobao_input_recyclerview).getChildAt(2).findViewById(R.id.taobao_cart_item_box))
        tap(rows(a, R.id.taobao_input_recyclerview).getChildAt(0).findViewById(R.id.taobao_cart_item_box))
        tap(next)
        tap(a.findViewById(R.id.taobao_type_pop_tmall))
        // The cart is paused so that the result screen stands in front of it.
        ctl.pause()
        val result = open(TaoBaoCartResultActivity::class.java, started())
        assertEquals("天猫BP", text(result, R.id.taobao_bp_title))
        assertNotNull(byText(result.findViewById(R.id.taobao_bp_list), "N3"))
        tap(result.findViewById(R.id.taobao_bp_commit))
        assertEquals("tmall://tmallclient/?%7B%22action%22:%22link:url=https://buy.m.tmall.com/order/confirm_order_wap.htm?hex=n&cart_param=" +
            "%7B%22items%22:%5B%7B%22itemId%22:%22623456789013%22,%22skuId%22:%22453%22,%22quantity%22:3%7D,%7B%22itemId%22:%22623456789011%22,%22skuId%22:%22451%22,%22quantity%22:1%7D%5D%7D%22%7D", started().dataString)
        ctl.resume()
        // Manage mode turns the selection boxes into a delete selection.
        tap(a.findViewById(R.id.taobao_cart_manage))
        tap(rows(a, R.id.taobao_input_recyclerview).getChildAt(0).findViewById(R.id.taobao_cart_item_box))
        tap(rows(a, R.id.taobao_input_recyclerview).getChildAt(2).findViewById(R.id.taobao_cart_item_box))
        tap(a.findViewById(R.id.taobao_cart_delete))
        // Deleting the first and third rows leaves only row 2, both saved and on screen.
        assertEquals("[${row(2)}]", PreferencesUtil.getString("bp_cart"))
        assertEquals(1, rows(a, R.id.taobao_input_recyclerview).childCount)
    }

    /**
     * A null publicTime still puts the extra on the intent, with a null value.
     */
    private fun skip(type: String, list: String, publicTime: String? = null) = Robolectric.buildActivity(TaoBaoSkipActivity::class.java,
        Intent(app, TaoBaoSkipActivity::class.java).putExtra("type", type).putExtra("resultArray", list).putExtra("public_time", publicTime)).setup()

    private fun header(a: Activity) = rows(a, R.id.taobao_skip_recyclerview).getChildAt(0)

    /**
     * Sets each wheel in order and confirms the picker.
     */
    private fun pick(vararg values: Int) {
        val picker = ShadowDialog.getLatestDialog()
        val wheels = picker.findViewById<LinearLayout>(R.id.options_wheels)
        values.forEachIndexed { i, v -> (wheels.getChildAt(i) as NumberPicker).value = v }
        tap(picker.findViewById(R.id.tv_finish))
    }

    @Test
    fun timedJumpCountsDownAndOpensTheOrder() {
        install("taobao")
        // The stored offset sets the header's initial deviation text.
        PreferencesUtil.saveValue("deviation_time", "提前300ms")
        // The jump time given is already past.
        val ctl = skip("1", "[${row(2)}]", "2020-12-20 10:00:00")
        val a = ctl.get()
        assertEquals("淘宝定时跳转", text(a, R.id.taobao_skip_title))
        var h = header(a)
        assertEquals("2020/12/20 10:00", h.findViewById<TextView>(R.id.taobao_skip_header_skipTime_text).text)
        assertEquals("提前300ms", h.findViewById<TextView>(R.id.taobao_skip_header_deviation_text).text)
        tap(h.findViewById(R.id.taobao_skip_header_start_task))
        // A time that is not after now is refused with a toast.
        assertEquals("请设置大于当前时间", ShadowToast.getTextOfLatestToast())
        tap(h.findViewById(R.id.taobao_skip_header_deviation))
        val wheels = ShadowDialog.getLatestDialog().findViewById<LinearLayout>(R.id.options_wheels)
        // The stored 300 ms early offset is shown as wheel values 0, 3 and 0: direction, hundreds
        // of ms, and the remaining ms.
        assertEquals(listOf(0, 3, 0), (0..2).map { (wheels.getChildAt(it) as NumberPicker).value })
        // Direction 1 with 12 and 34 gives 12 × 100 + 34 = 1234 ms of delay.
        pick(1, 12, 34)
        // The header is looked up again so that assertions read the row as it is now bound.
        h = header(a)
        assertEquals("延迟1234ms", h.findViewById<TextView>(R.id.taobao_skip_header_deviation_text).text)
        tap(h.findViewById(R.id.taobao_skip_header_time))
        // Two minutes from now; the date dialog is confirmed first and then the time dialog.
        val at = Calendar.getInstance().apply { add(Calendar.MINUTE, 2) }
        (ShadowDialog.getLatestDialog() as DatePickerDialog).apply { updateDate(at.get(Calendar.YEAR), at.get(Calendar.MONTH), at.get(Calendar.DAY_OF_MONTH)) }
            .getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        (ShadowDialog.getLatestDialog() as TimePickerDialog).apply { updateTime(at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE)) }
            .getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        h = header(a)
        // The time is set to the minute, so its seconds are dropped.
        val time = SimpleDateFormat("yyyy/MM/dd HH:mm").format(at.time)
        assertEquals(time, h.findViewById<TextView>(R.id.taobao_skip_header_skipTime_text).text)
        tap(h.findViewById(R.id.taobao_skip_header_start_task))
        val left = h.findViewById<TextView>(R.id.taobao_skip_header_down_time_text).text.toString().toLong()
        // The countdown is in ms. The minute-precision target is 60 to 120 s away, plus up to 1234
        // ms of delay, which gives at most 121234; the 55000 floor leaves room for time that
        // passes during the test.
        assertTrue("$left", left in 55000..121234)
        assertEquals(View.VISIBLE, h.findViewById<View>(R.id.taobao_skip_header_down_time).visibility)
        assertEquals("$time（延迟1234ms）", h.findViewById<TextView>(R.id.taobao_skip_header_restart_text).text)
        // Starting the task saves the chosen offset in preferences.
        assertEquals("延迟1234ms", PreferencesUtil.getString("deviation_time"))
        ctl.pause().stop() // the user leaves the screen; the countdown goes on
        // One second before the end, nothing has been started yet.
        idle(left - 1000)
        assertNull(nextStarted())
        idle(2000)
        assertEquals("0", h.findViewById<TextView>(R.id.taobao_skip_header_down_time_text).text)
        // When the countdown hits zero, the order link opens with row 2's sku 452 and quantity 2.
        assertEquals("taobao://h5.m.taobao.com/cart/order.html?itemId=623456789012&item_num_id=623456789012&_input_charset=utf-8&buyNow=true&v=0&skuId=452&quantity=2", started().dataString)
    }

    @Test
    fun timedJumpNeedsATimeResetsCancelsAndPacksSeveralItems() {
        install("taobao"); install("tmall")
        var h = header(skip("1", "[${row(1)}]").get())
        assertEquals("未设置", h.findViewById<TextView>(R.id.taobao_skip_header_skipTime_text).text)
        tap(h.findViewById(R.id.taobao_skip_header_start_task))
        // Without a time, starting is refused with a toast.
        assertEquals("请设置跳转时间", ShadowToast.getTextOfLatestToast())

        val at = Calendar.getInstance().apply { add(Calendar.MINUTE, 2) }
        // The time extra uses the yyyy-MM-dd HH:mm:ss form.
        val a = skip("1", "[${row(1)}]", SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(at.time)).get()
        h = header(a)
        tap(h.findViewById(R.id.taobao_skip_header_deviation))
        pick(0, 0, 0)
        h = header(a)
        // All three wheels at zero mean no offset.
        assertEquals("不偏移", h.findViewById<TextView>(R.id.taobao_skip_header_deviation_text).text)
        tap(h.findViewById(R.id.taobao_skip_header_start_task))
        assertTrue(h.findViewById<TextView>(R.id.taobao_skip_header_restart_text).text.endsWith("（不偏移）"))
        tap(h.findViewById(R.id.taobao_skip_header_restart))
        // Confirming the restart dialog cancels the countdown and brings back the config view and
        // the start button.
        tap(byText(a.window.decorView, "确定")!!)
        assertEquals(View.VISIBLE, h.findViewById<View>(R.id.taobao_skip_header_config).visibility)
        assertEquals(View.VISIBLE, h.findViewById<View>(R.id.taobao_skip_header_start_task).visibility)
        // Three minutes later nothing has opened, which shows the countdown was really cancelled.
        idle(180000)
        assertNull(nextStarted())

        // Several items go into one order: with or without a sku, each stays apart.
        tap(header(skip("1", "[${row(1)},${row(2, false)},${row(3)}]").get()).findViewById(R.id.taobao_skip_header_test_skip))
        // Taobao packs items into one buyParam as itemid_sum_skuid separated by commas; the item
        // without a sku is written as itemid_sum.
        assertEquals("taobao://h5.m.taobao.com/cart/order.html?buyParam=623456789011_1_451,623456789012_2,623456789013_3_453", started().dataString)
        val tm = skip("2", "[${row(1)},${row(2, false)}]").get()
        tap(header(tm).findViewById(R.id.taobao_skip_header_test_skip))
        // In Tmall's cart_param, an item without a sku simply has no skuId key.
        assertEquals("tmall://tmallclient/?%7B%22action%22:%22link:url=https://buy.m.tmall.com/order/confirm_order_wap.htm?hex=n&cart_param=" +
            "%7B%22items%22:%5B%7B%22itemId%22:%22623456789011%22,%22skuId%22:%22451%22,%22quantity%22:1%7D,%7B%22itemId%22:%22623456789012%22,%22quantity%22:2%7D%5D%7D%22%7D", started().dataString)

        // The latency check asks Tmall's site; here a loopback proxy takes the request and refuses it.
        tap(header(tm).findViewById(R.id.taobao_skip_header_ping))
        // The latency check opens a popup titled for Tmall time calibration.
        assertEquals("天猫时间校准", text(tm, R.id.taobao_ping_pop_title))
        // Port 0 gives a free port, a backlog of 1 serves the single request, and the socket
        // listens on loopback only.
        val proxy = java.net.ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())
        // JVM-wide proxy properties send the HTTPS request to the local socket as a CONNECT line.
        System.setProperty("https.proxyHost", "127.0.0.1")
        System.setProperty("https.proxyPort", "${proxy.localPort}")
        try {
            // accept gives up after 5 s instead of hanging the test when no request arrives.
            proxy.soTimeout = 5000
            tap(tm.findViewById(R.id.taobao_ping_pop_start))
            proxy.accept().use {
                assertEquals("CONNECT www.tmall.com:443 HTTP/1.1", it.getInputStream().bufferedReader().readLine())
                // Answering 403 refuses the tunnel, so the check gets no answer.
                it.getOutputStream().write("HTTP/1.1 403 Forbidden\r\nContent-Length: 0\r\n\r\n".toByteArray())
            }
        } finally {
            // The properties are cleared in finally so that later tests do not go through the
            // closed proxy.
            System.clearProperty("https.proxyHost")
            System.clearProperty("https.proxyPort")
            proxy.close()
        }
        // With no answer the spinner stays: EHttp calls nothing then.
        assertEquals(View.VISIBLE, tm.findViewById<View>(R.id.taobao_ping_progress).visibility)
        // While the check is pending, the start button shows no text.
        assertEquals("", text(tm, R.id.taobao_ping_pop_start))
    }
}
