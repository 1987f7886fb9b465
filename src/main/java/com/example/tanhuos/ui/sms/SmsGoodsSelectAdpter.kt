/*
 * Shows one row per entry of the given mutable list, with each row reading the entry's nested
 * "product" map for its first image, its name and its goods_code. A tap reports the row's index to
 * the listener set through setOnItemClick. refreshAdpter refills the same list object that the
 * caller passed in.
 */
package com.example.tanhuos.ui.sms

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.example.tanhuos.R
import com.example.tanhuos.ui.view.clickWithTrigger

/**
 * The goods of /user/draw_sms; a tap reports the row's index in that list.
 */
class SmsGoodsSelectAdpter(private val list: MutableList<Map<*, *>>, private val context: Context) :
    RecyclerView.Adapter<SmsGoodsSelectAdpter.ViewHolder>() {

    interface OnItemClickListener {
        fun OnItemClick(view: View, position: Int)
    }

    var onClick: OnItemClickListener? = null

    fun setOnItemClick(onItemClickListener: OnItemClickListener) {
        onClick = onItemClickListener
    }

    inner class ViewHolder(val mView: View) : RecyclerView.ViewHolder(mView) {
        val imgView: ImageView = mView.findViewById(R.id.sms_goods_select_item_img)
        val nameView: TextView = mView.findViewById(R.id.sms_goods_select_item_name)
        val codeView: TextView = mView.findViewById(R.id.sms_goods_select_item_code)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.sms_goods_select_item, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int = list.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Each entry must hold a "product" map; the cast fails otherwise.
        val product = list[position]["product"] as Map<*, *>
        // Loads the first URL of img_urls, which must hold at least one entry.
        Glide.with(context).load((product["img_urls"] as List<*>).first().toString()).into(holder.imgView)
        holder.nameView.text = product["name"].toString()
        holder.codeView.text = product["goods_code"].toString()
        holder.mView.clickWithTrigger {
            onClick?.OnItemClick(it, position)
        }
    }

    /**
     * Clears and refills the list passed to the constructor, so the caller's list changes too, and
     * then redraws every row.
     */
    fun refreshAdpter(goodsList: List<Map<*, *>>) {
        list.clear()
        list.addAll(goodsList)
        notifyDataSetChanged()
    }
}
