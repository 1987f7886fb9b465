/*
 * Reads the brand from the "brandInfo" extra and shows its name and picture. It then loads
 * /calendar/brand_goods for that brand_id into a HotAdpter. A tap on a row opens
 * GoodsDetailActivity with that row's goods_code.
 */
package com.example.tanhuos.ui.home

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.example.tanhuos.R
import com.example.tanhuos.api.HttpHelps
import com.example.tanhuos.base.BaseActivity
import com.example.tanhuos.ui.view.clickWithTrigger
import com.google.gson.Gson

/**
 * One brand's goods. The extra "brandInfo" is JSON {img_url, name, brand_id, shell_id}.
 */
class BrandWeekActivity : BaseActivity() {
    private lateinit var adapter: HotAdpter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_brand_week)

        findViewById<ImageButton>(R.id.brand_week_back).clickWithTrigger {
            finish()
        }
        // Gson reads the JSON back into a Map; AllBrandActivity writes every value as a string.
        val brandInfo = Gson().fromJson(intent.getStringExtra("brandInfo"), Map::class.java)
        findViewById<TextView>(R.id.brand_week_name).text = brandInfo["name"].toString()
        Glide.with(this).load(brandInfo["img_url"]).centerCrop().into(findViewById<ImageView>(R.id.brand_week_img))

        // Starts with an empty mutable list, because refreshAdpter clears this list and refills
        // it.
        adapter = HotAdpter(arrayListOf<Map<*, *>>(), this)
        findViewById<RecyclerView>(R.id.brand_week_recyclerview).let {
            it.layoutManager = LinearLayoutManager(this)
            it.adapter = adapter
        }
        adapter.setOnItemClick(object : HotAdpter.OnItemClickListener {
            override fun OnItemClick(view: View, position: Int) {
                val intent = Intent(this@BrandWeekActivity, GoodsDetailActivity::class.java)
                // position comes from the tag set at bind time, so it indexes the adapter's
                // current list.
                intent.putExtra("goods_code", adapter.list[position]["goods_code"].toString())
                startActivityForResult(intent, 1)
            }
        })

        // The success handler fills the same adapter that was attached above, so no new adapter is
        // needed.
        HttpHelps.get().get("/calendar/brand_goods", hashMapOf("brand_id" to brandInfo["brand_id"].toString()))
            .success {
                adapter.refreshAdpter(it as List<Map<*, *>>)
            }
            .error { }
            .setLifecycle(this)
    }
}
