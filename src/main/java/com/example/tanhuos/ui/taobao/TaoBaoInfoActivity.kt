/*
 * Shows one product's detail screen from JSON passed in the launching Intent, lets the user pick
 * spec options, and from the picks works out matching sku ids, price and stock. The result either
 * goes into a cart list kept in preferences or is passed to a follow-up screen through the bottom
 * popup. dealInfoData parses the extras and seeds a default selection. loadView draws the option
 * chips from items and selectedIds. dealSkuId turns selectedIds into skuids and refreshes price
 * and stock, and cheeckAllInfo styles and wires the bottom buttons, whose actions all read skuids.
 * The "type" extra, "1" or anything else, picks purple or blue styling, the preferences key of the
 * cart, and the text and targets of the popup actions.
 */
package com.example.tanhuos.ui.taobao

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.bumptech.glide.Glide
import com.example.tanhuos.R
import com.example.tanhuos.base.BaseActivity
import com.example.tanhuos.ui.home.FlowLayout
import com.example.tanhuos.ui.view.clickWithTrigger
import com.example.tanhuos.utils.EventCode
import com.example.tanhuos.utils.EventMessage
import com.example.tanhuos.utils.PreferencesUtil
import com.example.tanhuos.utils.ToolUtil
import com.google.gson.Gson
import com.orhanobut.dialogplus.DialogPlus
import com.orhanobut.dialogplus.ViewHolder
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Every chip tap reruns loadView, dealSkuId and cheeckAllInfo in that order, so the screen state
 * is always rebuilt from the fields below rather than patched.
 */
class TaoBaoInfoActivity : BaseActivity() {

    /**
     * Copied from the "type" extra; "1" selects purple styling and the BPCART key, any other value
     * blue styling and the SKIPCART key.
     */
    private var type: String = ""

    /**
     * The whole "info" extra parsed by Gson into nested maps and lists; later read for "apiStack",
     * "mockData" and "item" with its "images" and "title".
     */
    private var info: Map<String, Any> = mapOf()

    /**
     * Inner detail JSON, parsed a second time from the first apiStack entry's "value" or from
     * "mockData"; the code reads its "skuBase", "skuCore" and "price" parts.
     */
    private var jsonData: Map<String, Any> = mapOf()

    /**
     * Spec groups from skuBase "props", each with "pid", "name" and a "values" list of options
     * carrying "vid" and "name"; stays empty without skuBase, which the buttons treat as a product
     * with no specs.
     */
    private var items: List<Map<String, Any>> = listOf()

    /**
     * One slot per group in items order: every slot but the last holds the chosen vid as a String,
     * the last holds a MutableList<String> because that group allows several picks. With groups
     * colour and size this may look like ["10", ["21", "23"]].
     */
    private var selectedIds: MutableList<Any> = mutableListOf()

    /**
     * Sku ids matching the current selection, cleared and refilled by dealSkuId; while items is
     * not empty and this is empty, both bottom actions do nothing.
     */
    private var skuids: MutableList<String> = mutableListOf()

    /**
     * Assigned in onCreate before the first loadView call, which is the first read of it.
     */
    private lateinit var flowLayout: FlowLayout

    override fun isRegisteredEventBus(): Boolean {
        return true
    }

    /**
     * Order matters here: dealInfoData fills items and selectedIds before loadView draws from
     * them, and cheeckAllInfo runs last because its button states depend on skuids.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tao_bao_info)

        setStatusBarColor()

        /**
         * 返回键
         */
        findViewById<ImageButton>(R.id.taobao_info_back).clickWithTrigger {
            finish()
        }

        // Also sets price, stock, image and title, so the views it looks up must already be
        // inflated by setContentView above.
        dealInfoData()

        /**
         * 跳转到购物车页面
         */
        findViewById<ImageButton>(R.id.taobao_info_cart).clickWithTrigger {
            // The same type is passed on so the cart screen works on the matching cart; onResume
            // reruns cheeckAllInfo when the user comes back, refreshing the cart dot.
            var intent = Intent(this@TaoBaoInfoActivity, TaoBaoCartActivity::class.java)
            intent.putExtra("type", type)
            startActivityForResult(intent, 1)
        }

        flowLayout = findViewById(R.id.taobao_info_view)
        // Both gaps are 12dp converted to pixels with the screen density.
        flowLayout.setHorizontalSpacing(ToolUtil.dip2px(this@TaoBaoInfoActivity, 12.0))
        flowLayout.setVerticalSpacing(ToolUtil.dip2px(this@TaoBaoInfoActivity, 12.0))

        // Draws the chips for the default selection made in dealInfoData.
        loadView()

        cheeckAllInfo()

    }


    /**
     * 初始化页面数据
     */
    fun dealInfoData(){

        type = intent.getStringExtra("type")

        info = Gson().fromJson(intent.getStringExtra("info"), Map::class.java) as Map<String, Any>

        if (info.keys.contains("apiStack")) {

            // Only the first apiStack entry is read; its "value" is itself JSON text, and the
            // "${data}" string form is what gets parsed into jsonData.
            var list = info.get("apiStack") as List<Map<String, Any>>

            var data = list.get(0).get("value")

            jsonData = Gson().fromJson("${data}", Map::class.java) as Map<String, Any>

            //规格
            if (jsonData.keys.contains("skuBase")) {

                var skuBase = jsonData.get("skuBase") as Map<String, Any>

                items = skuBase.get("props") as List<Map<String, Any>>

                // Builds the default selection, one slot per group, so selectedIds always has the
                // same length as items afterwards.
                for ((index, item) in items.withIndex()){

                    // The last group gets a list that starts with its only option when it has
                    // exactly one; with several options it starts empty, so no sku matches and
                    // skuids stays empty until the user taps one.
                    if (index == items.size-1){

                        var array: MutableList<String> = mutableListOf()

                        var values = item.get("values") as List<Map<String, Any>>

                        if (values.size == 1) {

                            array.add("${values.first()["vid"]}")

                        }

                        selectedIds.add(array)

                    } else {

                        // Every earlier group defaults to its first option's vid; first() throws
                        // if a group has no values.
                        var value = (item.get("values") as List<Map<String, Any>>).first().get("vid")

                        selectedIds.add("${value}")

                    }

                }

                // Computes skuids from the defaults and already writes price and stock, which the
                // block below writes again from the same data.
                dealSkuId()

            }


        } else {
            jsonData = Gson().fromJson("${info["mockData"]}", Map::class.java) as Map<String, Any>
        }


        var price = findViewById<TextView>(R.id.taobao_info_price)

        var num = findViewById<TextView>(R.id.taobao_info_num)

        //价格
        if (skuids.size > 0){

            //最高价
            var maxPrice = 0.0

            var quantity = 0

            // Shows the highest price among matching skus and the total of their stock: skus
            // priced 59 and 79 with quantities 3 and 5 give "¥79.0" and 8, since maxPrice is a
            // Double.
            for (id in skuids){

                var sku = ((jsonData.get("skuCore") as Map<String, Any>).get("sku2info") as Map<String, Any>).get(id) as Map<String, Any>

                var p = (sku.get("price") as Map<String, Any>).get("priceText").toString()

                if (p.toDouble() >= maxPrice){
                    maxPrice = p.toDouble()
                }

                quantity += "${sku.get("quantity")}".toDouble().toInt()

            }

            price.setText("¥${maxPrice}")

            num.setText("库存："+quantity+"件")

        } else {

            // With no matching skus the item-level price.price.priceText is shown and stock comes
            // from the sku2info entry keyed "0".
            price.setText("¥"+(((jsonData.get("price") as Map<String, Any>).get("price")) as Map<String, Any>).get("priceText").toString())

            var sku = (((jsonData.get("skuCore") as Map<String, Any>).get("sku2info") as Map<String, Any>).get("0")) as Map<String, Any>

            // A String quantity must be a whole number for toInt to succeed; any other value must
            // be a Double for the cast to succeed.
            if (sku.get("quantity") is String){

                num.setText("库存："+("${sku.get("quantity")}".toInt())+"件")

            } else {

                num.setText("库存："+((sku.get("quantity") as Double).toInt())+"件")

            }

        }

        //图片
        var imageView = findViewById<ImageView>(R.id.taobao_info_img)

        // Only the first image is used; a value without "http" in it, such as one beginning with
        // //, gets "http:" put in front.
        var images = (info.get("item") as Map<String, Any>).get("images") as List<String>

        var url = if (images.first().contains("http")){
            images.first()
        } else {
            "http:"+images.first()
        }

        Glide.with(this@TaoBaoInfoActivity)
            .load(url)
            .into(imageView)

        //名称
        findViewById<TextView>(R.id.taobao_info_goods_name).setText("${(info.get("item") as Map<String, Any>).get("title")}")

    }

    /**
     * 绘制flowLayout内的view
     */
    fun loadView() {

        // Required because loadView runs again after every chip tap; without clearing, each redraw
        // would append a second copy of all chips.
        flowLayout.removeAllViews()

        // One LayoutParams instance is shared by every label and chip added below.
        var params =
            LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )

        for ((index, item) in items.withIndex()) {

            //描述
            var tx = TextView(this@TaoBaoInfoActivity)

            tx.setText("${item.get("name")}")

            tx.setLines(1)

            tx.setTextColor(getResources().getColor(R.color.BlackColor));

            tx.setTextSize(16F)

            // The right padding is screen width minus 110dp, so the label grows to almost a full
            // row and leaves little room beside it for the options that follow.
            tx.setPadding(
                0,
                ToolUtil.dip2px(this@TaoBaoInfoActivity, 7.0),
                ToolUtil.mScreenWidth(this@TaoBaoInfoActivity).toInt() - ToolUtil.dip2px(this@TaoBaoInfoActivity, 110.0),
                ToolUtil.dip2px(this@TaoBaoInfoActivity, 7.0)
            );

            tx.setLayoutParams(params);

            flowLayout.addView(tx, params)

            for ((subIndex, subItem) in (item.get("values") as List<Map<String, Any>>).withIndex()) {

                //选项
                var sub = TextView(this@TaoBaoInfoActivity)

                sub.setText("${subItem.get("name")}")

                sub.setLines(1)

                // Same vid as subItem, read again through items; the string form matters because
                // selectedIds stores vids as Strings.
                var targetId = "${(items.get(index).get("values") as List<Map<String, Any>>).get(subIndex).get("vid")}"

                // The last group is multi-select, so a chip there is highlighted when its vid is
                // in the list; other groups compare with the single stored vid.
                if (index == items.size - 1) {

                    if ((selectedIds.last() as List<String>).contains(targetId)) {

                        if (type == "1") {

                            sub.setTextColor(getResources().getColor(R.color.RealWhiteColor));

                            sub.setBackgroundResource(R.drawable.shape_purple_22dp)

                        } else {

                            sub.setTextColor(getResources().getColor(R.color.RealWhiteColor));

                            sub.setBackgroundResource(R.drawable.shape_blue_22dp)

                        }

                    } else {

                        sub.setTextColor(getResources().getColor(R.color.BlackColor));

                        sub.setBackgroundResource(R.drawable.shape_grey_border_17dp)

                    }

                } else {

                    // Only one chip per earlier group can match, since each of those slots holds
                    // exactly one vid.
                    if (selectedIds.get(index) == targetId) {

                        if (type == "1") {

                            sub.setTextColor(getResources().getColor(R.color.RealWhiteColor));

                            sub.setBackgroundResource(R.drawable.shape_purple_22dp)

                        } else {

                            sub.setTextColor(getResources().getColor(R.color.RealWhiteColor));

                            sub.setBackgroundResource(R.drawable.shape_blue_22dp)

                        }

                    } else {

                        sub.setTextColor(getResources().getColor(R.color.BlackColor));

                        sub.setBackgroundResource(R.drawable.shape_grey_border_17dp)

                    }

                }

                sub.setTextSize(14F)

                sub.setPadding(
                    ToolUtil.dip2px(this@TaoBaoInfoActivity, 16.0),
                    ToolUtil.dip2px(this@TaoBaoInfoActivity, 7.0),
                    ToolUtil.dip2px(this@TaoBaoInfoActivity, 16.0),
                    ToolUtil.dip2px(this@TaoBaoInfoActivity, 7.0)
                );

                // The lambda captures index and subIndex, which stay valid because loadView
                // recreates every chip, and these values with it, after each change.
                sub.clickWithTrigger {

                    var id = "${(items.get(index).get("values") as List<Map<String, Any>>).get(subIndex).get("vid")}"

                    // In the last group a tap toggles the vid in the list, so tapping a selected
                    // option deselects it and the list may become empty.
                    if (index == items.size - 1) {

                        if ((selectedIds.last() as MutableList<String>).contains(id)) {

                            (selectedIds.last() as MutableList<String>).remove(id)

                        } else {

                            (selectedIds.last() as MutableList<String>).add(id)

                        }

                    } else {

                        // Removing and re-inserting at the same index replaces the slot in place,
                        // keeping slot positions aligned with items.
                        selectedIds.removeAt(index)

                        selectedIds.add(index, id)

                    }

                    // loadView redraws the chip colours, dealSkuId then recomputes skuids with
                    // price and stock, and cheeckAllInfo reapplies button colours and handlers
                    // from the new skuids.
                    loadView()

                    dealSkuId()

                    cheeckAllInfo()

                }

                sub.setLayoutParams(params);

                flowLayout.addView(sub, params)

            }


        }

    }

    /**
     * 处理skuId
     */
    fun dealSkuId(){

        // Cleared first so skuids reflects only the current selection, never earlier ones.
        skuids.clear()

        val matchingSkus: MutableList<Map<String, Any>> = mutableListOf()

        for (sku in (jsonData.get("skuBase") as Map<String, Any>).get("skus") as List<Map<String, Any>>) {

            var isContains = true

            for ((index, selectId) in selectedIds.withIndex()){

                // Skips the last slot, the list of multi-selected vids, which the second loop
                // handles.
                if (index < selectedIds.size - 1){

                    var str = "${((jsonData.get("skuBase") as Map<String, Any>).get("props") as List<Map<String, Any>>).get(index).get("pid")}"+":"+"${selectId}"

                    // Matching is done by substring search in the propPath text, with the pid
                    // taken from props at the same index as the slot.
                    if (!"${sku.get("propPath")}".contains(str)){

                        isContains = false

                    }

                }

            }

            // A sku is kept only if no earlier group failed; with a single group there is nothing
            // to check, so every sku is kept.
            if (isContains){
                matchingSkus.add(sku)
            }

        }

        // Every vid chosen in the last group is checked against each kept sku. So skuids follow
        // the order in which options were tapped, and they can be empty when nothing matches.
        for (vid in selectedIds.last() as List<String>){

            for (sku in matchingSkus){

                // The last group's pid comes from props.last(), so props and selectedIds must
                // share order and length.
                if ("${sku.get("propPath")}".contains("${((jsonData.get("skuBase") as Map<String, Any>).get("props") as List<Map<String, Any>>).last().get("pid")}"+":"+"${vid}")){

                    skuids.add("${sku.get("skuId")}")

                }

            }



        }

        var price = findViewById<TextView>(R.id.taobao_info_price)

        var num = findViewById<TextView>(R.id.taobao_info_num)

        //价格
        if (skuids.size > 0){

            //最高价
            var maxPrice = 0.0

            var quantity = 0

            for (id in skuids){

                var sku = ((jsonData.get("skuCore") as Map<String, Any>).get("sku2info") as Map<String, Any>).get(id) as Map<String, Any>

                var p = (sku.get("price") as Map<String, Any>).get("priceText").toString()

                if (p.toDouble() >= maxPrice){
                    maxPrice = p.toDouble()
                }

                quantity += "${sku.get("quantity")}".toDouble().toInt()

            }

            price.setText("¥${maxPrice}")

            num.setText("库存："+quantity+"件")

        } else {

            price.setText("¥"+(((jsonData.get("price") as Map<String, Any>).get("price")) as Map<String, Any>).get("priceText").toString())

            // Without a matching sku the stock shown is the one under the "0" key of sku2info.
            var sku = (((jsonData.get("skuCore") as Map<String, Any>).get("sku2info") as Map<String, Any>).get("0")) as Map<String, Any>

            num.setText("库存："+("${sku.get("quantity")}".toDouble().toInt())+"件")

        }

    }

    /**
     * 详情页底部View状态的判断
     */
    fun cheeckAllInfo() {

        //购物车红点的显示
        var cartDot = findViewById<TextView>(R.id.taobao_info_cart_dot)

        if (type == "1"){
            cartDot.setBackgroundResource(R.drawable.shape_purple_4dp)
            // Stored JSON of at most two characters, such as "" or "[]", counts as an empty cart
            // and hides the dot.
            if (PreferencesUtil.getString(PreferencesUtil.BPCART, "").length <= 2){
                cartDot.setVisibility(View.INVISIBLE)
            } else {
                cartDot.setVisibility(View.VISIBLE)
            }
        } else {
            cartDot.setBackgroundResource(R.drawable.shape_blue_4dp)
            if (PreferencesUtil.getString(PreferencesUtil.SKIPCART, "").length <= 2){
                cartDot.setVisibility(View.INVISIBLE)
            } else {
                cartDot.setVisibility(View.VISIBLE)
            }
        }

        //加入购物车
        var addCartText = findViewById<TextView>(R.id.taobao_info_add_cart)

        //加入BP/跳转路径
        var nextText = findViewById<TextView>(R.id.taobao_info_next)

        //减数量
        var deleteImg = findViewById<ImageView>(R.id.taobao_info_delete)

        //加数量
        var addImg = findViewById<ImageView>(R.id.taobao_info_add)

        //数量
        var sum = findViewById<TextView>(R.id.taobao_info_sum)

        if (type == "1"){

            addCartText.setBackgroundResource(R.drawable.shape_purple_border_22dp)

            nextText.setText("生成BP")

            nextText.setBackgroundResource(R.drawable.shape_purple_22dp)

            addImg.setImageTintList(resources.getColorStateList(R.color.BPPurpleColor))

        } else {

            addCartText.setBackgroundResource(R.drawable.shape_blue_border_22dp)

            nextText.setText("定时跳转")

            nextText.setBackgroundResource(R.drawable.shape_blue_22dp)

            addImg.setImageTintList(resources.getColorStateList(R.color.BPBlueColor))

        }

        // Captured by the add-to-cart lambda; it is reloaded from preferences on each tap, not
        // kept between taps.
        var list = mutableListOf<Map<String, Any>>()

        addCartText.clickWithTrigger {

            // && binds before ||, so the add goes ahead when some sku matches or when the product
            // has no spec groups; otherwise the tap does nothing.
            if ((items.size > 0 && skuids.size > 0 || items.size == 0)){

                var json = if (type == "1"){
                    PreferencesUtil.getString(PreferencesUtil.BPCART, "")
                } else {
                    PreferencesUtil.getString(PreferencesUtil.SKIPCART, "")
                }

                list = mutableListOf<Map<String, Any>>()

                // Reading the stored cart again on every tap keeps changes made on other screens,
                // such as the cart page.
                if (json.length > 0){
                    list = Gson().fromJson(json, List::class.java) as MutableList<Map<String, Any>>
                }
                var newList = mutableListOf<Map<String, Any>>()

                // Not empty whenever items is not empty, since dealInfoData adds one slot per
                // group.
                if (selectedIds.size > 0) {

                    // Builds one draft entry per vid chosen in the last group. With colour red and
                    // sizes M and L picked, two drafts get desc "red\nsize：M" and "red\nsize：L".
                    for (vid in (selectedIds.last() as List<String>)){

                        var bpmap = mutableMapOf<String, Any>()

                        var desc = ""

                        // Destructuring takes the withIndex index, which equals the value because
                        // the range starts at 0; it covers every group except the last.
                        for ((groupIndex) in (0 until selectedIds.size-1).withIndex()){

                            for (subItem in ((items.get(groupIndex).get("values")) as List<Map<String, Any>>)){

                                if (subItem.get("vid") == selectedIds.get(groupIndex)){
                                    desc = desc + subItem.get("name") + "\n"
                                }

                            }

                        }

                        desc = desc + "${items.last().get("name")}" + "："

                        for (subItem in ((items.last().get("values")) as List<Map<String, Any>>)){

                            if (subItem.get("vid") == vid){
                                desc = desc + subItem.get("name")
                            }

                        }

                        var images = (info.get("item") as Map<String, Any>).get("images") as List<String>

                        if (images.first().contains("http")){
                            bpmap.put("img", images.first())
                        } else {
                            bpmap.put("img", "http:"+images.first())
                        }

                        bpmap.put("name", "${(info.get("item") as Map<String, Any>).get("title")}")

                        bpmap.put("desc", desc)

                        // The quantity comes from the counter text that the minus and plus buttons
                        // change.
                        bpmap.put("sum", sum.text.toString())

                        newList.add(bpmap)

                    }

                    // Pairs skuids and newList by position; both follow the order of the last
                    // group's vids, so they line up when each vid matches exactly one sku.
                    for ((index, skuid) in skuids.reversed().withIndex()){

                        var map = mutableMapOf<String, Any>()

                        // Walks skuids from the last one, so a newList entry taken out below does
                        // not move the ones still to come. With 3 skuids, index 0 is entry 2.
                        map.putAll(newList.get(skuids.size-index-1))

                        // Each cart entry gets the price of its own sku rather than the highest
                        // price shown on screen.
                        var sku = (((jsonData.get("skuCore") as Map<String, Any>).get("sku2info") as Map<String, Any>).get(skuid)) as Map<String, Any>

                        map.put("price", "${(sku.get("price") as Map<String, Any>).get("priceText")}")

                        map.put("skuid", skuid)

                        map.put("itemid", "${intent.getStringExtra("itemId")}")

                        // The full info map is stored inside every cart entry and saved with it.
                        map.put("info", info)

                        var isCon = false

                        // An entry with the same skuid and itemid already in the cart is updated
                        // instead of added, and its draft is dropped from newList.
                        for ((cartIndex, element) in list.withIndex()){

                            //skuid 相同
                            if (element.get("skuid") == skuid){

                                //itemid 相同
                                if (element.get("itemid") == intent.getStringExtra("itemId")){

                                    isCon = true

                                    newList.removeAt(skuids.size-index-1)

                                    var bpmap = mutableMapOf<String, Any>()

                                    bpmap.putAll(element)

                                    // The existing sum grows by exactly 1, whatever number the
                                    // counter shows.
                                    bpmap.put("sum", "${"${bpmap.get("sum")}".toInt()+1}")

                                    // Removing and inserting at cartIndex keeps the updated entry
                                    // in its place; the break that follows stops the scan at the
                                    // first match.
                                    list.removeAt(cartIndex)

                                    list.add(cartIndex, bpmap)

                                    break

                                }

                            }

                        }

                        if (!isCon){

                            // Swaps the draft for the full map holding price, skuid, itemid and
                            // info at the same position.
                            newList.removeAt(skuids.size-index-1)

                            newList.add(skuids.size-index-1, map)

                        }


                    }

                } else {

                    // Product without specs: one entry with the item-level price and no skuid,
                    // merged with an existing entry by itemid alone.
                    var map = mutableMapOf<String, Any>()

                    map.put("name", "${(info.get("item") as Map<String, Any>).get("title")}")

                    map.put("desc", "")

                    map.put("sum", sum.text.toString())

                    map.put("price", "${(((jsonData.get("price") as Map<String, Any>).get("price")) as Map<String, Any>).get("priceText")}")

                    map.put("itemid", "${intent.getStringExtra("itemId")}")

                    map.put("info", info)

                    var images = (info.get("item") as Map<String, Any>).get("images") as List<String>

                    if (images.first().contains("http")){
                        map.put("img", images.first())
                    } else {
                        map.put("img", "http:"+images.first())
                    }

                    newList.add(map)

                    for ((index, element) in list.withIndex()){

                        //itemid 相同
                        if (element.get("itemid") == intent.getStringExtra("itemId")){

                            // Clearing newList means nothing new is appended; only the existing
                            // entry's sum goes up by 1.
                            newList.clear()

                            var bpmap = mutableMapOf<String, Any>()

                            bpmap.putAll(element)

                            bpmap.put("sum", "${"${bpmap.get("sum")}".toInt()+1}")

                            list.removeAt(index)

                            list.add(index, bpmap)

                            break

                        }

                    }

                }

                // The toast appears before the list is saved, and appears even when only a sum was
                // increased.
                ToolUtil.makeToast(this@TaoBaoInfoActivity, "添加成功").show()

                // New entries are appended after the existing ones, so older cart entries keep
                // their order.
                list.addAll(newList)

                if (list.size > 0){
                    cartDot.setVisibility(View.VISIBLE)
                } else {
                    cartDot.setVisibility(View.INVISIBLE)
                }

                // The whole list is serialized and saved under the key chosen by type, the same
                // key read at the top of this method.
                var array = Gson().toJson(list)

                if (type == "1"){
                    PreferencesUtil.saveValue(PreferencesUtil.BPCART, array)
                } else {
                    PreferencesUtil.saveValue(PreferencesUtil.SKIPCART, array)
                }

            }


        }

        // The count never drops below 1; toInt expects the counter text to hold a whole number.
        deleteImg.clickWithTrigger {

            val count = sum.text.toString().toInt()

            if (count > 1){
                sum.setText("${count-1}")
            } else {
                sum.setText("1")
            }

        }

        addImg.clickWithTrigger {

            val count = sum.text.toString().toInt()

            sum.setText("${count+1}")

        }

        // Uses the same guard as add-to-cart, so the popup opens only when a sku matches or the
        // product has no specs.
        nextText.clickWithTrigger {

            if (items.size > 0 && skuids.size > 0 || items.size == 0) showPopView()

        }

        // While specs exist but no sku matches, both buttons use half-strength colours; once a sku
        // matches they use full colours.
        if (items.size > 0){

            if (type == "1"){

                if (skuids.size == 0){

                    addCartText.setTextColor(getResources().getColor(R.color.BPPurpleColor_half));
                    nextText.setTextColor(getResources().getColor(R.color.RealWhiteColor_half));

                } else {

                    addCartText.setTextColor(getResources().getColor(R.color.BPPurpleColor));
                    nextText.setTextColor(getResources().getColor(R.color.RealWhiteColor));
                }

            } else {

                if (skuids.size > 0){

                    addCartText.setTextColor(getResources().getColor(R.color.BPBlueColor));
                    nextText.setTextColor(getResources().getColor(R.color.RealWhiteColor));
                } else {
                    addCartText.setTextColor(getResources().getColor(R.color.BPBlueColor_half));
                    nextText.setTextColor(getResources().getColor(R.color.RealWhiteColor_half));
                }

            }

        } else {

            if (type == "1"){
                addCartText.setTextColor(getResources().getColor(R.color.BPPurpleColor));
                nextText.setTextColor(getResources().getColor(R.color.RealWhiteColor));
            } else {
                addCartText.setTextColor(getResources().getColor(R.color.BPBlueColor));
                nextText.setTextColor(getResources().getColor(R.color.RealWhiteColor));
            }

        }

    }

    /**
     * 底部弹窗
     */
    fun showPopView() {

        var view = LayoutInflater.from(this@TaoBaoInfoActivity).inflate(R.layout.taobao_type_pop, null,false)

        //隐藏布局
        var layout = view.findViewById<LinearLayout>(R.id.taobao_type_pop_layout)

        //标题
        var title = view.findViewById<TextView>(R.id.taobao_type_pop_title)

        //描述
        var desc = view.findViewById<TextView>(R.id.taobao_type_pop_desc)

        //tmall
        var tmall = view.findViewById<LinearLayout>(R.id.taobao_type_pop_tmall)

        //taobao
        var taobao = view.findViewById<LinearLayout>(R.id.taobao_type_pop_taobao)

        // Only the title text and the visibility of the description change with type.
        if (type == "1"){
            title.setText("BP跳转")
            desc.setVisibility(View.GONE)
        } else {
            title.setText("跳转路径")
            desc.setVisibility(View.VISIBLE)
        }

        var dialog = DialogPlus.newDialog(this@TaoBaoInfoActivity)
            .setContentHolder(ViewHolder(view))
            .setOverlayBackgroundResource(R.color.WhiteColorTranspant)
            .setContentBackgroundResource(R.color.transparent)
            .create()

        // An empty handler makes the inner layout consume taps, so taps on the content do not
        // reach the root view handler set near the end of this method, which closes the dialog.
        layout.clickWithTrigger { }

        tmall.clickWithTrigger {

            // The dialog is closed before the next screen is started.
            dialog?.dismiss()

            if (type == "1"){

                // This image is passed as stored, without the "http:" prefix that cart entries
                // add.
                val images = (info.get("item") as Map<String, Any>).get("images") as List<String>

                var img = images.first()

                var itemName = "${(info.get("item") as Map<String, Any>).get("title")}"

                // Price and stock are read back from their TextViews, so they carry the "¥" and
                // stock text that dealSkuId wrote.
                val price = findViewById<TextView>(R.id.taobao_info_price).text.toString()

                val num = findViewById<TextView>(R.id.taobao_info_num).text.toString()

                var sum = findViewById<TextView>(R.id.taobao_info_sum).text.toString()

                // intent here is still the activity's own Intent, because the local intent is
                // declared only after this line; moving that declaration up would change the
                // source of "itemId".
                var map = mapOf("imgUrl" to img, "name" to itemName, "price" to price, "nume" to num, "sum" to sum, "item_id" to intent.getStringExtra("itemId"))

                val infoJson = Gson().toJson(map)

                var intent = Intent(this@TaoBaoInfoActivity, TaoBaoBPActivity::class.java)

                intent.putExtra("type", "2")

                intent.putExtra("info", infoJson)

                var stringArray: MutableList<String> = mutableListOf()

                if (selectedIds.size > 0){

                    for (vid in (selectedIds.last() as List<String>)){

                        var desc = ""

                        // Each earlier group adds "GroupName: option\n"; the last group then adds
                        // "LastName：option\n" for the vid of this pass, giving one description per
                        // vid.
                        for (index in 0 until selectedIds.size-1){

                            desc = desc+(items.get(index)["name"])+": "

                            for (subItem in ((items.get(index)["values"]) as List<Map<String, Any>>)){

                                if (subItem.get("vid") == selectedIds.get(index)){
                                    desc = desc + subItem.get("name") + "\n"
                                }

                            }

                        }

                        desc = desc + "${items.last().get("name")}" + "："

                        for (subItem in ((items.last().get("values")) as List<Map<String, Any>>)){

                            // The vid is compared in string form, matching the Strings stored in
                            // the last slot.
                            if ("${subItem.get("vid")}" == vid){
                                desc = desc + subItem.get("name") +"\n"
                            }

                        }

                        stringArray.add(desc)
                    }

                }

                // The "array" and "skuids" extras are added only when there is something in them,
                // so the receiving screen may get neither.
                if (stringArray.size > 0){
                    intent.putExtra("array", Gson().toJson(stringArray))
                }

                if (skuids.size > 0){
                    intent.putExtra("skuids", Gson().toJson(skuids))
                }

                // Request code 1, the same one used for the cart screen.
                startActivityForResult(intent, 1)

            } else {

                // Builds entry maps like the add-to-cart drafts, but without info and without
                // merging into any stored cart.
                var newList: MutableList<Map<String, Any>> = mutableListOf()

                if (selectedIds.size > 0) {

                    for (vid in (selectedIds.last() as List<String>)){

                        var bpmap = mutableMapOf<String, Any>()

                        var desc = ""

                        for ((index) in selectedIds.withIndex()){

                            for (subItem in ((items.get(index).get("values")) as List<Map<String, Any>>)){

                                if (subItem.get("vid") == selectedIds.get(index)){
                                    desc = desc + subItem.get("name") + "\n"
                                }

                            }

                        }

                        desc = desc + "${items.last().get("name")}" + "："

                        for (subItem in ((items.last().get("values")) as List<Map<String, Any>>)){

                            if (subItem.get("vid") == vid){
                                desc = desc + subItem.get("name")
                            }

                        }

                        var images = (info.get("item") as Map<String, Any>).get("images") as List<String>

                        if (images.first().contains("http")){
                            bpmap.put("img", images.first())
                        } else {
                            bpmap.put("img", "http:"+images.first())
                        }

                        bpmap.put("name", "${(info.get("item") as Map<String, Any>).get("title")}")

                        bpmap.put("desc", desc)

                        bpmap.put("sum", findViewById<TextView>(R.id.taobao_info_sum).text.toString())

                        newList.add(bpmap)

                    }

                    // Walks skuids forward; each draft is replaced at its own index, so no later
                    // position moves and reversing is not needed.
                    for ((index, skuid) in skuids.withIndex()){

                        var map = mutableMapOf<String, Any>()

                        map.putAll(newList.get(index))

                        var sku = (((jsonData.get("skuCore") as Map<String, Any>).get("sku2info") as Map<String, Any>).get(skuid)) as Map<String, Any>

                        map.put("price", "${(sku.get("price") as Map<String, Any>).get("priceText")}")

                        map.put("skuid", skuid)

                        // Still the activity's intent, since the local intent of this block is
                        // declared further down.
                        map.put("itemid", "${intent.getStringExtra("itemId")}")


                        newList.removeAt(index)

                        newList.add(index, map)

                    }

                } else {

                    // Product without specs: a single entry with the item-level price and no
                    // skuid.
                    var map = mutableMapOf<String, Any>()

                    map.put("name", "${(info.get("item") as Map<String, Any>).get("title")}")

                    map.put("desc", "")

                    map.put("sum", findViewById<TextView>(R.id.taobao_info_sum).text.toString())

                    map.put("price", "${(((jsonData.get("price") as Map<String, Any>).get("price")) as Map<String, Any>).get("priceText")}")

                    map.put("itemid", "${intent.getStringExtra("itemId")}")

                    var images = (info.get("item") as Map<String, Any>).get("images") as List<String>

                    if (images.first().contains("http")){
                        map.put("img", images.first())
                    } else {
                        map.put("img", "http:"+images.first())
                    }

                    newList.add(map)

                }

                // public_time is read from the activity's intent before the next line shadows the
                // name with the new Intent.
                val publicTime = intent.getStringExtra("public_time")

                var intent = Intent(this@TaoBaoInfoActivity, TaoBaoSkipActivity::class.java)

                if (publicTime != null){
                    intent.putExtra("public_time", publicTime)
                }

                // "2" marks the tmall choice; the taobao handler below sends "1".
                intent.putExtra("type", "2")

                intent.putExtra("resultArray", Gson().toJson(newList))

                startActivityForResult(intent, 1)
            }

        }

        // Repeats the tmall handler step for step, except that "type" is "1" on both target
        // screens.
        taobao.clickWithTrigger {

            dialog?.dismiss()

            if (type == "1"){

                // As with tmall, the first image is passed without an added "http:" prefix.
                val images = (info.get("item") as Map<String, Any>).get("images") as List<String>

                var img = images.first()

                var itemName = "${(info.get("item") as Map<String, Any>).get("title")}"

                val price = findViewById<TextView>(R.id.taobao_info_price).text.toString()

                val num = findViewById<TextView>(R.id.taobao_info_num).text.toString()

                var sum = findViewById<TextView>(R.id.taobao_info_sum).text.toString()

                // intent still refers to the activity's own Intent here, because the local one is
                // declared a few lines below.
                var map = mapOf("imgUrl" to img, "name" to itemName, "price" to price, "nume" to num, "sum" to sum, "item_id" to intent.getStringExtra("itemId"))

                val infoJson = Gson().toJson(map)

                var intent = Intent(this@TaoBaoInfoActivity, TaoBaoBPActivity::class.java)

                // "1" is the taobao marker; the tmall handler sends "2" to the same screen.
                intent.putExtra("type", "1")

                intent.putExtra("info", infoJson)

                var stringArray: MutableList<String> = mutableListOf()

                if (selectedIds.size > 0){

                    for (vid in (selectedIds.last() as List<String>)){

                        var desc = ""

                        // Every group but the last adds "GroupName: option\n" to the description
                        // of each vid chosen in the last group.
                        for (index in 0 until selectedIds.size-1){

                            desc = desc+(items.get(index)["name"])+": "

                            for (subItem in ((items.get(index)["values"]) as List<Map<String, Any>>)){

                                if (subItem.get("vid") == selectedIds.get(index)){
                                    desc = desc + subItem.get("name") + "\n"
                                }

                            }

                        }

                        desc = desc + "${items.last().get("name")}" + "："

                        for (subItem in ((items.last().get("values")) as List<Map<String, Any>>)){

                            if ("${subItem.get("vid")}" == vid){
                                desc = desc + subItem.get("name") +"\n"
                            }

                        }

                        stringArray.add(desc)
                    }

                }

                if (stringArray.size > 0){
                    intent.putExtra("array", Gson().toJson(stringArray))
                }

                // skuids is sent as JSON only when at least one sku matched.
                if (skuids.size > 0){
                    intent.putExtra("skuids", Gson().toJson(skuids))
                }

                startActivityForResult(intent, 1)

            } else {

                var newList: MutableList<Map<String, Any>> = mutableListOf()

                if (selectedIds.size > 0) {

                    for (vid in (selectedIds.last() as List<String>)){

                        var bpmap = mutableMapOf<String, Any>()

                        var desc = ""

                        for ((index) in selectedIds.withIndex()){

                            for (subItem in ((items.get(index).get("values")) as List<Map<String, Any>>)){

                                if (subItem.get("vid") == selectedIds.get(index)){
                                    desc = desc + subItem.get("name") + "\n"
                                }

                            }

                        }

                        desc = desc + "${items.last().get("name")}" + "："

                        for (subItem in ((items.last().get("values")) as List<Map<String, Any>>)){

                            if (subItem.get("vid") == vid){
                                desc = desc + subItem.get("name")
                            }

                        }

                        var images = (info.get("item") as Map<String, Any>).get("images") as List<String>

                        if (images.first().contains("http")){
                            bpmap.put("img", images.first())
                        } else {
                            bpmap.put("img", "http:"+images.first())
                        }

                        bpmap.put("name", "${(info.get("item") as Map<String, Any>).get("title")}")

                        bpmap.put("desc", desc)

                        bpmap.put("sum", findViewById<TextView>(R.id.taobao_info_sum).text.toString())

                        newList.add(bpmap)

                    }

                    // Fills each draft with its sku's price and skuid, pairing skuids and drafts
                    // by position.
                    for ((index, skuid) in skuids.withIndex()){

                        var map = mutableMapOf<String, Any>()

                        map.putAll(newList.get(index))

                        var sku = (((jsonData.get("skuCore") as Map<String, Any>).get("sku2info") as Map<String, Any>).get(skuid)) as Map<String, Any>

                        map.put("price", "${(sku.get("price") as Map<String, Any>).get("priceText")}")

                        map.put("skuid", skuid)

                        map.put("itemid", "${intent.getStringExtra("itemId")}")


                        newList.removeAt(index)

                        newList.add(index, map)

                    }

                } else {

                    var map = mutableMapOf<String, Any>()

                    map.put("name", "${(info.get("item") as Map<String, Any>).get("title")}")

                    map.put("desc", "")

                    map.put("sum", findViewById<TextView>(R.id.taobao_info_sum).text.toString())

                    map.put("price", "${(((jsonData.get("price") as Map<String, Any>).get("price")) as Map<String, Any>).get("priceText")}")

                    map.put("itemid", "${intent.getStringExtra("itemId")}")

                    var images = (info.get("item") as Map<String, Any>).get("images") as List<String>

                    if (images.first().contains("http")){
                        map.put("img", images.first())
                    } else {
                        map.put("img", "http:"+images.first())
                    }

                    newList.add(map)

                }

                // Read from the activity's intent before the local intent below shadows the name.
                val publicTime = intent.getStringExtra("public_time")

                var intent = Intent(this@TaoBaoInfoActivity, TaoBaoSkipActivity::class.java)

                if (publicTime != null){
                    intent.putExtra("public_time", publicTime)
                }

                // The only difference from the tmall path, which sends "2".
                intent.putExtra("type", "1")

                intent.putExtra("resultArray", Gson().toJson(newList))

                startActivityForResult(intent, 1)
            }

        }

        // A tap on the dialog's root view outside the inner layout closes it without starting
        // anything.
        view.clickWithTrigger {
            dialog?.dismiss()
        }

        dialog.show()

    }

    /**
     * Runs cheeckAllInfo again so the cart dot shows cart changes made on screens started from
     * here; it also sets the button handlers again.
     */
    override fun onResume() {
        super.onResume()

        cheeckAllInfo()

    }

    /**
     * EventBus delivers this on the main thread; only BP_POP_INPUT is acted on, by closing this
     * screen, and every other code is ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    override fun onMessage(event: EventMessage) {
        super.onMessage(event)

        when (event.code){
            EventCode.BP_POP_INPUT -> {

                finish()

            }
            else -> {}
        }

    }

}
