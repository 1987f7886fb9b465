/*
 * Loads every brand from /calendar/brands and lists it with its picture and name. The adapter
 * reads brandList directly, so the success handler only has to replace the list and notify. A tap
 * turns four of the brand's fields into JSON in the "brandInfo" extra and opens BrandWeekActivity,
 * which reads them back.
 */
package com.example.tanhuos.ui.home

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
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
 * Every brand; a tap opens that brand's goods.
 */
class AllBrandActivity : BaseActivity() {
    /**
     * Empty until the reply arrives; each entry is one brand as a map.
     */
    private var brandList: List<Map<*, *>> = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_all_brand)

        findViewById<ImageButton>(R.id.all_brand_back).clickWithTrigger {
            finish()
        }
        val recyclerView = findViewById<RecyclerView>(R.id.all_brand_recyclerview)
        recyclerView.layoutManager = LinearLayoutManager(this)
        // Attached while the list is still empty, so the screen draws at once and fills in later.
        recyclerView.adapter = BrandAdapter()

        HttpHelps.get().get("/calendar/brands")
            .success {
                // The reply body is taken as a list of brand maps.
                brandList = it as List<Map<*, *>>
                recyclerView.adapter?.notifyDataSetChanged()
            }
            .error { }
            .setLifecycle(this)
    }

    private fun openBrand(brand: Map<*, *>) {
        val intent = Intent(this, BrandWeekActivity::class.java)
        // Each value goes through toString, so a missing key is sent as the text "null".
        intent.putExtra("brandInfo", Gson().toJson(mapOf(
            "img_url" to brand["img_url"].toString(),
            "name" to brand["name"].toString(),
            "brand_id" to brand["brand_id"].toString(),
            "shell_id" to brand["shell_id"].toString()
        )))
        startActivityForResult(intent, 1)
    }

    /**
     * Inner so that it can read the activity's brandList and call openBrand.
     */
    inner class BrandAdapter : RecyclerView.Adapter<BrandAdapter.Holder>() {
        inner class Holder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val imageView: ImageView = itemView.findViewById(R.id.all_brand_item_img)
            val nameView: TextView = itemView.findViewById(R.id.all_brand_item_name)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
            return Holder(LayoutInflater.from(parent.context).inflate(R.layout.all_brand_item_layout, parent, false))
        }

        override fun getItemCount() = brandList.size

        override fun onBindViewHolder(holder: Holder, position: Int) {
            val brand = brandList[position]
            Glide.with(this@AllBrandActivity).load(brand["img_url"]).centerCrop().into(holder.imageView)
            holder.nameView.text = brand["name"].toString()
            // Set on every bind, so a recycled row opens the brand it shows now.
            holder.itemView.clickWithTrigger {
                openBrand(brand)
            }
        }
    }
}
