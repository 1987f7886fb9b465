package com.example.tanhuos.ui.taobao

import android.os.Bundle
import android.widget.ImageButton
import android.widget.TextView
import com.example.tanhuos.R
import com.example.tanhuos.base.BaseActivity
import com.example.tanhuos.ui.view.clickWithTrigger
import com.google.gson.Gson

/**
 * BP of the cart rows chosen in TaoBaoCartActivity. Extras: "type" ("1" Taobao, "2" Tmall) and
 * "resultArray" (JSON of the cart entries: img, name, desc, price, sum, itemid, skuid).
 */
class TaoBaoCartResultActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tao_bao_bp)
        setStatusBarColor()

        findViewById<ImageButton>(R.id.taobao_bp_back).clickWithTrigger {
            finish()
        }

        val type = intent.getStringExtra("type")!!
        setBPTitle(this, type)

        val list = Gson().fromJson(intent.getStringExtra("resultArray"), List::class.java) as List<Map<String, Any?>>
        for (item in list) {
            addBPRow(this, "${item["img"]}", "${item["name"]}", "${item["desc"]}", "¥${item["price"]}  数量：${item["sum"]}")
        }

        findViewById<TextView>(R.id.taobao_bp_commit).clickWithTrigger {
            makeBP(this, type, list)
        }
    }
}
