/*
 * A RecyclerView adapter for a goods detail screen. Position 0 is a header built from `info`, with
 * the name, code, release date, price, a row of area tabs from `areaList` and a strip of images.
 * Every later position mirrors `list`: maps with a single key draw as area titles, all others as
 * channel rows, and an empty `list` yields one placeholder row. Tapping an area tab stores the
 * choice in `areaString`, redraws, and reports it through `onClick`; the bell toggles `is_book`
 * before posting to the server. `onClick` and `onScroll` must be set before the user taps or
 * scrolls, because both are force-unwrapped.
 */
package com.example.tanhuos.ui.home

import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.example.tanhuos.R
import com.example.tanhuos.api.HttpHelps
import com.example.tanhuos.ui.view.GoodCodeView
import com.example.tanhuos.ui.view.PrettyImageView
import com.example.tanhuos.ui.view.clickWithTrigger
import com.example.tanhuos.utils.SkipUtil
import com.example.tanhuos.utils.ToolUtil
import java.text.SimpleDateFormat
import java.util.Calendar

/**
 * The refresh methods clear and refill `list` and `areaList` in place, so the caller's own
 * references see the same contents.
 */
class GoodsDetailAdpter(var info: Map<*, *>, var list: MutableList<Map<*, *>>, var areaList: MutableList<Map<String, Any?>>, var context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Stays false until `refreshList` runs. It hides the placeholder row before the first load and
     * shows it once a load has come back empty.
     */
    var isAddList = false
    var onClick: OnItemClickListener? = null
    var onScroll: OnScrollListener? = null
    /**
     * Assigned only when a header holder is created. Calling `refreshAreaScrollView` before then
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var areaScrollView: CityScrollView
    /**
     * The selected area name. While empty, the header bind falls back to the first entry of
     * `areaList` and keeps that value here.
     */
    var areaString = ""
    fun setOnItemClick(onItemClickListener: OnItemClickListener) {
        onClick = onItemClickListener
    }

    fun setCityScroll(l: OnScrollListener) {
        onScroll = l
    }

    /**
     * View types come from `getItemViewType`: 0 is the header, 1 an area title, 2 a channel row,
     * anything else the no-data placeholder.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (viewType == 0) {
            val view = LayoutInflater.from(context).inflate(R.layout.goods_detail_header_layout, parent, false)
            areaScrollView = view.findViewById(R.id.goods_detail_area_scrollview)
            return Holder(view)
        } else if (viewType == 1) {
            //地区栏
            val view = LayoutInflater.from(context).inflate(R.layout.goods_detail_area_list_layout, parent, false)
            return Holder(view)
        } else if (viewType == 2) {
            //渠道列表
            val view = LayoutInflater.from(context).inflate(R.layout.goods_detail_channel_list_layout, parent, false)
            val holder = Holder(view)
            // The tag is the adapter position set in `onBindViewHolder`, so the first channel row
            // reports 1, not 0, and the listener must subtract the header.
            view.clickWithTrigger {
                onClick!!.OnItemClick(view, view.tag as Int, "")
            }
            return holder
        } else {
            val view = LayoutInflater.from(context).inflate(R.layout.home_item_nodata_layout, parent, false)
            return Holder(view)
        }
    }


    /**
     * The count is the header plus one item per row, or the header plus the placeholder. For
     * example, 3 rows give 4 items and 0 rows give 2.
     */
    override fun getItemCount() = if (list.size == 0) 2 else list.size + 1

    /**
     * Rows are read at `position - 1` because the header takes position 0.
     */
    override fun getItemViewType(position: Int): Int {
        if (position == 0) {
            return 0
        }
        if (list.size == 0) {
            return 3
        }
        // A map with exactly one key is an area section heading (type 1); a map with any other key
        // count is a channel (type 2).
        if (list.get(position - 1).keys.size == 1) {
            return 1
        }
        return 2
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        // Stored so that the row click listener in `onCreateViewHolder` can read the current
        // position.
        viewHolder.itemView.tag = position

        if (position == 0) {
            //头部
            if (info.keys.contains("goods_name")) {
                viewHolder.itemView.findViewById<TextView>(R.id.goods_detail_title).text = info["goods_name"].toString()
            }
            // `toString()` of a missing or null value gives "null", so that check together with
            // the length check hides the code view for null and empty codes.
            if (info.keys.contains("goods_code") && info["goods_code"].toString() != "null" && info["goods_code"].toString().length > 0) {
                viewHolder.itemView.findViewById<GoodCodeView>(R.id.goods_detail_goodcode).visibility = View.VISIBLE
                viewHolder.itemView.findViewById<GoodCodeView>(R.id.goods_detail_goodcode).text = info["goods_code"].toString()
            } else {
                viewHolder.itemView.findViewById<GoodCodeView>(R.id.goods_detail_goodcode).visibility = View.GONE
            }
            if (info.keys.contains("public_time") && info["public_time"].toString().length > 0) {
                viewHolder.itemView.findViewById<TextView>(R.id.goods_detail_public_time).visibility = View.VISIBLE
                viewHolder.itemView.findViewById<TextView>(R.id.goods_detail_public_time).text = "发售日期：" + info["public_time"]
            } else {
                viewHolder.itemView.findViewById<TextView>(R.id.goods_detail_public_time).visibility = View.GONE
            }

            if (info.keys.contains("sale_price")) {
                // `sale_price` must be a Double. The check truncates before comparing, so -1.0
                // hides the price while -0.5 becomes 0 and is still shown.
                if ((info["sale_price"] as Double).toInt() >= 0) {
                    viewHolder.itemView.findViewById<TextView>(R.id.goods_detail_price).visibility = View.VISIBLE
                    // CNY, USD, GBP and EUR get a symbol prefix. Any other currency shows the bare
                    // number with no unit, unlike the channel rows.
                    if (info["currency_unit"] == "CNY") {
                        viewHolder.itemView.findViewById<TextView>(R.id.goods_detail_price).text = "¥" + info["sale_price"]
                    } else if (info["currency_unit"] == "USD") {
                        viewHolder.itemView.findViewById<TextView>(R.id.goods_detail_price).text = "$" + info["sale_price"]
                    } else if (info["currency_unit"] == "GBP") {
                        viewHolder.itemView.findViewById<TextView>(R.id.goods_detail_price).text = "￡" + info["sale_price"]
                    } else if (info["currency_unit"] == "EUR") {
                        viewHolder.itemView.findViewById<TextView>(R.id.goods_detail_price).text = "€" + info["sale_price"]
                    } else {
                        viewHolder.itemView.findViewById<TextView>(R.id.goods_detail_price).text = info["sale_price"].toString()
                    }
                }else{
                    viewHolder.itemView.findViewById<TextView>(R.id.goods_detail_price).visibility = View.GONE
                }
            } else {
                viewHolder.itemView.findViewById<TextView>(R.id.goods_detail_price).visibility = View.GONE
            }
            //标签列表
            if (areaList.size > 0) {
                viewHolder.itemView.findViewById<TextView>(R.id.goods_detail_area_line).visibility = View.VISIBLE
                val params = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                val textPara = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ToolUtil.dip2px(context!!,42.0))
                val linePara = LinearLayout.LayoutParams(ToolUtil.dip2px(context!!,28.0), ViewGroup.LayoutParams.WRAP_CONTENT)
                // The tab strip is rebuilt from scratch on every header bind, so tabs never pile
                // up when the header is rebound.
                viewHolder.itemView.findViewById<LinearLayout>(R.id.goods_detail_area_Flow).removeAllViews()
                if (areaList.size > 0) {
                    viewHolder.itemView.findViewById<LinearLayout>(R.id.goods_detail_area_Flow).visibility = View.VISIBLE
                } else {
                    viewHolder.itemView.findViewById<LinearLayout>(R.id.goods_detail_area_Flow).visibility = View.GONE
                }
                for (area in areaList) {
                    val layout = LinearLayout(context)
                    layout.orientation = LinearLayout.VERTICAL
                    layout.layoutParams = params
                    val areaTV = TextView(context)
                    areaTV.layoutParams = textPara
                    areaTV.text = area["area"].toString()
                    areaTV.textSize = 14f
                    layout.addView(areaTV)
                    val line = TextView(context)
                    line.layoutParams = linePara
                    line.setBackgroundResource(R.drawable.shape_red_line_2dp)
                    line.visibility = View.INVISIBLE
                    layout.addView(line)
                    // This fallback runs inside the loop but only takes effect on the first pass,
                    // and only while nothing has been selected yet.
                    if (areaString.length == 0) {
                        areaString = areaList.first()["area"].toString()
                    }
                    // The selected tab gets a visible red underline plus black bold text; every
                    // other tab keeps the line INVISIBLE, so all tabs keep the same height.
                    if (area["area"]== areaString) {
                        line.visibility = View.VISIBLE
                        areaTV.setTextColor(context!!.resources.getColor(R.color.BlackColor))
                        areaTV.setTextAppearance(context, R.style.BoldText)
                    } else {
                        line.visibility = View.INVISIBLE
                        areaTV.setTextColor(context!!.resources.getColor(R.color.GraryTooHeavyColor))
                        areaTV.setTextAppearance(context, R.style.NormalText)
                    }
                    // The first tab is flush left with no left padding, while the others get 16dp
                    // on both sides. The match is by name, so a later tab with the same name as
                    // the first is styled like the first.
                    if (area["area"] == areaList.first()["area"]) {
                        layout.gravity = Gravity.LEFT
                        areaTV.setPadding(0, ToolUtil.dip2px(context!!, 12.0), ToolUtil.dip2px(context!!, 16.0), 0)
                    } else {
                        layout.gravity = Gravity.CENTER_HORIZONTAL
                        areaTV.setPadding(ToolUtil.dip2px(context!!, 16.0), ToolUtil.dip2px(context!!, 12.0), ToolUtil.dip2px(context!!, 16.0), 0)
                    }
                    // The selection is stored before `notifyDataSetChanged`, so the redraw already
                    // shows the new tab. The listener then gets position 0 and the area name,
                    // which sets tab taps apart from row taps.
                    areaTV.clickWithTrigger {
                        areaString = areaTV.text.toString()
                        notifyDataSetChanged()
                        onClick!!.OnItemClick(areaTV, 0, area["area"].toString())
                    }
                    viewHolder.itemView.findViewById<LinearLayout>(R.id.goods_detail_area_Flow).addView(layout, params)
                }
            } else {
                viewHolder.itemView.findViewById<TextView>(R.id.goods_detail_area_line).visibility = View.INVISIBLE
                viewHolder.itemView.findViewById<LinearLayout>(R.id.goods_detail_area_Flow).removeAllViews()
            }


            // The listener is reinstalled on each bind. It forwards the view's own current
            // `scrollX` rather than the callback argument, which lets the owner mirror the
            // position through `refreshAreaScrollView`.
            viewHolder.itemView.findViewById<CityScrollView>(R.id.goods_detail_area_scrollview).setOnScrollListener(object : CityScrollView.OnScrollListener {
                override fun onScroll(scrollX: Int) {
                    onScroll!!.OnScroll(viewHolder.itemView.findViewById<CityScrollView>(R.id.goods_detail_area_scrollview).scrollX)
                }
            })
            // `img_urls` must be a list of strings. Each image is 200×190dp, with a 12dp left gap
            // except when the URL equals the first URL, so a repeat of the first URL also gets no
            // gap.
            if (info.keys.contains("img_urls")) {
                viewHolder.itemView.findViewById<LinearLayout>(R.id.goods_detail_img_Flow).removeAllViews()
                for (url in info["img_urls"] as MutableList<String>) {
                    val params = LinearLayout.LayoutParams(ToolUtil.dip2px(context!!,200.0), ToolUtil.dip2px(context!!,190.0))
                    if (url != (info["img_urls"] as MutableList<String>).first()) {
                        params.leftMargin = ToolUtil.dip2px(context!!,12.0)
                    } else {
                        params.leftMargin = 0
                    }
                    val imgView = PrettyImageView(context)
                    imgView.setRadius(ToolUtil.dip2px(context!!,8.0))
                    imgView.layoutParams = params
                    Glide.with(context!!).load(url).centerCrop().into(imgView)
                    viewHolder.itemView.findViewById<LinearLayout>(R.id.goods_detail_img_Flow).addView(imgView, params)
                }
            }
        } else {
            //渠道列表
            if (list.size > 0) {
                // The same offset as in `getItemViewType` turns the adapter position into a `list`
                // index.
                val index = position - 1
                if (list.get(index).keys.size == 1) {
                    viewHolder.itemView.findViewById<TextView>(R.id.goods_detail_area_title).text = list[index]["area"].toString()
                } else {
                    Glide.with(context!!).load(list[index]["channel_img_url"].toString()).into(viewHolder.itemView.findViewById<PrettyImageView>(R.id.goods_detail_good_img)!!)
                    viewHolder.itemView.findViewById<TextView>(R.id.goods_detail_good_name).text = list[index]["channel_name"].toString()
                    viewHolder.itemView.findViewById<TextView>(R.id.goods_detail_saletype).text = list[index]["sale_type"].toString()
                    // Prices that truncate to 0 or below show only `public_str`; for example 0.5
                    // becomes 0. An unrecognised currency is shown as its code followed by a
                    // space, then the price.
                    if ((list[index]["price"] as Double).toInt() > 0) {
                        if (list[index]["currency_unit"] == "CNY") {
                            viewHolder.itemView.findViewById<TextView>(R.id.goods_detail_price_time).text = "¥" + list[index]["price"] + "  " + list[index]["public_str"]
                        } else if (list[index]["currency_unit"] == "USD") {
                            viewHolder.itemView.findViewById<TextView>(R.id.goods_detail_price_time).text = "$" + list[index]["price"] + "  " + list[index]["public_str"]
                        } else if (list[index]["currency_unit"] == "GBP") {
                            viewHolder.itemView.findViewById<TextView>(R.id.goods_detail_price_time).text = "￡" + list[index]["price"] + "  " + list[index]["public_str"]
                        } else if (list[index]["currency_unit"] == "EUR") {
                            viewHolder.itemView.findViewById<TextView>(R.id.goods_detail_price_time).text = "€" + list[index]["price"] + "  " + list[index]["public_str"]
                        } else {
                            viewHolder.itemView.findViewById<TextView>(R.id.goods_detail_price_time).text = list[index]["currency_unit"].toString() + " " + list[index]["price"] + "  " + list[index]["public_str"]
                        }
                    } else {
                        viewHolder.itemView.findViewById<TextView>(R.id.goods_detail_price_time).text = list[index]["public_str"].toString()
                    }
                    // Only a Boolean true counts as booked; a missing or null `is_book` shows the
                    // unselected bell.
                    if (list[index]["is_book"] == true) {
                        viewHolder.itemView.findViewById<ImageButton>(R.id.goods_detail_bell).setImageResource(R.mipmap.calendar_icon_bell_sel)
                    } else {
                        viewHolder.itemView.findViewById<ImageButton>(R.id.goods_detail_bell).setImageResource(R.mipmap.calendar_icon_bell_nor)
                    }
                    // The tap flips `is_book` in the row map, so row maps must accept `put`. It
                    // then sends the request and redraws right away instead of waiting for the
                    // server. `position` is the one captured at bind time.
                    viewHolder.itemView.findViewById<ImageButton>(R.id.goods_detail_bell).clickWithTrigger {
                        if (list[position - 1]["is_book"] == true) {
                            (list[position - 1] as MutableMap<String, Any>).put("is_book", false)
                        } else {
                            (list[position - 1] as MutableMap<String, Any>).put("is_book", true)
                        }
                        bookChannelWithChannelID(list[position - 1]["channel_map_id"].toString())
                        notifyDataSetChanged()
                    }
                    // `book_time` values longer than 16 characters are cut to 16, and `T` and `-`
                    // are swapped for a space and `/` to fit this pattern. Shorter values are
                    // parsed as they stand, and text that doesn't fit the pattern makes `parse`
                    // throw.
                    var sdf = SimpleDateFormat("yyyy/MM/dd HH:mm")
                    var bookTime = list[index]["book_time"].toString()
                    if (bookTime.length > 16) {
                        bookTime = bookTime.substring(0, 16)
                        bookTime = bookTime.replace("T", " ").replace("-", "/")
                    }
                    val nowTime = Calendar.getInstance().timeInMillis
                    val bookDate = sdf.parse(bookTime)
                    // The bell shows only while the booking time is still in the future; at or
                    // after that time it turns INVISIBLE and keeps its space.
                    val drt = bookDate.time - nowTime
                    if (drt > 0) {
                        viewHolder.itemView.findViewById<android.widget.ImageButton>(R.id.goods_detail_bell).visibility = View.VISIBLE
                    } else {
                        viewHolder.itemView.findViewById<android.widget.ImageButton>(R.id.goods_detail_bell).visibility = View.INVISIBLE
                    }
                    viewHolder.itemView.findViewById<android.widget.ImageButton>(R.id.goods_detail_share).clickWithTrigger {
                        // `channel_map_id` must be a String here, or the cast throws.
                        SkipUtil.skip("2", listOf(list[position - 1]["channel_map_id"] as String), context)
                    }
                }
            } else {
                // This is the no-data row: it stays invisible until `refreshList` has run at least
                // once.
                if (isAddList) {
                    viewHolder.itemView.visibility = View.VISIBLE
                } else {
                    viewHolder.itemView.visibility = View.INVISIBLE
                }
            }
        }
    }

    /**
     * The request is keyed by channel id, and the client-side toggle has already happened before
     * this call.
     */
    fun bookChannelWithChannelID(channel_map_id: String) {
        //关注
        var myParam = HashMap<String, Any>()
        myParam.put("channel_map_id", channel_map_id)
        // A failed request flips is_book back.
        HttpHelps.get().post("/calendar/focus", myParam).success { }.error {
            // The row is found by id rather than by position, so the undo still hits the right row
            // if the list changed while the request was running. Only the first matching row is
            // flipped.
            list.find { it["channel_map_id"].toString() == channel_map_id }?.let { (it as MutableMap<String, Any>).put("is_book", it["is_book"] != true) }
            notifyDataSetChanged()
        }
    }

    fun refreshInfo(ainfo: Map<String, *>) {
        // This replaces the reference rather than copying, so later changes to the passed map show
        // up on the next bind.
        info = ainfo
        notifyDataSetChanged()
    }

    fun refreshList(alist: List<Map<*, *>>) {
        // Once set, an empty result shows the placeholder instead of leaving a blank gap.
        isAddList = true
        list.clear()
        list.addAll(alist)
        notifyDataSetChanged()
    }

    fun refreshAreaList(alist: List<Map<String, Any?>>) {
        // This doesn't reset `areaString`, so a selection missing from the new list leaves no tab
        // highlighted.
        areaList.clear()
        areaList.addAll(alist)
        notifyDataSetChanged()
    }

    fun refreshAreaScrollView(scrollX: Int) {
        // This scrolls the header's tab strip; pairing it with `onScroll` lets two views keep
        // their tab positions in step.
        areaScrollView.scrollTo(scrollX, 0)
    }


    class Holder(itemView: View) : RecyclerView.ViewHolder(itemView)
    /**
     * `position` is the adapter position for channel rows, or 0 for area tabs. `areaString` is the
     * area name for tabs and empty for rows.
     */
    interface OnItemClickListener {
        fun OnItemClick(v: View, position: Int, areaString: String);
    }

    interface OnScrollListener {
        fun OnScroll(x: Int);
    }

    fun refreshAreaString(aAreaString: String) {
        areaString = aAreaString;
        // Only the header is redrawn, which is enough because the selection is drawn only in the
        // tab strip.
        notifyItemChanged(0)
    }
}
