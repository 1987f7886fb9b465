/*
 * Loads one goods by goods_code, plus product_id when the intent carries it, and hands info,
 * area_list and list to GoodsDetailAdpter. The activity keeps a pinned strip of area tabs, built
 * by loadTopView. The scroll listener shows it while areas exist and the header row is gone or has
 * scrolled nearly off. Choosing an area from either strip records it in the adapter, rebuilds the
 * pinned tabs and scrolls to that area's title row. The two horizontal strips follow each other:
 * the adapter reports its strip's offset so the pinned one scrolls to it, and the pinned one
 * reports back through refreshAreaScrollView.
 */
package com.example.tanhuos.ui.home

import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.tanhuos.R
import com.example.tanhuos.api.HttpHelps
import com.example.tanhuos.base.BaseActivity
import com.example.tanhuos.ui.view.clickWithTrigger
import com.example.tanhuos.utils.SkipUtil
import com.example.tanhuos.utils.ToolUtil

/**
 * One goods: the header with its area tabs, then each area's title and channel rows. A pinned
 * copy of the area tabs shows once the header's own tabs leave the top; both strips scroll
 * together and share the selection.
 */
class GoodsDetailActivity : BaseActivity() {
    private lateinit var adapter: GoodsDetailAdpter
    private lateinit var linearLayoutManager: LinearLayoutManager
    private lateinit var recyclerview: RecyclerView
    private lateinit var topAreaView: LinearLayout
    private lateinit var topAreaScrollView: CityScrollView
    private lateinit var topAreaLayout: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_goods_detail)

        findViewById<ImageButton>(R.id.goods_detail_back).clickWithTrigger {
            finish()
        }
        topAreaView = findViewById(R.id.goods_detail_top_area_view)
        topAreaScrollView = findViewById(R.id.goods_detail_top_area_scrollview)
        topAreaLayout = findViewById(R.id.goods_detail_top_area_layout)

        // Starts with empty data, so the list can be attached before the request returns.
        adapter = GoodsDetailAdpter(HashMap<String, Any?>(), ArrayList(), ArrayList(), this)
        linearLayoutManager = LinearLayoutManager(this)
        linearLayoutManager.orientation = RecyclerView.VERTICAL
        recyclerview = findViewById(R.id.goods_detail_recyclerview)
        recyclerview.layoutManager = linearLayoutManager
        recyclerview.adapter = adapter
        recyclerview.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // The header's area tabs sit at its bottom, 44dp high.
                val header = linearLayoutManager.findViewByPosition(0)
                // header is null once the first row has left the screen; otherwise the pinned tabs
                // show when its bottom edge is higher than the tab height, which is when its own
                // tabs are partly hidden.
                if (adapter.areaList.size > 0 && (header == null || header.bottom < ToolUtil.dip2px(this@GoodsDetailActivity, 44.0))) {
                    topAreaView.visibility = View.VISIBLE
                } else {
                    topAreaView.visibility = View.GONE
                }
            }
        })

        adapter.setOnItemClick(object : GoodsDetailAdpter.OnItemClickListener {
            override fun OnItemClick(v: View, position: Int, areaString: String) {
                // An empty areaString marks a channel row tap.
                if (areaString.length > 0) {
                    // An area tab of the header: the adapter has taken the selection already.
                    loadTopView()
                    scrollToArea(areaString)
                } else {
                    // A channel row jumps with its own skip_class and link_urls, as on home; position
                    // counts the header, so the entry is position - 1.
                    val row = adapter.list[position - 1]
                    SkipUtil.skip(row["skip_class"].toString(), row["link_urls"] as List<String>, this@GoodsDetailActivity)
                }
            }
        })
        adapter.setCityScroll(object : GoodsDetailAdpter.OnScrollListener {
            override fun OnScroll(x: Int) {
                // A scroll of the header's strip moves the pinned strip to the same x.
                topAreaScrollView.scrollTo(x, 0)
            }
        })
        topAreaScrollView.setOnScrollListener(object : CityScrollView.OnScrollListener {
            override fun onScroll(x: Int) {
                // View.scrollTo calls onScrollChanged only when the offset really changes, so a
                // scrollTo to the offset a strip already has reports nothing more.
                adapter.refreshAreaScrollView(topAreaScrollView.scrollX)
            }
        })

        getGoodsDetail()
    }

    private fun getGoodsDetail() {
        val params = hashMapOf<String, Any?>("goods_code" to intent.getStringExtra("goods_code"))
        // product_id is sent only when the intent carries it.
        intent.getStringExtra("product_id")?.let {
            params["product_id"] = it
        }
        HttpHelps.get().get("/calendar/goods_detail", params)
            .success {
                val data = it as Map<*, *>
                // areaList has to be set before loadTopView runs below, because it reads
                // adapter.areaList.
                adapter.refreshInfo(data["info"] as Map<String, *>)
                adapter.refreshAreaList(data["area_list"] as List<Map<String, Any?>>)
                adapter.refreshList(data["list"] as List<Map<*, *>>)
                loadTopView()
            }
            .error {
                // A failed load shows the error message and leaves the screen empty.
                ToolUtil.makeToast(this, it.message).show()
            }
            .setLifecycle(this)
    }

    private fun scrollToArea(area: String) {
        // A title row is a map whose only key is "area", and the first match wins. For rows
        // [{area:A}, channel, {area:B}], B is index 2 and is scrolled to as position 3.
        val index = adapter.list.indexOfFirst { it.keys.size == 1 && it["area"] == area }
        if (index >= 0) {
            // Row index + 1 for the header; the offset keeps the title below the pinned tabs.
            linearLayoutManager.scrollToPositionWithOffset(index + 1, ToolUtil.dip2px(this, 44.0))
        }
    }

    private fun loadTopView() {
        // Rebuilt from scratch on each call, so the pinned tabs always follow adapter.areaString.
        topAreaLayout.removeAllViews()
        val areaList = adapter.areaList
        if (areaList.size == 0) {
            return
        }
        val params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        val textPara = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, ToolUtil.dip2px(this, 42.0))
        val linePara = LinearLayout.LayoutParams(ToolUtil.dip2px(this, 28.0), LinearLayout.LayoutParams.WRAP_CONTENT)
        // With nothing chosen yet, the first area is highlighted.
        val areaString = if (adapter.areaString.length > 0) adapter.areaString else areaList.first()["area"].toString()
        for (area in areaList) {
            val layout = LinearLayout(this)
            layout.orientation = LinearLayout.VERTICAL
            layout.layoutParams = params
            val areaTV = TextView(this)
            areaTV.layoutParams = textPara
            areaTV.text = area["area"].toString()
            areaTV.textSize = 14f
            layout.addView(areaTV)
            val line = TextView(this)
            line.layoutParams = linePara
            line.setBackgroundResource(R.drawable.shape_red_line_2dp)
            layout.addView(line)
            if (area["area"] == areaString) {
                line.visibility = View.VISIBLE
                areaTV.setTextColor(resources.getColor(R.color.BlackColor))
                areaTV.setTextAppearance(this, R.style.BoldText)
            } else {
                line.visibility = View.INVISIBLE
                areaTV.setTextColor(resources.getColor(R.color.GraryTooHeavyColor))
                areaTV.setTextAppearance(this, R.style.NormalText)
            }
            // The first tab sits to the left with no left padding; the others are centred and
            // padded on both sides.
            if (area == areaList.first()) {
                layout.gravity = Gravity.LEFT
                areaTV.setPadding(0, ToolUtil.dip2px(this, 12.0), ToolUtil.dip2px(this, 16.0), 0)
            } else {
                layout.gravity = Gravity.CENTER_HORIZONTAL
                areaTV.setPadding(ToolUtil.dip2px(this, 16.0), ToolUtil.dip2px(this, 12.0), ToolUtil.dip2px(this, 16.0), 0)
            }
            // The adapter takes the selection first, because the loadTopView that follows reads it
            // to pick the highlight.
            areaTV.clickWithTrigger {
                adapter.refreshAreaString(area["area"].toString())
                loadTopView()
                scrollToArea(area["area"].toString())
            }
            topAreaLayout.addView(layout, params)
        }
    }
}
