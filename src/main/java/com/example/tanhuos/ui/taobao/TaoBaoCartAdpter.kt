/*
 * Binds cart entries to rows, marks each row whose position appears in selecteds, and picks the
 * checked icon by type. The click handlers are attached once per created view and read the bound
 * position from the view's tag. A tap on the box reports select = true and a tap elsewhere reports
 * select = false. The activity owns the selection and the list and pushes new ones through
 * refrenSelecteds and refreshList.
 */
package com.example.tanhuos.ui.taobao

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
 * One row per stored cart entry, in stored order. The box toggles the row's selection (select =
 * true); a tap anywhere else on the row opens the item again (select = false). selecteds holds the
 * chosen positions as strings, as TaoBaoCartActivity keeps them.
 */
class TaoBaoCartAdpter(var type: String, var list: MutableList<MutableMap<String, Any>>, var selecteds: MutableList<String>, var context: Context) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    interface OnItemClickListener {
        fun OnItemClick(view: View, position: Int, select: Boolean)
    }

    /**
     * Must be set before any row is tapped, because the handlers dereference it with !!.
     */
    var onClick: OnItemClickListener? = null

    fun setOnItemClick(onItemClickListener: OnItemClickListener) {
        onClick = onItemClickListener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val itemView = LayoutInflater.from(context).inflate(R.layout.taobao_cart_item_layout, parent, false)
        // Attached only once per view; the tag that onBindViewHolder sets keeps the reported
        // position current when the view is reused.
        itemView.findViewById<ImageView>(R.id.taobao_cart_item_box).clickWithTrigger {
            onClick!!.OnItemClick(it, itemView.tag as Int, true)
        }
        itemView.clickWithTrigger {
            onClick!!.OnItemClick(itemView, itemView.tag as Int, false)
        }
        return Holder(itemView)
    }

    override fun getItemCount(): Int {
        return list.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val view = holder.itemView
        // The click handlers read the position back from the tag.
        view.tag = position
        val item = list[position]
        val box = view.findViewById<ImageView>(R.id.taobao_cart_item_box)
        // Selection is matched on the position's string form: row 3 is checked when selecteds
        // holds "3".
        if (selecteds.contains(position.toString())) {
            // Type "1" uses the purple checked icon, and every other type uses the default one.
            if (type == "1") {
                box.setImageResource(R.mipmap.icon_box_purple_sel)
            } else {
                box.setImageResource(R.mipmap.icon_box_sel)
            }
        } else {
            box.setImageResource(R.mipmap.icon_box_nor)
        }
        // Values go through string templates, so a missing key shows as "null".
        Glide.with(context).load("${item["img"]}").into(view.findViewById<ImageView>(R.id.taobao_cart_item_img))
        view.findViewById<TextView>(R.id.taobao_cart_item_name).text = "${item["name"]}"
        view.findViewById<TextView>(R.id.taobao_cart_item_desc).text = "${item["desc"]}"
        view.findViewById<TextView>(R.id.taobao_cart_item_price).text = "¥${item["price"]}"
        view.findViewById<TextView>(R.id.taobao_cart_item_sum).text = "数量：${item["sum"]}"
    }

    class Holder(itemView: View) : RecyclerView.ViewHolder(itemView)

    /**
     * Takes the new list as its own, without copying it, and redraws every row so the boxes match.
     */
    fun refrenSelecteds(datas: MutableList<String>) {
        selecteds = datas
        notifyDataSetChanged()
    }

    /**
     * Swaps in the new entries and redraws every row; positions held in selecteds now refer to the
     * new list.
     */
    fun refreshList(datas: MutableList<MutableMap<String, Any>>) {
        list = datas
        notifyDataSetChanged()
    }
}
