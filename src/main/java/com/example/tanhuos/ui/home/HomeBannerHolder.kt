/*
 * Binds one banner page for ConvenientBanner: the item's "value" entry is parsed as JSON with
 * Gson, and its img_url is loaded centre-cropped by Glide into the ImageView that initView looks
 * up.
 */
package com.example.tanhuos.ui.home

import android.view.View
import android.widget.ImageView
import com.bigkoo.convenientbanner.holder.Holder
import com.bumptech.glide.Glide
import com.example.tanhuos.R
import com.google.gson.Gson

class HomeBannerHolder(itemView: View): Holder<Map<*,*>>(itemView) {
    private var imageView: ImageView? = null

    override fun updateUI(data: Map<*,*>?) {
        val map = Gson().fromJson(data?.get("value").toString(), Map::class.java)
        Glide.with(itemView.context).load(map["img_url"])
            .centerCrop()
            .into(imageView!!)
    }


    override fun initView(itemView: View?) {
        imageView = itemView!!.findViewById(R.id.home_banner_item)
    }

}
