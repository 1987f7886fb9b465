/*
 * Binds goods maps into hot_list_item_layout or hot_grid_item_layout. The layout is chosen from
 * the attached RecyclerView's layout manager at the moment a row's type is asked, so a change of
 * span count takes refreshGrid before the rows change. Clicks are wired once per created view;
 * they read the position stored in the view's tag at bind time and pass it to the
 * OnItemClickListener. refreshAdpter replaces the contents of the same list the caller passed in.
 */
package com.example.tanhuos.ui.home

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.example.tanhuos.R
import com.example.tanhuos.ui.view.GoodCodeView
import com.example.tanhuos.ui.view.clickWithTrigger

/**
 * Goods rows (img_url, goods_name, goods_code, public_time). A row is drawn as a list row while
 * the layout manager shows one column and as a grid cell while it shows two.
 */
class HotAdpter(var list: MutableList<Map<*, *>>, var context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    var onClick: OnItemClickListener? = null
    /**
     * Remembered on attach so that getItemViewType can read the layout manager.
     */
    private var recyclerView: RecyclerView? = null

    interface OnItemClickListener {
        fun OnItemClick(view: View, position: Int)
    }

    fun setOnItemClick(onItemClickListener: OnItemClickListener) {
        onClick = onItemClickListener
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        this.recyclerView = recyclerView
    }

    override fun getItemViewType(position: Int): Int {
        val layoutManager = recyclerView?.layoutManager
        // A GridLayoutManager with spanCount 2 gives type 1 (grid cell); a LinearLayoutManager, a
        // span count of 1, or no RecyclerView yet gives 0 (list row).
        return if (layoutManager is GridLayoutManager && layoutManager.spanCount > 1) 1 else 0
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val layout = if (viewType == 1) R.layout.hot_grid_item_layout else R.layout.hot_list_item_layout
        val view = LayoutInflater.from(context).inflate(layout, parent, false)
        // Wired once per view, while the tag is reset on each bind, so the click reports the
        // position the view shows now.
        view.clickWithTrigger {
            onClick?.OnItemClick(view, view.tag as Int)
        }
        return Holder(view)
    }

    override fun getItemCount() = list.size

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        // Must be set before a click can arrive, since the click handler casts the tag to Int.
        viewHolder.itemView.tag = position
        val item = list[position]
        Glide.with(context).load(item["img_url"]).centerCrop().into(viewHolder.itemView.findViewById<ImageView>(R.id.hot_item_img))
        viewHolder.itemView.findViewById<TextView>(R.id.hot_item_name).text = item["goods_name"].toString()
        val codeView = viewHolder.itemView.findViewById<GoodCodeView>(R.id.hot_item_code)
        // A missing or empty code removes the code view from the layout entirely.
        if (item["goods_code"] == null || item["goods_code"].toString().length == 0) {
            codeView.visibility = View.GONE
        } else {
            codeView.visibility = View.VISIBLE
            codeView.text = item["goods_code"].toString()
        }
        val timeView = viewHolder.itemView.findViewById<TextView>(R.id.hot_item_time)
        // A missing public_time gives blank text rather than the word "null".
        if (item["public_time"] == null) {
            timeView.text = ""
        } else {
            timeView.text = "发售日期：" + item["public_time"]
        }
    }

    /**
     * Clears and refills the list object that came in through the constructor, so the caller's
     * list changes too.
     */
    fun refreshAdpter(alist: List<Map<*, *>>) {
        list.clear()
        list.addAll(alist)
        notifyDataSetChanged()
    }

    fun refreshGrid() {
        // The row type follows the span count, so every row is created again.
        notifyDataSetChanged()
    }

    class Holder(itemView: View) : RecyclerView.ViewHolder(itemView)
}
