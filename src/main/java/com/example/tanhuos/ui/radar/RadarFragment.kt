/*
 * Shows a paged list of radar history items fetched by Api.getRadarHistory for the current
 * radarIds. New ids arrive as a CHANGE_RADAR_CHANNEL event and restart at page 1. Pull-to-refresh
 * also reloads page 1, while load-more asks for the page after the last one that loaded. Every
 * response goes through getRadarHistory, which either replaces or extends the adapter's list and
 * then stops both refresh indicators.
 */
package com.example.tanhuos.ui.radar

import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.example.tanhuos.MainActivity
import com.example.tanhuos.R
import com.example.tanhuos.api.Api
import com.example.tanhuos.api.model.RadarListItem
import com.example.tanhuos.base.BaseFragment
import com.example.tanhuos.ui.view.GoodCodeView
import com.example.tanhuos.ui.view.clickWithTrigger
import com.example.tanhuos.utils.EventCode
import com.example.tanhuos.utils.EventMessage
import com.example.tanhuos.utils.SkipUtil
import com.scwang.smart.refresh.footer.ClassicsFooter
import com.scwang.smart.refresh.header.ClassicsHeader
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * The radar tab: the history of the radars chosen in MainActivity's drawer
 * (CHANGE_RADAR_CHANNEL carries their ids), newest first, page by page.
 */
class RadarFragment : BaseFragment() {
    private lateinit var root: View
    private lateinit var refreshLayout: SmartRefreshLayout
    private lateinit var emptyView: TextView
    private lateinit var adapter: RadarListAdpter
    /**
     * Stays null until the first CHANGE_RADAR_CHANNEL event; a request made before then sends an
     * empty id list.
     */
    private var radarIds: List<String>? = null
    /**
     * The last page that loaded. It is set only on success, so a failed load-more asks for the
     * same next page again.
     */
    private var page = 1

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        root = inflater.inflate(R.layout.fragment_radar, container, false)
        emptyView = root.findViewById(R.id.radar_empty)
        adapter = RadarListAdpter(requireContext())
        root.findViewById<RecyclerView>(R.id.radar_recyclerview).let {
            it.layoutManager = LinearLayoutManager(context)
            it.adapter = adapter
        }
        refreshLayout = root.findViewById(R.id.radar_refresh)
        refreshLayout.setRefreshHeader(ClassicsHeader(context))
        refreshLayout.setRefreshFooter(ClassicsFooter(context))
        refreshLayout.setOnRefreshListener {
            getRadarHistory(1)
        }
        // For example, after pages 1 and 2 have loaded, page is 2 and this asks for page 3.
        refreshLayout.setOnLoadMoreListener {
            getRadarHistory(page + 1)
        }
        root.findViewById<View>(R.id.radar_channel_button).clickWithTrigger {
            (activity as MainActivity).mDrawer?.openDrawer(Gravity.END)
        }

        // radarIds is a field and outlives the view, so a recreated view reloads directly instead
        // of asking the drawer again.
        if (radarIds == null) {
            // The drawer posted its default before this tab existed: ask it again.
            (activity as MainActivity).getRadarChannels()
        } else {
            getRadarHistory(1)
        }
        return root
    }

    /**
     * Loads pageNum for the current ids; page 1 replaces the rows and any other page appends to
     * them.
     */
    private fun getRadarHistory(pageNum: Int) {
        Api.getRadarHistory(radarIds ?: listOf(), pageNum.toString())
            .success {
                page = pageNum
                if (pageNum == 1) {
                    adapter.list.clear()
                }
                adapter.list.addAll(it)
                adapter.notifyDataSetChanged()
                // The empty text shows only when the whole list is empty, so an empty page 3 after
                // pages 1 and 2 keeps the rows visible.
                emptyView.visibility = if (adapter.list.size == 0) View.VISIBLE else View.GONE
            }
            .finally_ {
                // Both indicators are stopped because this one method serves both refresh and
                // load-more.
                refreshLayout.finishRefresh()
                refreshLayout.finishLoadMore()
            }
            .setLifecycle(this)
    }

    /**
     * Delivered on the main thread, which the adapter and views require.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    override fun onMessage(event: EventMessage) {
        super.onMessage(event)
        if (event.code == EventCode.CHANGE_RADAR_CHANNEL) {
            // Unchecked cast: the event's data is taken to be the list of radar ids.
            radarIds = event.data as List<String>
            getRadarHistory(1)
        }
    }

    override fun isRegisteredEventBus(): Boolean {
        return true
    }

    /**
     * Owns the rows in list; the fragment fills that list and then notifies the adapter.
     */
    class RadarListAdpter(private val context: Context) : RecyclerView.Adapter<RadarListAdpter.Holder>() {
        val list = ArrayList<RadarListItem>()

        class Holder(itemView: View) : RecyclerView.ViewHolder(itemView)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
            return Holder(LayoutInflater.from(context).inflate(R.layout.radar_list_item_layout, parent, false))
        }

        override fun getItemCount() = list.size

        override fun onBindViewHolder(holder: Holder, position: Int) {
            val item = list[position]
            val itemView = holder.itemView
            Glide.with(context).load(item.img_url).centerCrop().into(itemView.findViewById<ImageView>(R.id.radar_item_img))
            // Falls back to title when goods_name is null.
            itemView.findViewById<TextView>(R.id.radar_item_name).text = item.goods_name ?: item.title
            val codeView = itemView.findViewById<GoodCodeView>(R.id.radar_item_code)
            if (item.goods_code.isNullOrEmpty()) {
                codeView.visibility = View.GONE
            } else {
                codeView.visibility = View.VISIBLE
                codeView.text = item.goods_code
            }
            itemView.findViewById<TextView>(R.id.radar_item_channel).text = item.radar_name + "  " + item.search_time
            // remark holds one line per entry (RadarHistoryResolver); remark_more is set when
            // there are more than two, and only then can the row be opened out.
            val remarkView = itemView.findViewById<TextView>(R.id.radar_item_remark)
            remarkView.text = item.remark
            // A null showMore counts as collapsed, which shows at most two lines.
            remarkView.maxLines = if (item.showMore == true) Int.MAX_VALUE else 2
            val moreView = itemView.findViewById<TextView>(R.id.radar_item_more)
            if (item.remark_more == null) {
                moreView.visibility = View.GONE
            } else {
                moreView.visibility = View.VISIBLE
                // The expand label includes the count from remark_more.
                moreView.text = if (item.showMore == true) "收起" else "展开全部" + item.remark_more + "条"
                moreView.clickWithTrigger {
                    // Flips the row between collapsed and expanded (null becomes true) and rebinds
                    // only this row.
                    item.showMore = item.showMore != true
                    notifyItemChanged(position)
                }
            }
            // A tap on the row hands the item's skip_class and link_urls to SkipUtil.skip.
            itemView.clickWithTrigger {
                SkipUtil.skip(item.skip_class, item.link_urls, context)
            }
        }
    }
}
