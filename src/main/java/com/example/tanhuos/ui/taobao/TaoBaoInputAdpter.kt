/*
 * Drives a RecyclerView with one search header followed by either product rows or a no-data row.
 * The header holds an EditText, a search button and a brand selector; the header and every product
 * row report taps through the single OnItemClickListener, passing a code, a brand flag and a
 * publish time. Callers replace the rows with refreshAdpter and update the header text with
 * refreshBrandString or refreshCopyString. The header and no-data layouts carry no data binding,
 * and each product row reads its fields from a map at position minus one.
 */
package com.example.tanhuos.ui.taobao

import android.content.Context
import android.content.Intent
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.example.tanhuos.R
import com.example.tanhuos.WebViewActivity
import com.example.tanhuos.ui.view.PrettyImageView
import com.example.tanhuos.ui.view.clickWithTrigger
import com.elderix.kotlin_1.HomeAdpter

import java.util.Calendar

class TaoBaoInputAdpter(var type: String, var copyString: String, var brandString: String, var list: MutableList<Map<String, Any>>, var context: Context): RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * The header's search button sends the typed text with brand=false, and both brand views send
     * an empty code with brand=true. Product rows send the last entry of "link_urls" and their
     * "public_time" string.
     */
    interface OnItemClickListener {
        fun OnItemClick(view: View, position: Int, code: String, brand: Boolean, publicTime: String)
    }
    //此处保存点击接口，方便在外部对此进行调用以实现点击事件；
    var onClick: OnItemClickListener? = null
    //将创建的接口放入适配器的公有函数中
    fun setOnItemClick(onItemClickListener: OnItemClickListener) {
        this.onClick = onItemClickListener
    }

    /**
     * Becomes true after the first refreshAdpter call, so an empty result shows a no-data row
     * instead of the header alone.
     */
    var isRefreshDaata = false
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (viewType == 0) {
            val view = LayoutInflater.from(context).inflate(R.layout.taobao_input_header_layout, parent, false)
            val edit = view.findViewById<EditText>(R.id.taobao_input_header_edit_text)
            edit.addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {
                    // Dims the search label while the field is empty. Binding setText on the
                    // header also fires this, so the colour follows copyString.
                    if (edit.text.length == 0) {
                        view.findViewById<TextView>(R.id.taobao_input_header_search).setTextColor(context.resources.getColor(R.color.RealWhiteColor_half))
                    } else {
                        view.findViewById<TextView>(R.id.taobao_input_header_search).setTextColor(context.resources.getColor(R.color.RealWhiteColor))
                    }
                }

                override fun beforeTextChanged(
                    s: CharSequence?,
                    start: Int,
                    count: Int,
                    after: Int
                ) {

                }

                override fun onTextChanged(
                    s: CharSequence?,
                    start: Int,
                    before: Int,
                    count: Int
                ) {

                }
            })
            view.findViewById<TextView>(R.id.taobao_input_header_use_desc).clickWithTrigger({
                val intent = Intent(context, WebViewActivity::class.java)
                intent.putExtra("title", "BP使用说明")
                intent.putExtra("url", "http://m.shop.example/h5/bp.html")
                context.startActivity(intent)
            })
            // Reads view.tag, which onBindViewHolder sets to the position. For the header that is
            // always 0.
            view.findViewById<TextView>(R.id.taobao_input_header_search).clickWithTrigger({
                val targetView = view.findViewById<TextView>(R.id.taobao_input_header_search)
                onClick!!.OnItemClick(targetView, view.tag as Int, view.findViewById<EditText>(R.id.taobao_input_header_edit_text).text.toString(), false, "")
            })
            view.findViewById<TextView>(R.id.taobao_input_header_brand).clickWithTrigger({
                onClick!!.OnItemClick(view, view.tag as Int, "", true, "")
            })
            view.findViewById<ImageView>(R.id.taobao_input_header_brand_img).clickWithTrigger({
                onClick!!.OnItemClick(view, view.tag as Int, "", true, "")
            })
            return Holder(view)
        } else if (viewType == 1) {
            val view = LayoutInflater.from(context).inflate(R.layout.taobao_input_item_layout, parent, false)
            return Holder(view)
        } else {
            val view = LayoutInflater.from(context).inflate(R.layout.home_item_nodata_layout, parent, false)
            return HomeAdpter.Holder(view)
        }
    }

    override fun getItemCount(): Int {
        // A list of 3 gives 4 rows: the header plus 3 products. An empty list gives 2 rows (header
        // and no-data) after a refresh, and 1 row (header only) before it.
        return when {
            list.size > 0 -> {
                list.size + 1
            }
            isRefreshDaata -> {
                2
            }
            else -> {
                1
            }
        }
    }

    override fun getItemViewType(position: Int): Int {
        // Position 0 is always the header. Otherwise the type depends only on whether the list has
        // entries, so every later row is of one kind.
        return when {
            position == 0 -> {
                0
            }
            list.size > 0 -> {
                1
            }
            else -> {
                2
            }
        }

    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val view = holder.itemView
        // Stores the position on the view so the header's click lambdas, created once in
        // onCreateViewHolder, can report it.
        view.tag = position
        if (position == 0) {
            // Type "1" shows the title with the bolt, the usage link and a purple button. Every
            // other type hides the link and uses a blue button.
            if (type == "1") {
                view.findViewById<TextView>(R.id.taobao_input_header_title).text = "闪结链接 ⚡️"
                view.findViewById<TextView>(R.id.taobao_input_header_use_desc).visibility = View.VISIBLE
                view.findViewById<TextView>(R.id.taobao_input_header_search).setBackgroundResource(R.drawable.shape_purple_22dp)
            } else {
                view.findViewById<TextView>(R.id.taobao_input_header_title).text = "定时跳转"
                view.findViewById<TextView>(R.id.taobao_input_header_use_desc).visibility = View.GONE
                view.findViewById<TextView>(R.id.taobao_input_header_search).setBackgroundResource(R.drawable.shape_blue_22dp)
            }
            if (copyString.isNotEmpty()) {
                view.findViewById<EditText>(R.id.taobao_input_header_edit_text).setText(copyString)
            } else {
                view.findViewById<EditText>(R.id.taobao_input_header_edit_text).setText("")
            }
            view.findViewById<TextView>(R.id.taobao_input_header_brand).text = brandString
            // The brand label and icon appear only when there are results to filter.
            if (list.size > 0) {
                view.findViewById<TextView>(R.id.taobao_input_header_brand).visibility = View.VISIBLE
                view.findViewById<ImageView>(R.id.taobao_input_header_brand_img).visibility = View.VISIBLE
            } else {
                view.findViewById<TextView>(R.id.taobao_input_header_brand).visibility = View.GONE
                view.findViewById<ImageView>(R.id.taobao_input_header_brand_img).visibility = View.GONE
            }
        } else if (list.size > 0) {
            view.findViewById<TextView>(R.id.taobao_input_item_name).text = "${list[position - 1]["product_name"]}"
            // Each bind installs a new click handler that captures this position, so a recycled
            // row reports its current item.
            holder.itemView.clickWithTrigger({
                onClick!!.OnItemClick(holder.itemView, position, (list[position - 1]["link_urls"] as List<String>).last(), false, "${list[position - 1]["public_time"]}")
            })
            Glide.with(context).load("${list[position - 1]["radar_img_url"]}").into(view.findViewById<ImageView>(R.id.taobao_input_item_channel_img))
            view.findViewById<TextView>(R.id.taobao_input_item_channel_name).text = "${list[position - 1]["radar_name"]}"
            val temp = list[position - 1]
            // Shows a price line only when "price" exists and truncates to zero or more. The value
            // is cast to Double, so the map must hold it as a Double. For example, CNY and 12.5
            // with a time of today give "¥ 12.5  今天 09:30".
            if (temp.keys.contains("price") && (temp["price"] as Double).toInt() >= 0) {
                view.findViewById<TextView>(R.id.taobao_input_item_desc).visibility = View.VISIBLE
                val timetext = getTimeString("${temp["public_time"]}")
                when {
                    temp["currency_unit"] == "CNY" -> {
                        view.findViewById<TextView>(R.id.taobao_input_item_desc).text = "¥ ${temp["price"]}  $timetext"
                    }
                    temp["currency_unit"] == "USD" -> {
                        view.findViewById<TextView>(R.id.taobao_input_item_desc).text = "$ ${temp["price"]}  $timetext"
                    }
                    temp["currency_unit"] == "GBP" -> {
                        view.findViewById<TextView>(R.id.taobao_input_item_desc).text = "￡ ${temp["price"]}  $timetext"
                    }
                    temp["currency_unit"] == "EUR" -> {
                        view.findViewById<TextView>(R.id.taobao_input_item_desc).text = "€ ${temp["price"]}  $timetext"
                    }
                    else -> {
                        view.findViewById<TextView>(R.id.taobao_input_item_desc).text = "${temp["currency_unit"]}${temp["price"]}  $timetext"
                    }
                }
            } else {
                // Without a usable price, the row shows only the formatted publish time.
                view.findViewById<TextView>(R.id.taobao_input_item_desc).text = getTimeString("${temp["public_time"]}")
            }
            Glide.with(context).load("${list[position - 1]["product_img_url"]}").into(view.findViewById<PrettyImageView>(R.id.taobao_input_item_img))
        }
    }

    class Holder(itemView: View): RecyclerView.ViewHolder(itemView) {

    }

    /**
     * Expects "yyyy-MM-dd HH:mm" at the start: the year at 0–3, the month at 5–6, the day at 8–9
     * and the time at 11–15. Anything shorter than 16 characters is returned unchanged.
     */
    fun getTimeString(date: String): String {
        if (date.length < 16) {
            return date
        }
        val year = date.substring(0, 4)
        val month = date.substring(5, 7)
        val day = date.substring(8, 10)
        val time = date.substring(11, 16)
        val cal = Calendar.getInstance()
        return when {
            // Calendar.MONTH counts from zero, hence the +1. A match on year, month and day prints
            // "今天" plus the time.
            year.toInt() == cal.get(Calendar.YEAR) && month.toInt() == (cal.get(Calendar.MONTH) + 1) && day.toInt() == cal.get(Calendar.DAY_OF_MONTH) -> {
                "今天 $time"
            }
            // Within the current year the year is dropped. toInt strips leading zeros, so a month
            // of "03" prints as 3.
            year.toInt() == cal.get(Calendar.YEAR) -> {
                "${month.toInt()}月${day.toInt()}日 $time"
            }
            else -> {
                "${year.toInt()}年${month.toInt()}月${day.toInt()}日 $time"
            }
        }
    }

    /**
     * Copies the new rows into the adapter's own list, then marks the data as refreshed so an
     * empty result shows the no-data row. It redraws everything, including the header, whose brand
     * visibility depends on the list size.
     */
    fun refreshAdpter(channelList: MutableList<Map<String, Any>>) {
        list.clear()
        list.addAll(channelList)
        isRefreshDaata = true
        notifyDataSetChanged()
    }

    /**
     * Rebinds only the header. Calling refreshCopyString the same way also resets the EditText to
     * copyString, replacing whatever the user typed.
     */
    fun refreshBrandString(brand: String) {
        this.brandString = brand
        notifyItemChanged(0)
    }

    fun refreshCopyString(copy: String) {
        this.copyString = copy
        notifyItemChanged(0)
    }
}
