package com.example.tanhuos.ui.radar

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.example.tanhuos.R
import com.example.tanhuos.api.model.ChannelClassListItem
import com.example.tanhuos.api.model.RadarChannelListData

/**
 * The drawer's booked radars. Group 0 holds a single entry standing for every booked radar; the
 * groups after it are the server's, one per category. getAllChannel gives the radar ids an entry
 * stands for, which is what the radar tab loads.
 */
class RadarChannelAdapter(private val context: Context) : BaseExpandableListAdapter() {
    private var data = RadarChannelListData()

    /**
     * Child id of the selected entry (see getChildId); the "all" entry until a radar is chosen.
     */
    private var selectedId = ALL_ID

    fun setData(data: RadarChannelListData) {
        this.data = data
        // A radar that is no longer booked gives the selection back to the "all" entry.
        if (data.none { group -> group.list.any { it.radar_id.hashCode().toLong() == selectedId } }) {
            selectedId = ALL_ID
        }
        notifyDataSetChanged()
    }

    fun isAll(): Boolean = selectedId == ALL_ID

    fun getAllChannel(groupPosition: Int, childPosition: Int): List<String> {
        if (groupPosition == 0) {
            return data.flatMap { group -> group.list.map { it.radar_id } }
        }
        return listOf(getChild(groupPosition, childPosition).radar_id)
    }

    fun setSelected(groupPosition: Int, childPosition: Int, id: Long) {
        selectedId = id
        notifyDataSetChanged()
    }

    override fun getGroupCount(): Int = data.size + 1

    override fun getChildrenCount(groupPosition: Int): Int =
        if (groupPosition == 0) 1 else data[groupPosition - 1].list.size

    override fun getGroup(groupPosition: Int): String =
        if (groupPosition == 0) "全部" else data[groupPosition - 1].name ?: ""

    override fun getChild(groupPosition: Int, childPosition: Int): ChannelClassListItem.Radar =
        if (groupPosition == 0) ChannelClassListItem.Radar(radar_name = "全部频道") else data[groupPosition - 1].list[childPosition]

    override fun getGroupId(groupPosition: Int): Long = groupPosition.toLong()

    override fun getChildId(groupPosition: Int, childPosition: Int): Long =
        if (groupPosition == 0) ALL_ID else data[groupPosition - 1].list[childPosition].radar_id.hashCode().toLong()

    override fun hasStableIds(): Boolean = true

    override fun isChildSelectable(groupPosition: Int, childPosition: Int): Boolean = true

    override fun getGroupView(groupPosition: Int, isExpanded: Boolean, convertView: View?, parent: ViewGroup?): View {
        val view = convertView ?: LayoutInflater.from(context).inflate(R.layout.radar_channel_group_layout, parent, false)
        view.findViewById<TextView>(R.id.radar_channel_group_name).text = getGroup(groupPosition)
        return view
    }

    override fun getChildView(groupPosition: Int, childPosition: Int, isLastChild: Boolean, convertView: View?, parent: ViewGroup?): View {
        val view = convertView ?: LayoutInflater.from(context).inflate(R.layout.radar_channel_child_layout, parent, false)
        val radar = getChild(groupPosition, childPosition)
        val imageView = view.findViewById<ImageView>(R.id.radar_channel_child_img)
        if (radar.radar_img_url == null) {
            imageView.visibility = View.GONE
        } else {
            imageView.visibility = View.VISIBLE
            Glide.with(context).load(radar.radar_img_url).into(imageView)
        }
        val nameView = view.findViewById<TextView>(R.id.radar_channel_child_name)
        nameView.text = radar.radar_name
        if (getChildId(groupPosition, childPosition) == selectedId) {
            nameView.setTextColor(context.resources.getColor(R.color.RedColor))
        } else {
            nameView.setTextColor(context.resources.getColor(R.color.BlackColor))
        }
        return view
    }

    companion object {
        // Radar ids give their String hash (an Int), so this never meets one of them.
        private const val ALL_ID = Long.MIN_VALUE
    }
}
