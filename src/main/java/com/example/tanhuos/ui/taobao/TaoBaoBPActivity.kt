package com.example.tanhuos.ui.taobao

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.bumptech.glide.Glide
import com.example.tanhuos.R
import com.example.tanhuos.base.BaseActivity
import com.example.tanhuos.ui.view.clickWithTrigger
import com.example.tanhuos.utils.EventBusUtils
import com.example.tanhuos.utils.EventCode
import com.example.tanhuos.utils.SkipUtil
import com.google.gson.Gson

/**
 * BP of the item on the detail screen. Extras: "type" ("1" Taobao, "2" Tmall), "info" (JSON of
 * imgUrl, name, price, nume, sum, item_id), and when specs were chosen "array" (their
 * descriptions) and "skuids" (the skus they resolve to, each ordered with the same quantity).
 */
class TaoBaoBPActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tao_bao_bp)
        setStatusBarColor()

        findViewById<ImageButton>(R.id.taobao_bp_back).clickWithTrigger {
            finish()
        }

        val type = intent.getStringExtra("type")!!
        setBPTitle(this, type)

        val info = Gson().fromJson(intent.getStringExtra("info"), Map::class.java) as Map<String, Any?>
        var desc = ""
        if (intent.getStringExtra("array") != null) {
            desc = (Gson().fromJson(intent.getStringExtra("array"), List::class.java) as List<String>).joinToString("\n") { it.trim() }
        }
        addBPRow(this, "${info["imgUrl"]}", "${info["name"]}", desc, "${info["price"]}  ${info["nume"]}  数量：${info["sum"]}")

        val items = mutableListOf<Map<String, Any?>>()
        if (intent.getStringExtra("skuids") != null) {
            for (skuid in Gson().fromJson(intent.getStringExtra("skuids"), List::class.java) as List<String>) {
                items.add(mapOf("itemid" to info["item_id"], "skuid" to skuid, "sum" to info["sum"]))
            }
        } else {
            items.add(mapOf("itemid" to info["item_id"], "sum" to info["sum"]))
        }

        findViewById<TextView>(R.id.taobao_bp_commit).clickWithTrigger {
            makeBP(this, type, items)
        }
    }
}

fun setBPTitle(activity: Activity, type: String) {
    if (type == "1") {
        activity.findViewById<TextView>(R.id.taobao_bp_title).text = "淘宝BP"
    } else {
        activity.findViewById<TextView>(R.id.taobao_bp_title).text = "天猫BP"
    }
}

/**
 * One item row in the BP screen's list. A picture path without a scheme gets "http:", as the
 * detail screen does for the cart.
 */
fun addBPRow(activity: Activity, img: String, name: String, desc: String, price: String) {
    val listView = activity.findViewById<LinearLayout>(R.id.taobao_bp_list)
    val row = LayoutInflater.from(activity).inflate(R.layout.taobao_bp_item_layout, listView, false)
    Glide.with(activity).load(if (img.contains("http")) img else "http:$img").into(row.findViewById<ImageView>(R.id.taobao_bp_item_img))
    row.findViewById<TextView>(R.id.taobao_bp_item_name).text = name
    row.findViewById<TextView>(R.id.taobao_bp_item_desc).text = desc
    row.findViewById<TextView>(R.id.taobao_bp_item_price).text = price
    listView.addView(row)
}

/**
 * Opens the order of items (each "itemid", "sum" and an optional "skuid") in Taobao (type "1") or
 * Tmall (any other type), in the URL forms of TaoBaoSkipAdpter.skip, with the same order page
 * over https as the fallback; then closes the detail screen and this one.
 */
fun makeBP(activity: Activity, type: String, items: List<Map<String, Any?>>) {
    val urls: List<String>
    if (type == "1") {
        val query = if (items.size == 1) {
            val item = items.first()
            "itemId=${item["itemid"]}&item_num_id=${item["itemid"]}&_input_charset=utf-8&buyNow=true&v=0" +
                    (if (item["skuid"] != null) "&skuId=${item["skuid"]}" else "") +
                    "&quantity=${item["sum"]}"
        } else {
            "buyParam=" + items.joinToString(",") {
                "${it["itemid"]}_${it["sum"]}" + (if (it["skuid"] != null) "_${it["skuid"]}" else "")
            }
        }
        urls = listOf("taobao://h5.m.taobao.com/cart/order.html?$query", "https://h5.m.taobao.com/cart/order.html?$query")
    } else {
        val page = if (items.size == 1) {
            val item = items.first()
            "https://buy.m.tmall.com/order/confirmOrderWap.htm?itemId=${item["itemid"]}" +
                    (if (item["skuid"] != null) "&skuId=${item["skuid"]}" else "") +
                    "&quantity=${item["sum"]}&buyNow=true&_input_charset=utf-8"
        } else {
            "https://buy.m.tmall.com/order/confirm_order_wap.htm?hex=n&cart_param=" + items.joinToString(",", "{\"items\":[", "]}") {
                "{\"itemId\":\"${it["itemid"]}\"," + (if (it["skuid"] != null) "\"skuId\":\"${it["skuid"]}\"," else "") + "\"quantity\":${it["sum"]}}"
            }
        }
        val encode = { s: String ->
            s.replace("\"", "%22").replace("{", "%7B").replace("}", "%7D").replace("[", "%5B").replace("]", "%5D")
        }
        urls = listOf("tmall://tmallclient/?" + encode("{\"action\":\"link:url=$page\"}"), encode(page))
    }
    SkipUtil.skip("3", urls, activity)
    EventBusUtils.post(EventCode.BP_POP_INPUT)
    activity.finish()
}
