/*
 * Runs the home screen: a vertically scrolling list driven by HomeAdpter, plus a city tab bar
 * pinned above it that mirrors a city row inside the list. On creation, and again on
 * pull-to-refresh, it fetches the banner, quick tools, upcoming calendar goods, tide publish plan
 * and followed areas through HttpHelps, and each success callback pushes its data into the
 * adapter. The area flow is a fixed chain: getFocusCity builds areaList and areaAllList, then
 * location() moves the device's city to the front and picks areaId, and that id drives
 * getCityChannelList and loadTopView. areaList and cityChannelList are lateinit and assigned only
 * in their success callbacks, so code that reads them must run after those requests succeed. A
 * HOME_UPDATE_CITY event clears the selection and reruns the area chain.
 */
package com.example.tanhuos.ui.home

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.amap.api.location.AMapLocation
import com.example.tanhuos.R
import com.example.tanhuos.api.HttpHelps
import com.example.tanhuos.base.BaseFragment
import com.example.tanhuos.ui.banni.BanniClassifyActivity
import com.example.tanhuos.ui.calendar.CalendarActivity
import com.example.tanhuos.ui.sms.SmsActivity
import com.example.tanhuos.ui.taobao.TaoBaoInputActivity
import com.example.tanhuos.ui.view.clickWithTrigger
import com.example.tanhuos.utils.EventCode
import com.example.tanhuos.utils.EventMessage
import com.example.tanhuos.utils.ToolUtil
import com.google.gson.Gson
import com.elderix.kotlin_1.HomeAdpter
import com.scwang.smart.refresh.header.ClassicsHeader
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import java.util.Calendar
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class HomeFragment : BaseFragment() {
    private lateinit var linearLayoutManager: LinearLayoutManager
    private lateinit var homeViewModel: HomeViewModel
    private lateinit var adapter: HomeAdpter
    private lateinit var root: View
    private lateinit var home_recyclerview: RecyclerView
    /**
     * Channels for the selected area, each a copy of the server map with a "roll" flag of "0" or
     * "1" that taps toggle; adapter positions run one ahead of indexes in this list.
     */
    private lateinit var cityChannelList: MutableList<MutableMap<String, Any?>>
    /**
     * Followed areas with no repeated area_id, possibly reordered so the device's city comes
     * first; the first entry supplies the default areaId.
     */
    private lateinit var areaList: MutableList<Map<String, Any?>>
    /**
     * Every area returned by /user/area with no repeated area_id; location() uses it to add the
     * device's city when that city is not followed.
     */
    private lateinit var areaAllList: MutableList<Map<String, Any?>>
    private lateinit var topLinearLayout: LinearLayout
    /**
     * Empty means no area is chosen yet; otherwise it holds the part of area_id before the first
     * ".", e.g. "37.0" becomes "37".
     */
    private var areaId: String = ""
    private lateinit var home_recyclerview_refresn_header: SmartRefreshLayout
    private var scrollHeight: Int = 0
    /**
     * Collects up to six upcoming goods across chained month requests; the refresh listener clears
     * it so a new chain starts from zero.
     */
    private var hotArray: MutableList<Map<String, Any?>> = java.util.ArrayList()


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        homeViewModel =
            ViewModelProviders.of(this).get(HomeViewModel::class.java)
        root = inflater.inflate(R.layout.fragment_home, container, false)
        val home_title = root.findViewById<TextView>(R.id.home_title)
        val home_center_title = root.findViewById<TextView>(R.id.home_center_title)
        val home_top_city_view = root.findViewById<LinearLayout>(R.id.home_top_city_view)
        val home_top_city_scrollview =
            root.findViewById<CityScrollView>(R.id.home_top_city_scrollview)
        val home_top_add_city = root.findViewById<TextView>(R.id.home_top_add_city)
        topLinearLayout = root.findViewById(R.id.home_top_city_linerlayout)

        // The adapter starts with six empty lists, and the refresh calls in the fetch methods fill
        // them in later.
        adapter = HomeAdpter(
            ArrayList(),
            ArrayList(),
            ArrayList(),
            ArrayList(),
            ArrayList(),
            ArrayList(),
            activity!!
        )
        linearLayoutManager = LinearLayoutManager(context)
        linearLayoutManager.orientation = RecyclerView.VERTICAL
        home_recyclerview = root.findViewById(R.id.home_recyclerview)
        home_recyclerview.layoutManager = linearLayoutManager
        home_recyclerview.adapter = adapter
        home_recyclerview.isFocusableInTouchMode = false
        home_recyclerview.isFocusable = false
        home_recyclerview.setHasFixedSize(true)
        home_recyclerview.addOnScrollListener(object: RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                val firstVisibleItemPosition = linearLayoutManager.findFirstVisibleItemPosition()
                val firstVisibleChildView = linearLayoutManager.findViewByPosition(firstVisibleItemPosition)
                val itemHeight = firstVisibleChildView!!.height
                // Estimates how far the list has scrolled by treating every item above as the same
                // height as the first visible one: at position 2 with height 300 and top -50,
                // scrollHeight is 2*300+50 = 650.
                scrollHeight = firstVisibleItemPosition * itemHeight - firstVisibleChildView!!.getTop()
                // After 30 px of scrolling, the left-aligned title is swapped for the centred one,
                // and scrolling back swaps them again.
                if (scrollHeight>30){
                    home_title.visibility = View.INVISIBLE
                    home_center_title.visibility = View.VISIBLE
                }else{
                    home_title.visibility = View.VISIBLE
                    home_center_title.visibility = View.INVISIBLE
                }
                // Show the pinned city bar once the header item has scrolled past
                val child = home_recyclerview.getChildAt(0)
                // The threshold is the height of the first attached child minus 44dp converted to
                // pixels, so the bar appears just before that child's bottom edge reaches the top.
                if (scrollHeight > child.height - ToolUtil.dip2px(context!!,44.0)){
                    home_top_city_view.visibility = View.VISIBLE
                }else{
                    home_top_city_view.visibility = View.GONE
                }
            }
        })
        adapter.setOnItemClick(object : HomeAdpter.OnItemClickListener {
            override fun OnItemClick(
                view: View,
                position: Int,
                area_id: String,
                area_add: String,
                goods_code: String,
                goods_more:String,
                brandInfo: Map<String,Any>,
                allBrand:String,
                skipType: Int
            ) {
                // The first non-empty field decides the action, in this order: area_id, skipType,
                // area_add, goods_code, goods_more, brandInfo, allBrand, and otherwise a roll
                // toggle. For example, a tap with an empty area_id and skipType 11 opens
                // TaoBaoInputActivity with type "1".
                if (area_id.length > 0) {
                    areaId = area_id
                    getCityChannelList()
                    loadTopView()
                } else if (skipType > 0) {
                    // Only 8, 11, 12 and 13 lead anywhere; any other positive skipType does
                    // nothing, because this branch still stops the later checks.
                    if (skipType == 8){
                        val intent = Intent(activity, SmsActivity::class.java)
                        startActivityForResult(intent, 1)
                    }else if (skipType == 11){
                        val intent = Intent(activity, TaoBaoInputActivity::class.java)
                        intent.putExtra("type","1")
                        startActivityForResult(intent, 1)
                    }else if (skipType == 12){
                        val intent = Intent(activity, TaoBaoInputActivity::class.java)
                        intent.putExtra("type","2")
                        startActivityForResult(intent, 1)
                    }else if (skipType == 13){
                        startActivity(Intent(activity, BanniClassifyActivity::class.java))
                    }

                } else if (area_add.length > 0) {
                    val intent = Intent(activity, CityActivity::class.java)
                    startActivityForResult(intent, 1)
                } else if (goods_code.length > 0) {
                    val intent = Intent(activity, GoodsDetailActivity::class.java)
                    intent.putExtra("goods_code", goods_code)
                    startActivityForResult(intent, 1)
                }else if (goods_more.length>0){
                    startActivity(Intent(activity, CalendarActivity::class.java))
                }else if (brandInfo.keys.size > 0 ){
                    val intent = Intent(activity, BrandWeekActivity::class.java)
                    // brandInfo travels to the next screen as a JSON string, since the map is not
                    // put into the Intent directly.
                    intent.putExtra("brandInfo", Gson().toJson(brandInfo))
                    startActivityForResult(intent, 1)
                }else if (allBrand.length > 0){
                    val intent = Intent(activity, AllBrandActivity::class.java)
                    startActivityForResult(intent, 1)
                }
                else {
                    // Flips the clicked channel's roll flag between "0" and "1" at index position
                    // - 1, then asks the adapter to redraw only that position.
                    if (cityChannelList[position - 1]["roll"] == "1") {
                        cityChannelList[position - 1]["roll"] = "0"
                    } else {
                        cityChannelList[position - 1]["roll"] = "1"
                    }
                    adapter.refreshRoll(position)
                }
            }
        })

        // Keeps the two city rows in step: when the row inside the list scrolls, the pinned bar
        // moves to the same x, and the pinned bar sends its own scrollX back to the adapter.
        adapter.setCityScroll(object : HomeAdpter.OnScrollListener {
            override fun OnScroll(x: Int) {
                home_top_city_scrollview.scrollTo(x, 0)
            }
        })

        home_top_city_scrollview.setOnScrollListener(object: CityScrollView.OnScrollListener {
            override fun onScroll(x: Int) {
                // Reads scrollX from the view itself rather than the reported x, so the adapter
                // gets the bar's actual position.
                adapter.refreshCityScrollView(home_top_city_scrollview.scrollX)
            }
        })

        home_top_add_city.clickWithTrigger {
            val intent = Intent(activity, CityActivity::class.java)
            startActivityForResult(intent, 1)
        }
        getBanner()
        getTools()
        // Year and month are read once when the view is created, and the refresh listener reuses
        // these captured values rather than reading the clock again.
        val calendar = Calendar.getInstance()
        val year = calendar.get(Calendar.YEAR).toString()
        val month = (calendar.get(Calendar.MONTH) + 1).toString()
        getHotGoodsList(year,month)
        getTidePublishPlan()
        getFocusCity()
        home_recyclerview_refresn_header = root.findViewById(R.id.home_recyclerview_refresn_header)
        home_recyclerview_refresn_header.setRefreshHeader(ClassicsHeader(context))
        // Only hotArray is cleared by hand, because getHotGoodsList appends to it; the other
        // fetches replace their data in their callbacks.
        home_recyclerview_refresn_header.setOnRefreshListener {
            getBanner()
            getTools()
            hotArray.clear()
            getHotGoodsList(year,month)
            getTidePublishPlan()
            getFocusCity()
        }
        return root
    }


    @SuppressLint("UseRequireInsteadOfGet")
    fun location() {
        // If no location comes back, the reordering is skipped, but the first followed area is
        // still selected and shown.
        ToolUtil.getAddress(activity!!, fun(location: AMapLocation?) {
            if (location != null) {
                var isAreaFocus = false
                // A followed area whose name occurs in the device's city name is moved to the
                // front. The loop breaks right after the list is changed, so iteration never
                // continues over the altered list.
                for (item in areaList) {
                    if (location.city.contains(item["name"].toString())) {
                        areaList.remove(item)
                        areaList.add(0, item)
                        isAreaFocus = true
                        break
                    }
                }
                // If no followed area matches, the matching entry from the full list is put at the
                // front without being marked as followed.
                if (!isAreaFocus) {
                    for (item in areaAllList) {
                        if (location.city.contains(item["name"].toString())) {
                            areaList.add(0, item)
                            break
                        }
                    }
                }
            }
            if (areaList.size > 0) {
                // This overwrites any earlier selection with the first area's id; "37.0" would
                // become "37".
                areaId = areaList.first()["area_id"].toString().split(".").first()
                getCityChannelList()
                loadTopView()
            }
            // Runs even when areaList is empty, so the adapter always gets the current list.
            adapter.refreshArea(areaList)
        })
    }


    fun getBanner() {
        // Only this request stops the pull-to-refresh animation, whether it succeeds or fails, so
        // the indicator ends when the banner call returns, however the other requests go.
        HttpHelps.get().get("/user/customize", data = hashMapOf(Pair("key", "home_banner")))
            .success {
                adapter.refreshBannerList(it as ArrayList<Map<String, Any?>>)
                home_recyclerview_refresn_header.finishRefresh()
            }.error {
                home_recyclerview_refresn_header.finishRefresh()
            }
    }

    fun getTools() {
        HttpHelps.get().get("/user/quick_skip")
            .success {
                // The tool entries sit under the "data" key of the response map.
                adapter.refreshTools((it as Map<*, *>)["data"] as List<Map<String, Any>>)
            }
            .error {

            }
    }

    /**
     * Gathers up to six goods starting from the given month. Each response element is a
     * single-entry map from a date key to that day's goods, and each good is copied with that key
     * stored as "public_time".
     */
    fun getHotGoodsList(year:String ,month:String) {
        HttpHelps.get().get("/calendar/list", hashMapOf(Pair("year",year),Pair("month",month)))
            .success {
                val currentYear = Calendar.getInstance().get(Calendar.YEAR).toString()
                val currentMonth = (Calendar.getInstance().get(Calendar.MONTH) + 1).toString()
                val day = Calendar.getInstance().get(Calendar.DATE)
                val data = it as List<Map<String,Any?>>
                // In the current month only days from today on count
                if (year == currentYear && month == currentMonth){
                    for (index in 0..data.size-1){
                        var item = data.get(index)
                        val key = item.keys.first()
                        // Characters 8 and 9 are the day of a yyyy-MM-dd key; days earlier than
                        // today's day of month are skipped.
                        val d = key.substring(8,10)
                        if (d.toInt() >= day){
                            val now_list = item.values.first() as List<Map<String,Any?>>
                            for (good in now_list){
                                val tempDict = mutableMapOf<String,Any?>()
                                tempDict.putAll(good)
                                tempDict["public_time"] = item.keys.first()
                                hotArray.add(tempDict)
                                // This break leaves only the day's goods loop, so the check below
                                // is what stops the outer loop over days.
                                if (hotArray.size >= 6){
                                    break
                                }
                            }
                        }
                        if (hotArray.size >= 6){
                            break
                        }
                        if (index == data.size - 1){
                            break
                        }
                    }
                }else{
                    // For any month other than the current one, every day counts from the first.
                    for (index in 0..data.size-1){
                        var item = data.get(index)
                        val now_list = item.values.first() as List<Map<String,Any?>>
                        for (good in now_list){
                            val tempDict = mutableMapOf<String,Any?>()
                            tempDict.putAll(good)
                            tempDict["public_time"] = item.keys.first()
                            hotArray.add(tempDict)
                            if (hotArray.size >= 6){
                                break
                            }
                        }
                        if (hotArray.size >= 6){
                            break
                        }
                        if (index == data.size - 1){
                            break
                        }
                    }
                }

                // Not enough items yet: continue with the following month
                if (hotArray.size < 6 && data.size != 0){
                    if (month.toInt() == 12){
                        getHotGoodsList((year.toInt() + 1).toString(),"1")
                    }else{
                        getHotGoodsList(year,(month.toInt() + 1).toString())
                    }
                }else{
                    adapter.refreshGoodsHot(hotArray)
                }
            }
            .error {

            }
    }

    fun getCityChannelList() {
        HttpHelps.get().get("/calendar/cityChannels", hashMapOf(Pair("area_id", areaId)))
            .success {
                // A new list replaces the old one on each success, so flags from the previous area
                // do not carry over.
                cityChannelList = java.util.ArrayList()

                for (item in it as List<Map<String, Any?>>) {
                    val tempDict = mutableMapOf<String, Any?>()
                    // The "0" default is set before putAll, so a "roll" key in the server data
                    // would override it.
                    tempDict["roll"] = "0"
                    tempDict.putAll(item)
                    cityChannelList.add(tempDict)
                }
                adapter.refreshAdpter(cityChannelList)
            }
            .error {

            }
    }

    fun getTidePublishPlan() {
        HttpHelps.get().get("/calendar/tide_publish_plan")
            .success {
                // The plan list sits under the "tide_publish_plan" key of the response map.
                adapter.refreshTideList((it as Map<*, *>)["tide_publish_plan"] as MutableList<MutableMap<String, Any>>)
            }
            .error {

            }
    }

    fun getFocusCity() {
        HttpHelps.get().get("/user/area")
            .success {
                // Both lists are rebuilt each time. The response is a list of groups, each a
                // single-entry map whose value is a list of areas, and repeats are found by a
                // linear scan on area_id.
                areaList = java.util.ArrayList()
                areaAllList = java.util.ArrayList()

                for (item in it as MutableList<Map<String, Any?>>) {
                    for (itme_area in item.values.first() as List<Map<String, Any?>>) {
                        // Only a Boolean true counts as followed; a string or number "focus" value
                        // fails this equality check.
                        if (itme_area["focus"] == true) {
                            var isExist = false
                            for (item_focus in areaList) {
                                if (item_focus["area_id"] == itme_area["area_id"]) {
                                    isExist = true
                                }
                            }
                            if (!isExist) {
                                areaList.add(itme_area)
                            }
                        }
                        var isExist = false
                        for (item_focus in areaAllList) {
                            if (item_focus["area_id"] == itme_area["area_id"]) {
                                isExist = true
                            }
                        }
                        if (!isExist) {
                            areaAllList.add(itme_area)
                        }
                    }
                }

                // Called only after both lists are complete, because location() reads and reorders
                // them.
                location()
            }
            .error {

            }
    }


    fun loadTopView() {
        // Each call rebuilds the whole bar, so after a tap the highlight follows the current
        // areaId.
        topLinearLayout.removeAllViews()

        if (areaList.size > 0) {
            val layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            val text_layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, ToolUtil.dip2px(
                    activity!!, 42.0
                )
            )
            val line_layoutParams = LinearLayout.LayoutParams(
                ToolUtil.dip2px(
                    activity!!,
                    28.0
                ), LinearLayout.LayoutParams.WRAP_CONTENT
            )

            for (item in areaList) {
                val linearLayout = LinearLayout(context)
                linearLayout.orientation = LinearLayout.VERTICAL
                linearLayout.layoutParams = layoutParams
                var textView = TextView(context)
                textView.layoutParams = text_layoutParams
                textView.text = item["name"].toString()
                textView.textSize = 14f
                linearLayout.addView(textView)
                val line = TextView(context)
                line.layoutParams = line_layoutParams
                line.setBackgroundResource(R.drawable.shape_red_line_2dp)
                line.visibility = View.INVISIBLE
                linearLayout.addView(line)

                // Sets a default selection from the first area if none is chosen yet, before it is
                // compared below.
                if (areaId.length == 0) {
                    areaId = areaList.first()["area_id"].toString().split(".").first()
                }

                // The chosen area gets the visible red underline and bold black text; the others
                // keep a hidden underline so every tab keeps the same height.
                if (item["area_id"].toString().split(".").first() == areaId) {
                    line.visibility = View.VISIBLE
                    textView.setTextColor(resources.getColor(R.color.BlackColor))
                    textView.setTextAppearance(context, R.style.BoldText)
                } else {
                    line.visibility = View.INVISIBLE
                    textView.setTextColor(resources.getColor(R.color.GraryTooHeavyColor))
                    textView.setTextAppearance(context, R.style.NormalText)
                }
                // The first area, matched by name, is left-aligned with no left padding; the
                // others are centred with 16dp padding on both sides.
                if (item["name"] == areaList.first()["name"]) {
                    linearLayout.gravity = Gravity.LEFT
                    textView.setPadding(
                        0,
                        ToolUtil.dip2px(activity!!, 12.0),
                        ToolUtil.dip2px(
                            activity!!, 16.0
                        ), 0
                    )
                } else {
                    linearLayout.gravity = Gravity.CENTER_HORIZONTAL
                    textView.setPadding(
                        ToolUtil.dip2px(activity!!, 16.0), ToolUtil.dip2px(
                            activity!!, 12.0
                        ), ToolUtil.dip2px(
                            activity!!, 16.0
                        ), 0
                    )
                }


                // Tapping a tab selects its area, passes the name to the adapter, redraws the bar
                // to move the highlight, and loads that area's channels.
                textView.clickWithTrigger {
                    areaId = item["area_id"].toString().split(".").first()
                    adapter.refreshAreaString(item["name"].toString())
                    loadTopView()
                    getCityChannelList()
                }
                topLinearLayout.addView(linearLayout, layoutParams)
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    override fun onMessage(event: EventMessage) {
        super.onMessage(event)
        // Clearing areaId and then reloading the areas lets location() pick the first area again
        // from the updated list.
        if (event.code == EventCode.HOME_UPDATE_CITY) {
            areaId = ""
            getFocusCity()
        }
    }

    override fun isRegisteredEventBus(): Boolean {
        return true
    }

}
