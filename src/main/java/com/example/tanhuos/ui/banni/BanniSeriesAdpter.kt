/*
 * On construction, fetches the series' goods as a bare JSON array and appends them to list. Row
 * positions are shifted by one for the header. setShowMode stores the mode and rebinds everything,
 * so product rows switch layout. The header button does not change the mode itself; it only calls
 * the listener set through addChangeModeListener. A product tap hands this adapter and the row
 * position to BanniSeriesAdpterBindClick.
 */
package com.example.tanhuos.ui.banni

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.example.tanhuos.R
import com.example.tanhuos.api.HttpHelps
import com.example.tanhuos.ui.view.clickWithTrigger
import com.google.gson.Gson
import com.google.gson.JsonArray

/**
 * Row 0 is the series header (it holds banni_series_top_title, which the screen animates); row
 * i+1 shows product i of list, as a list row or a grid cell depending on the show mode.
 */
class BanniSeriesAdpter(val context: Context, var series_name: String, var series_id: String) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    class Holder(itemView: View) : RecyclerView.ViewHolder(itemView)

    /**
     * The reply is a bare array, unlike the classify page's {"data":[...]} wrapper.
     */
    val list = JsonArray()
    private var isGrid = false
    /**
     * Only one listener is kept; a later call replaces it.
     */
    private var changeModeListener: (() -> Unit)? = null

    init {
        HttpHelps.get().get_json("/bunny/goods_list", hashMapOf("series_id" to series_id))
            .success {
                list.addAll(Gson().fromJson(it, JsonArray::class.java))
                notifyDataSetChanged()
            }
    }

    fun addChangeModeListener(listener: () -> Unit) {
        changeModeListener = listener
    }

    fun setShowMode(isGrid: Boolean) {
        this.isGrid = isGrid
        // A full refresh is needed because every product row changes view type, so new holders
        // with the other layout get created.
        notifyDataSetChanged()
    }

    /**
     * 0 is the header, 1 a list row, 2 a grid cell.
     */
    override fun getItemViewType(position: Int): Int {
        if (position == 0) {
            return 0
        }
        // Example: position 3 in grid mode gives type 2, which inflates the grid layout and binds
        // list[2].
        return if (isGrid) 2 else 1
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val layout = when (viewType) {
            0 -> R.layout.banni_series_header_layout
            1 -> R.layout.banni_series_item_layout
            else -> R.layout.banni_series_grid_item_layout
        }
        return Holder(LayoutInflater.from(context).inflate(layout, parent, false))
    }

    override fun getItemCount(): Int {
        // The extra row is the header, so an empty list still shows one row.
        return list.size() + 1
    }

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (position == 0) {
            holder.itemView.findViewById<TextView>(R.id.banni_series_top_title).text = "${series_name}系列"
            val modeButton = holder.itemView.findViewById<ImageButton>(R.id.banni_series_header_button)
            if (isGrid) {
                // The icon reflects the current mode.
                modeButton.setImageResource(R.mipmap.bot_change2_icon_nor)
            } else {
                modeButton.setImageResource(R.mipmap.hot_icon_window_nor)
            }
            modeButton.clickWithTrigger {
                changeModeListener?.invoke()
            }
            return
        }
        // Row 1 shows list[0]. img_urls must have at least one entry, and only the first is
        // loaded.
        val item = list.get(position - 1).asJsonObject
        Glide.with(context).load(item.get("img_urls").asJsonArray.get(0).asString)
            .into(holder.itemView.findViewById<ImageView>(R.id.banni_series_item_img))
        holder.itemView.findViewById<TextView>(R.id.banni_series_item_name).text = item.get("goods_name").asString
        holder.itemView.findViewById<TextView>(R.id.banni_series_item_code).text = item.get("goods_code").asString
        // position is the adapter row including the header, not the index into list.
        holder.itemView.clickWithTrigger(block = BanniSeriesAdpterBindClick(this, position))
    }
}
