/*
 * Drives a home screen RecyclerView whose first row is a header rebuilt on every bind, and whose
 * other rows are goods entries, or a single empty-state row when there are none. The header is
 * built in code inside onBindViewHolder from the banner, tool, hot goods, tide and area lists.
 * List rows each bind one map plus a nested channel list. Nearly every tap goes to one
 * OnItemClickListener, and the kinds of tap differ only in which arguments are filled in. Callers
 * change data through the refresh methods, which refill the shared lists in place and then notify
 * either the header position or the whole adapter.
 */
package com.elderix.kotlin_1

import android.content.Context
import android.content.Intent
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bigkoo.convenientbanner.ConvenientBanner
import com.bigkoo.convenientbanner.holder.CBViewHolderCreator
import com.bumptech.glide.Glide
import com.example.tanhuos.R
import com.example.tanhuos.ui.channel.ChannelActivity
import com.example.tanhuos.ui.home.CityActivity
import com.example.tanhuos.ui.home.CityScrollView
import com.example.tanhuos.ui.home.CoreUserActivity
import com.example.tanhuos.ui.home.HomeBannerHolder
import com.example.tanhuos.ui.home.HomeCityChannelsAdpter
import com.example.tanhuos.ui.sms.SmsActivity
import com.example.tanhuos.ui.view.clickWithTrigger
import com.example.tanhuos.ui.view.GoodCodeView
import com.example.tanhuos.ui.view.PrettyImageView
import com.example.tanhuos.utils.ToolUtil
import com.google.gson.Gson

import java.util.Calendar

/**
 * Keeps the caller's mutable lists as they are passed in. The refresh methods clear and refill
 * these same list objects, so the caller and the adapter always see the same contents. Positions
 * are offset by one for the header: list entry k is shown at adapter position k + 1.
 */
class HomeAdpter(list: MutableList<Map<*, *>>, bannerList: MutableList<Map<*, *>>, toolList: MutableList<Map<*, *>>, goodsList: MutableList<Map<*, *>>, tideList: MutableList<Map<*, *>>, areaList: MutableList<Map<*, *>>, context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Goods rows. Its size decides the item count and whether the empty-state row is used.
     */
    var list: MutableList<Map<*, *>> = list
    var bannerList: MutableList<Map<*, *>> = bannerList
    var toolList: MutableList<Map<*, *>> = toolList
    var goodsList: MutableList<Map<*, *>> = goodsList
    var tideList: MutableList<Map<*, *>> = tideList
    var areaList: MutableList<Map<*, *>> = areaList
    var context: Context = context
    /**
     * Name of the area selected in the header's city strip. Empty means nothing is chosen yet,
     * which makes the next header bind pick the first area and report it.
     */
    var areaString: String = ""
    /**
     * Assigned when the header holder is created. refreshCityScrollView must not run before then,
     * or the lateinit access throws.
     */
    private lateinit var cityScrollView: CityScrollView
    /**
     * Overwritten on every list-row bind. Each row gets its own instance at that moment, and this
     * field only holds the most recent one.
     */
    private lateinit var adapter: HomeCityChannelsAdpter
    private lateinit var linearLayoutManager: LinearLayoutManager

    /**
     * One callback for every kind of tap. The receiver tells them apart by which argument is
     * filled: area_id for a city choice, area_add "1" for add-city, goods_code for a hot goods
     * card, goods_more "1" for the more link, brandInfo for a tide card, allBrand "1" for the
     * all-tide link, and toolType for a tool tile. position is the tapped list row's adapter
     * position and is 0 for every other tap.
     */
    interface OnItemClickListener {
        fun OnItemClick(view: View, position: Int, area_id: String, area_add: String, goods_code: String, goods_more: String, brandInfo: Map<String, Any>, allBrand: String, toolType: Int)
    }

    /**
     * Reports the horizontal scroll offset of the header's city strip, so a caller can keep it and
     * restore it with refreshCityScrollView after a rebind.
     */
    interface OnScrollListener {
        fun OnScroll(x: Int)
    }

    /**
     * Both listeners are dereferenced with !! inside the click and scroll handlers, so they must
     * be set before the user can tap or scroll.
     */
    var onClick: OnItemClickListener? = null
    var onScroll: OnScrollListener? = null

    fun setOnItemClick(onItemClickListener: OnItemClickListener) {
        onClick = onItemClickListener
    }

    fun setCityScroll(onScrollListener: OnScrollListener) {
        onScroll = onScrollListener
    }

    /**
     * viewType comes from getItemViewType: 0 is the header,
     * 1 is a list row and 2 is the empty-state row.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // The city scroll view is captured here, once for each header inflation, for later use by
        // refreshCityScrollView.
        if (viewType == 0) {
            val itemView = LayoutInflater.from(context)
                .inflate(R.layout.home_header_item_layout, parent, false)
            cityScrollView = itemView.findViewById(R.id.home_city_horizontalScrollView)
            itemView.findViewById<TextView>(R.id.home_all_tide).clickWithTrigger {
                onClick!!.OnItemClick(itemView.findViewById(R.id.home_all_tide), 0, "", "", "", "", mapOf(), "1", 0)
            }
            return Holder(itemView)
        }
        if (viewType == 1) {
            val itemView = LayoutInflater.from(context).inflate(R.layout.home_item_layout, parent, false)
            val holder = Holder(itemView)
            // The position is read from the view tag that onBindViewHolder sets, so a tap reports
            // the position from the latest bind, not the one at creation.
            itemView.clickWithTrigger {
                onClick!!.OnItemClick(itemView, itemView.tag as Int, "","","","",mapOf(),"",0)
            }

            return holder
        }
        // Any other type, in practice 2, gets the empty-state layout, which onBindViewHolder
        // configures.
        val itemView = LayoutInflater.from(context).inflate(R.layout.home_item_nodata_layout, parent, false)
        return Holder(itemView)
    }

    /**
     * One extra slot for the header, and with no goods a second slot for the empty-state row.
     * Example: 0 goods give 2, and 3 goods give 4.
     */
    override fun getItemCount(): Int {
        return if (list.size == 0) 2 else list.size + 1
    }

    /**
     * Example: with 3 goods, positions 1 to 3 are type 1. With none, position 1 is type 2.
     */
    override fun getItemViewType(position: Int): Int {
        return if (position == 0) 0 else if (list.size > 0) 1 else 2
    }

    /**
     * The three branches follow the view types: position 0 rebuilds the whole header, later
     * positions with goods bind list[position - 1], and the rest configure the empty-state row.
     */
    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        if (position == 0) {
            // The banner pages are reset from bannerList on each header bind. HomeBannerHolder
            // builds each page from the home_banner_layout view.
            viewHolder.itemView.findViewById<ConvenientBanner<*>>(R.id.home_banner)
                .setPages(object : CBViewHolderCreator {
                    override fun getLayoutId(): Int {
                        return R.layout.home_banner_layout
                    }

                    override fun createHolder(itemView: View): HomeBannerHolder {
                        return HomeBannerHolder(itemView)
                    }
                }, bannerList as List<Nothing>)
                .setPageIndicator(intArrayOf(R.mipmap.banner_icon_sel, R.mipmap.banner_icon_nor))
                .setOnItemClickListener {
                    // Each banner entry keeps its link as a JSON string under "value". Gson parses
                    // it into a HashMap that is then read by link_type and app_link.
                    val map: HashMap<*, *> = Gson().fromJson(bannerList[it]["value"].toString(), HashMap::class.java)
                    // Only app links open a screen here: "sms", "join" and "channel" start their
                    // activities, and other values start nothing.
                    if (map["link_type"] == "h5") {

                    } else {
                        if (map["app_link"] == "sms") {
                            val intent: Intent = Intent(
                                context,
                                SmsActivity::class.java
                            )
                            context.startActivity(intent)
                        } else if (map["app_link"] == "version") {

                        } else if (map["app_link"] == "join") {
                            val intent: Intent = Intent(context, CoreUserActivity::class.java)
                            context.startActivity(intent)
                        } else if (map["app_link"] == "channel") {
                            val intent: Intent = Intent(
                                context,
                                ChannelActivity::class.java
                            )
                            context.startActivity(intent)
                        }
                    }
                }
            // Dynamic children are removed before being added again. A header bind happens on
            // every refresh, and without this the tiles would stack up as duplicates.
            viewHolder.itemView.findViewById<LinearLayout>(R.id.home_tools).removeAllViews()
            //将每一项的数据都添加出来
            if (toolList.size > 0) {
                val secrondLp: RelativeLayout.LayoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
                // Each tool tile gets a quarter of the screen width minus 40 dp. Example: with a
                // 1080-pixel screen and 40 dp converting to 120 pixels, each tile is (1080 - 120)
                // / 4 = 240 pixels wide.
                val lp: LinearLayout.LayoutParams = LinearLayout.LayoutParams((ToolUtil.mScreenWidth(context!!).toInt() - ToolUtil.dip2px(context!!, 40.0)) / 4, LinearLayout.LayoutParams.WRAP_CONTENT)
                val labelLp: RelativeLayout.LayoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, ToolUtil.dip2px(context!!, 16.0))
                labelLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                val iconLp = LinearLayout.LayoutParams(ToolUtil.dip2px(context!!, 44.0), ToolUtil.dip2px(context!!, 44.0))
                // Centres the 44 dp icon inside the tile with a left margin of half the leftover
                // width. With a 240-pixel tile and a 132-pixel icon, that is (240 - 132) / 2 = 54.
                iconLp.setMargins((lp.width - iconLp.width) / 2, 0, 0, 0)
                val textLp = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ToolUtil.dip2px(context!!, 17.0))
                textLp.setMargins(ToolUtil.dip2px(context!!, 10.0), ToolUtil.dip2px(context!!, 7.0), ToolUtil.dip2px(context!!, 10.0), 0)
                // The layout params above are shared by all tiles, so changing one of them changes
                // every tile.
                for (maps in toolList) {
                    // 外层相对布局，用于放置角标
                    val layouts = RelativeLayout(context)
                    layouts.layoutParams = secrondLp
                    //创建每一项的布局
                    val linerLayout = LinearLayout(context)
                    linerLayout.orientation = LinearLayout.VERTICAL
                    linerLayout.layoutParams = lp
                    linerLayout.setPadding(0, ToolUtil.dip2px(context!!, 6.0), 0, 0)
                    //每一项添加点击事件
                    linerLayout.clickWithTrigger {
                        // skip_type is converted through its text, keeping the part before the
                        // first dot, so 3.0 and 3 both give toolType 3. Text without a leading
                        // integer throws NumberFormatException.
                        onClick!!.OnItemClick(linerLayout, 0, "","","","",mapOf(),"",maps["skip_type"].toString().split(".").first().toInt())
                    }
                    layouts.addView(linerLayout)
                    //添加图片iconimageView
                    val iconimageView = ImageView(context)
                    iconimageView.layoutParams = iconLp
                    // 设置图片跟配置的一样
                    Glide.with(context!!).load(maps["img_url"]).fitCenter().into(iconimageView)
                    linerLayout.addView(iconimageView)
                    //添加图片的文字
                    val textView = TextView(context)
                    textView.layoutParams = textLp
                    textView.setTextColor(context!!.getResources().getColor(R.color.GraryTooHeavyColor))
                    textView.setText(maps["name"].toString())
                    textView.textSize = 12f
                    textView.textAlignment = View.TEXT_ALIGNMENT_CENTER
                    linerLayout.addView(textView)
                    // 添加角标
                    if (maps["icon"].toString().length>0){
                        val labelTextView = TextView(context)
                        labelTextView.layoutParams = labelLp
                        labelTextView.setBackgroundResource(R.drawable.shape_white_border_black_8dp)
                        labelTextView.setTextColor(context!!.getResources().getColor(R.color.RealWhiteColor))
                        labelTextView.setText(maps["icon"].toString())
                        labelTextView.textSize = 10f
                        labelTextView.maxWidth = ToolUtil.dip2px(context!!, 42.0)
                        labelTextView.textAlignment = View.TEXT_ALIGNMENT_CENTER
                        labelTextView.setPadding(ToolUtil.dip2px(context!!, 6.0), 0, ToolUtil.dip2px(context!!, 6.0), 0)
                        layouts.addView(labelTextView)
                    }
                    viewHolder.itemView.findViewById<LinearLayout>(R.id.home_tools).addView(layouts,lp)
                } //end  for
            }

            // 热门货号
            viewHolder.itemView.findViewById<LinearLayout>(R.id.home_hot_liner_layout).removeAllViews()
            if (goodsList.size > 0) {
                // 每列两个货号，计算列数
                val count: Int = if (goodsList.size % 2 == 0) {
                    goodsList.size / 2
                } else {
                    goodsList.size / 2 + 1
                }
                for (i in 0..count - 1) {
                    var lp: LinearLayout.LayoutParams = LinearLayout.LayoutParams(ToolUtil.dip2px(context, 274.0), LinearLayout.LayoutParams.WRAP_CONTENT)
                    val imgLp: LinearLayout.LayoutParams = LinearLayout.LayoutParams(ToolUtil.dip2px(context, 73.0), ToolUtil.dip2px(context, 70.0))
                    imgLp.leftMargin = ToolUtil.dip2px(context, 7.0)
                    imgLp.topMargin = ToolUtil.dip2px(context, 7.0)
                    val textViewLp: LinearLayout.LayoutParams = LinearLayout.LayoutParams(ToolUtil.dip2px(context, 173.0), ToolUtil.dip2px(context, 84.0))
                    textViewLp.leftMargin = ToolUtil.dip2px(context, 9.0)
                    val titleLp: LinearLayout.LayoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                    titleLp.topMargin = ToolUtil.dip2px(context, 8.0)
                    val countLp: LinearLayout.LayoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                    countLp.topMargin = ToolUtil.dip2px(context, 10.0)
                    val countTextViewLp: LinearLayout.LayoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                    val setTimeTextViewLp: LinearLayout.LayoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                    setTimeTextViewLp.weight = 1f
                    val timeTextViewLp: LinearLayout.LayoutParams = LinearLayout.LayoutParams(ToolUtil.dip2px(context, 60.0), ToolUtil.dip2px(context, 16.0))
                    //  这里是有个垂直的布局
                    val linerLayout = LinearLayout(context)
                    linerLayout.orientation = LinearLayout.VERTICAL
                    // Only columns after the first get a 12 dp gap on the left.
                    if (i > 0) {
                        lp.leftMargin = ToolUtil.dip2px(context, 12.0)
                    }
                    linerLayout.layoutParams = lp
                    for (j in 0..1) {
                        // 判断是否超过最大
                        if (i * 2 + j <= goodsList.size - 1) {
                            val layoutLp: LinearLayout.LayoutParams = LinearLayout.LayoutParams(ToolUtil.dip2px(context, 274.0), ToolUtil.dip2px(context, 84.0))
                            //  这里是有个水平的布局
                            val layout = LinearLayout(context)
                            layout.orientation = LinearLayout.HORIZONTAL
                            layout.setBackgroundResource(R.drawable.shape_grey_border_5dp)
                            // The lower card of a column gets a 12 dp top gap.
                            if (j == 1) {
                                layoutLp.topMargin = ToolUtil.dip2px(context!!, 12.0)
                            }
                            layout.layoutParams = layoutLp
                            layout.clickWithTrigger {
                                // Sends the card's goods_code as the only filled argument.
                                // goodsList is read when the tap happens, not at bind time.
                                onClick!!.OnItemClick(layout, 0, "","", goodsList[i * 2 + j]["goods_code"].toString(),"",mapOf(),"",0)
                            }
                            linerLayout.addView(layout)
                            val imageView = ImageView(context)
                            imageView.layoutParams = imgLp
                            Glide.with(context!!).load(goodsList[i * 2 + j]["img_url"]).centerCrop().into(imageView)
                            layout.addView(imageView)
                            val textLinerLayout = LinearLayout(context)
                            textLinerLayout.orientation = LinearLayout.VERTICAL
                            textLinerLayout.layoutParams = textViewLp
                            layout.addView(textLinerLayout)
                            // 货号名字
                            val goodsTitle = TextView(context)
                            goodsTitle.layoutParams = titleLp
                            goodsTitle.setText(goodsList[i * 2 + j]["goods_name"].toString())
                            goodsTitle.textSize = 14f
                            goodsTitle.setTextColor(context!!.getResources().getColor(R.color.BlackColor))
                            goodsTitle.setTextAppearance(context, R.style.BoldText)
                            goodsTitle.maxLines = 2
                            textLinerLayout.addView(goodsTitle)
                            // 计数和时间的水平布局
                            val countLinerLayout = LinearLayout(context)
                            countLinerLayout.orientation = LinearLayout.HORIZONTAL
                            countLinerLayout.layoutParams = countLp
                            textLinerLayout.addView(countLinerLayout)
                            val countGoodsTextView = TextView(context)
                            countGoodsTextView.layoutParams = countTextViewLp
                            countGoodsTextView.setTextColor(context!!.getResources().getColor(R.color.GraryTooHeavyColor))
                            // num is cast to Double and truncated, so 12.0 shows as 12. Any other
                            // runtime type throws ClassCastException.
                            countGoodsTextView.setText((goodsList.get(i * 2 + j)["num"] as Double).toInt().toString() + "条发售渠道")
                            countGoodsTextView.textSize = 12f
                            countLinerLayout.addView(countGoodsTextView)
                            val spacerView = TextView(context)
                            // This empty view has weight 1, which pushes the date badge to the
                            // right end of the row.
                            spacerView.layoutParams = setTimeTextViewLp
                            countLinerLayout.addView(spacerView)
                            val timeTextView = TextView(context)
                            timeTextView.layoutParams = timeTextViewLp
                            timeTextView.textSize = 12f
                            timeTextView.textAlignment = View.TEXT_ALIGNMENT_CENTER
                            // 设置时间
                            if (goodsList[i * 2 + j]["public_time"].toString().length >= 10) {
                                val publicTimeString: String = goodsList[i * 2 + j]["public_time"].toString()
                                val publicTime: String = publicTimeString.substring(0, 10)
                                val publicYearString: String = publicTime.substring(0, 4)
                                val publicMonthString: String = publicTime.substring(5, 7)
                                val publicDayString: String = publicTime.substring(8, 10)
                                val calendar: Calendar = Calendar.getInstance()
                                val currentYear: Int = calendar.get(Calendar.YEAR)
                                // Calendar.MONTH counts from zero, so one is added before
                                // comparing with the month taken from the string.
                                val currentMonth: Int = calendar.get(Calendar.MONTH) + 1
                                val currentDay: Int = calendar.get(Calendar.DAY_OF_MONTH)
                                // 判断时间是否是今天的发售
                                if (publicYearString.toInt() == currentYear && publicMonthString.toInt() == currentMonth && publicDayString.toInt() == currentDay) {
                                    timeTextView.setBackgroundResource(R.drawable.shape_red_border_8dp)
                                    timeTextView.setTextColor(context!!.getResources().getColor(R.color.RedColor))
                                    timeTextView.text = "今日发售"
                                } else {
                                    timeTextView.setBackgroundResource(R.drawable.shape_grey_border_8dp)
                                    timeTextView.setTextColor(context!!.getResources().getColor(R.color.GraryTooHeavyColor))
                                    timeTextView.text = publicMonthString.toInt().toString() + "月" + publicDayString.toInt().toString() + "日"
                                }
                            }
                            countLinerLayout.addView(timeTextView)
                        }
                    }
                    viewHolder.itemView.findViewById<LinearLayout>(R.id.home_hot_liner_layout).addView(linerLayout,lp)
                } // end for
            }
            // 更多的点击事件
            viewHolder.itemView.findViewById<TextView>(R.id.home_morehot).clickWithTrigger {
                onClick!!.OnItemClick(viewHolder.itemView.findViewById(R.id.home_add_city), 0, "","","","1",mapOf(),"",0)
            }

            // Tide cards go in one row of fixed 130 dp cards, rebuilt from tideList on each header
            // bind.
            viewHolder.itemView.findViewById<LinearLayout>(R.id.home_tide_liner_layout).removeAllViews()
            if (tideList.size > 0) {
                val imgeLp: LinearLayout.LayoutParams = LinearLayout.LayoutParams(ToolUtil.dip2px(context, 130.0), ToolUtil.dip2px(context, 130.0))
                val textViewLp: LinearLayout.LayoutParams = LinearLayout.LayoutParams(ToolUtil.dip2px(context, 130.0), ToolUtil.dip2px(context, 34.0))
                val setTextViewLp: LinearLayout.LayoutParams = LinearLayout.LayoutParams(ToolUtil.dip2px(context, 130.0), ToolUtil.dip2px(context, 24.0))
                for (maps in tideList) {
                    val linearLp: LinearLayout.LayoutParams = LinearLayout.LayoutParams(ToolUtil.dip2px(context, 130.0), ToolUtil.dip2px(context, 190.0))
                    // The last card loses its right margin. The match is by img_url, so any card
                    // sharing the last card's img_url also gets zero.
                    if (maps["img_url"] == tideList.last()["img_url"]) {
                        linearLp.rightMargin = 0
                    } else {
                        linearLp.rightMargin = ToolUtil.dip2px(context, 12.0)
                    }
                    // 创建整体linearLayout布局
                    val linearLayout = LinearLayout(context)
                    linearLayout.orientation = LinearLayout.VERTICAL
                    linearLayout.setBackgroundResource(R.drawable.shape_white_8dp)
                    linearLayout.layoutParams = linearLp

                    val imageView = PrettyImageView(context)
                    imageView.leftTopRadius = ToolUtil.dip2px(context, 8.0)
                    imageView.rightTopRadius = ToolUtil.dip2px(context, 8.0)
                    imageView.layoutParams = imgeLp
                    Glide.with(context!!).load(maps["img_url"]).centerCrop().into(imageView)
                    linearLayout.addView(imageView)
                    val textView = TextView(context)
                    textView.layoutParams = textViewLp
                    textView.setTextColor(context!!.getResources().getColor(R.color.BlackColor))
                    textView.text = maps["brand"].toString()
                    textView.textSize = 14f
                    textView.setPadding(ToolUtil.dip2px(context!!, 12.0), ToolUtil.dip2px(context!!, 10.0), ToolUtil.dip2px(context!!, 12.0), 0)
                    linearLayout.addView(textView)

                    val setTextView = TextView(context)
                    setTextView.layoutParams = setTextViewLp
                    setTextView.setTextColor(context!!.getResources().getColor(R.color.GraryHeavyColor))
                    // The subtitle joins year, season and week with nothing between them.
                    setTextView.setText("" + maps["year"] + maps["season"] + maps["week"])
                    setTextView.textSize = 12f
                    setTextView.setPadding(ToolUtil.dip2px(context!!, 12.0), ToolUtil.dip2px(context!!, 2.0), ToolUtil.dip2px(context!!, 12.0), 0)
                    linearLayout.addView(setTextView)
                    linearLayout.clickWithTrigger {
                        // Tide cards pass their brand details as brandInfo, converted to strings,
                        // and leave every other argument empty.
                        onClick!!.OnItemClick(linearLayout, 0, "","","","",mapOf(
                            "img_url" to maps["brand_img_url"].toString(),
                            "name" to maps["brand"].toString(),
                            "brand_id" to maps["brand_id"].toString(),
                            "shell_id" to maps["shell_id"].toString()
                        ),"",0)
                    }
                    viewHolder.itemView.findViewById<LinearLayout>(R.id.home_tide_liner_layout).addView(linearLayout,linearLp)
                }
            }
            viewHolder.itemView.findViewById<TextView>(R.id.home_morehot).clickWithTrigger {
                onClick!!.OnItemClick(viewHolder.itemView.findViewById(R.id.home_add_city), 0, "","","","1",mapOf(),"",0)
            }

            // The city strip is rebuilt on each header bind. Which area is highlighted is worked
            // out from areaString, not kept in the views.
            viewHolder.itemView.findViewById<LinearLayout>(R.id.home_city_liner_layout).removeAllViews()

            if (areaList.size > 0) {
                val areaLp: LinearLayout.LayoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                val areaTVLp: LinearLayout.LayoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, ToolUtil.dip2px(context, 42.0))
                val areaVLp: LinearLayout.LayoutParams = LinearLayout.LayoutParams(ToolUtil.dip2px(context, 28.0), LinearLayout.LayoutParams.WRAP_CONTENT)
                for (maps in areaList) {
                    //  item布局
                    val linearLayout = LinearLayout(context)
                    linearLayout.orientation = LinearLayout.VERTICAL
                    linearLayout.layoutParams = areaLp
                    // 城市名
                    val areaTV = TextView(context)
                    areaTV.layoutParams = areaTVLp
                    areaTV.text = maps["name"].toString()
                    areaTV.textSize = 14f
                    linearLayout.addView(areaTV)
                    // 下面的横线
                    val areaV = TextView(context)
                    areaV.layoutParams = areaVLp
                    areaV.setBackgroundResource(R.drawable.shape_red_line_2dp)
                    areaV.visibility = View.INVISIBLE
                    linearLayout.addView(areaV)
                    //  注意第一次是第一条
                    if (areaString.length == 0) {
                        areaString = areaList.first()["name"].toString()
                        onClick!!.OnItemClick(areaTV, 0, (areaList.first().get("area_id") as Double).toInt().toString(),"","","",mapOf(),"",0)
                    }
                    // Names are compared as stored, so two areas that share a name are both
                    // highlighted.
                    if (maps["name"] == areaString) {
                        areaV.visibility = View.VISIBLE
                        areaTV.setTextColor(context!!.getResources().getColor(R.color.BlackColor))
                        areaTV.setTextAppearance(context, R.style.BoldText)
                    } else {
                        areaV.visibility = View.INVISIBLE
                        areaTV.setTextColor(context!!.getResources().getColor(R.color.GraryTooHeavyColor))
                        areaTV.setTextAppearance(context, R.style.NormalText)
                    }
                    // The first area sits against the left edge with no left padding. The others
                    // are centred with 16 dp on both sides.
                    if (maps["name"] == areaList.first().get("name")) {
                        linearLayout.gravity = Gravity.LEFT
                        areaTV.setPadding(0, ToolUtil.dip2px(context!!, 12.0), ToolUtil.dip2px(context!!, 16.0), 0)
                    } else {
                        linearLayout.gravity = Gravity.CENTER_HORIZONTAL
                        areaTV.setPadding(ToolUtil.dip2px(context!!, 16.0), ToolUtil.dip2px(context!!, 12.0), ToolUtil.dip2px(context!!, 16.0), 0)
                    }
                    // A tap stores the chosen name, rebinds everything so the underline moves, and
                    // then reports the area_id.
                    areaTV.clickWithTrigger {
                        areaString = areaTV.text.toString()
                        notifyDataSetChanged()
                        onClick!!.OnItemClick(areaTV, 0, (maps["area_id"] as Double).toInt().toString(), "","","",mapOf(),"",0)
                    }
                    viewHolder.itemView.findViewById<LinearLayout>(R.id.home_city_liner_layout).addView(linearLayout,areaLp)
                }
            }
            // When there are no areas, the add-city view stays in the layout as INVISIBLE rather
            // than GONE.
            if (areaList.size > 0) {
                viewHolder.itemView.findViewById<TextView>(R.id.home_add_city).visibility = View.VISIBLE
            } else {
                viewHolder.itemView.findViewById<TextView>(R.id.home_add_city).visibility = View.INVISIBLE
            }
            // Forwards the strip's scrollX to onScroll. The listener is replaced on each header
            // bind.
            viewHolder.itemView.findViewById<CityScrollView>(R.id.home_city_horizontalScrollView).setOnScrollListener(object:CityScrollView.OnScrollListener{
              override fun onScroll(scrollX:Int) {
                 onScroll!!.OnScroll(viewHolder.itemView.findViewById<CityScrollView>(R.id.home_city_horizontalScrollView).scrollX)
                }

            })
            //添加更多城市的点击事件
            viewHolder.itemView.findViewById<TextView>(R.id.home_add_city).clickWithTrigger {
                onClick!!.OnItemClick(viewHolder.itemView.findViewById(R.id.home_add_city), 0, "", "1", "", "",mapOf(),"",0)
            }
        } else if (position > 0 && list.size > 0) {
            // list[position - 1] is this row's goods entry, because position 0 is the header.
            viewHolder.itemView.findViewById<TextView>(R.id.home_city_good_name).text = list[position - 1].get("name").toString()
            // Loads only the first img_urls entry, so an empty list throws
            // IndexOutOfBoundsException.
            Glide.with(context!!).load((list.get(position - 1).get("img_urls") as List<String>)[0]).into(viewHolder.itemView.findViewById<PrettyImageView>(R.id.home_city_good_img)!!)
            // A missing or empty goods_code hides the code view and removes the price's left
            // margin. Otherwise the code is shown and the price sits 14 dp to its right.
            if (list[position - 1].get("goods_code") == null || list[position - 1].get("goods_code").toString().length == 0) {
                viewHolder.itemView.findViewById<GoodCodeView>(R.id.home_city_goodcode).visibility = View.GONE
                viewHolder.itemView.findViewById<GoodCodeView>(R.id.home_city_goodcode).text = ""
                val layoutParam: LinearLayout.LayoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                layoutParam.setMargins(0, 0, 0, 0)
                viewHolder.itemView.findViewById<TextView>(R.id.home_city_good_price).layoutParams = layoutParam
            } else {
                viewHolder.itemView.findViewById<GoodCodeView>(R.id.home_city_goodcode).visibility = View.VISIBLE
                viewHolder.itemView.findViewById<GoodCodeView>(R.id.home_city_goodcode).text = list[position - 1].get("goods_code").toString()
                val layoutParam: LinearLayout.LayoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                layoutParam.setMargins(ToolUtil.dip2px(context!!, 14.0), 0, 0, 0)
                viewHolder.itemView.findViewById<TextView>(R.id.home_city_good_price).layoutParams = layoutParam
            }
            // The price is left blank when it is missing, empty or "-1". Otherwise it is cast to
            // Double and truncated, so 299.0 shows as ¥299.
            if (list[position - 1].get("price") == null || list.get(position - 1).get("price").toString().length == 0 || list.get(position - 1).get("price").toString() == "-1") {
                viewHolder.itemView.findViewById<TextView>(R.id.home_city_good_price).text = ""
            } else {
                viewHolder.itemView.findViewById<TextView>(R.id.home_city_good_price).text = "¥" + (list.get(position - 1).get("price") as Double).toInt().toString()
            }
            // channel_infos must be present, because its size gives both the count of sale entries
            // and the height of the nested list below.
            viewHolder.itemView.findViewById<TextView>(R.id.home_city_good_num).text = (list.get(position - 1).get("channel_infos") as List<*>).size.toString() + "条发售信息"
            // A roll value of "1" marks the row as expanded. refreshRoll(index) rebinds one row
            // after a caller changes it.
            if (list.get(position - 1).get("roll") == "1") {
                viewHolder.itemView.findViewById<ImageView>(R.id.home_city_good_arrow).setImageResource(R.mipmap.rader_icon_next_down_nor)
            } else {
                viewHolder.itemView.findViewById<ImageView>(R.id.home_city_good_arrow).setImageResource(R.mipmap.rader_icon_next_nor)
            }

            // A new nested adapter and layout manager are built on every bind of this row, from
            // the row's own channel_infos list.
            adapter = HomeCityChannelsAdpter(list[position - 1].get("channel_infos") as MutableList<Map<*, *>>, context)
            linearLayoutManager = LinearLayoutManager(context)
            linearLayoutManager.orientation = LinearLayoutManager.VERTICAL
            viewHolder.itemView.findViewById<RecyclerView>(R.id.home_city_goods_channels).layoutManager = linearLayoutManager
            viewHolder.itemView.findViewById<RecyclerView>(R.id.home_city_goods_channels).adapter = adapter

            // The nested list shows only when the row is expanded and has at least one channel.
            if ((list.get(position - 1).get("channel_infos") as List<*>).size > 0 && list.get(position - 1).get("roll") == "1") {
                viewHolder.itemView.findViewById<RecyclerView>(R.id.home_city_goods_channels).visibility = View.VISIBLE
            } else {
                viewHolder.itemView.findViewById<RecyclerView>(R.id.home_city_goods_channels).visibility = View.GONE
            }
            val layoutParam: LinearLayout.LayoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            layoutParam.setMargins(ToolUtil.dip2px(context!!, 20.0), ToolUtil.dip2px(context!!, 20.0), ToolUtil.dip2px(context!!, 20.0), 0)
            //  计算高度
            layoutParam.height = ToolUtil.dip2px(context!!, 96.0) * (list.get(position - 1).get("channel_infos") as List<*>).size
            layoutParam.width = ToolUtil.mScreenWidth(context).toInt() - ToolUtil.dip2px(context, 40.0)
            viewHolder.itemView.findViewById<RecyclerView>(R.id.home_city_goods_channels).layoutParams = layoutParam
            // Stores the adapter position for the click handler set in onCreateViewHolder.
            viewHolder.itemView.tag = position
        } else {
            // With areas subscribed, the empty row says there is no sale information and hides the
            // subscribe button. With none, it asks the user to subscribe and shows the button.
            if (areaList.size > 0) {
                viewHolder.itemView.findViewById<TextView>(R.id.nodata_view_ding).visibility = View.GONE
                viewHolder.itemView.findViewById<ImageView>(R.id.nodata_view_img).setImageResource(R.mipmap.calendar_icon_empty_nor)
                viewHolder.itemView.findViewById<TextView>(R.id.nodata_view_desc).text = "暂无发售信息"
            } else {
                viewHolder.itemView.findViewById<TextView>(R.id.nodata_view_ding).visibility = View.VISIBLE
                viewHolder.itemView.findViewById<ImageView>(R.id.nodata_view_img).setImageResource(R.mipmap.me_icon_tips_nor)
                viewHolder.itemView.findViewById<TextView>(R.id.nodata_view_desc).text = "未订阅城市"
            }
            // The subscribe button opens CityActivity. Its click handler is set even while the
            // button is hidden.
            viewHolder.itemView.findViewById<TextView>(R.id.nodata_view_ding).clickWithTrigger {
                val intent: Intent = Intent(
                    context,
                    CityActivity::class.java
                )
                context.startActivity(intent)
            }
        } //end else
    }

    /**
     * A plain holder; every view lookup is done with findViewById on its itemView.
     */
    class Holder(itemView: View) : RecyclerView.ViewHolder(itemView)

    /**
     * The refresh methods copy into the existing lists. Those that change header data notify only
     * position 0, while goods and area changes rebind everything.
     */
    fun refreshBannerList(aBannerList: List<Map<*, *>>) {
        bannerList.clear()
        bannerList.addAll(aBannerList)
        notifyItemChanged(0)
    }

    /**
     * Replaces the goods rows, so the row count and the choice of empty-state row change with it.
     */
    fun refreshAdpter(channelList: List<Map<*, *>>) {
        list.clear()
        list.addAll(channelList)
        notifyDataSetChanged()
    }

    /**
     * Clearing areaString makes the next header bind select the first new area and report it
     * through OnItemClick.
     */
    fun refreshArea(aAreaList: List<Map<*, *>>) {
        areaString = ""
        areaList.clear()
        areaList.addAll(aAreaList)
        notifyDataSetChanged()
    }

    /**
     * index is an adapter position, so goods entry k is at k + 1.
     */
    fun refreshRoll(index: Int) {
        notifyItemChanged(index)
    }

    fun refreshGoodsHot(aGoodsList: List<Map<*, *>>) {
        goodsList.clear()
        goodsList.addAll(aGoodsList)
        notifyItemChanged(0)
    }

    fun refreshTideList(aTideList: List<Map<*, *>>) {
        tideList.clear()
        tideList.addAll(aTideList)
        notifyItemChanged(0)
    }

    /**
     * Scrolls the header's city strip to a saved offset. The header holder must already exist.
     */
    fun refreshCityScrollView(scrollX: Int) {
        cityScrollView.scrollTo(scrollX, 0)

    }

    /**
     * Selects an area by name without firing OnItemClick. A name not found in areaList leaves
     * nothing highlighted.
     */
    fun refreshAreaString(aAreaString: String) {
        areaString = aAreaString
        notifyItemChanged(0)
    }

    /**
     * The skip_type in each tool map is later read as a number when a tile is tapped.
     */
    fun refreshTools(tools: List<Map<String, Any>>) {
        toolList.clear()
        toolList.addAll(tools)
        notifyItemChanged(0)
    }
}
