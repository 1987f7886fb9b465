/*
 * Binds a list of channel maps, one row each, showing an avatar, a name, a begin–end time range
 * and a faded or opaque look. A tap passes the view and row index to the OnItemClickListener set
 * through setOnItemClick.
 */
package com.example.tanhuos.ui.sms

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
 * The channels of one goods. Every row reports its tap; SmsChannelSelectActivity accepts only
 * channels whose status is 1, and the others are drawn faded.
 */
class SmsChannelSelectAdpter(private val list: List<Map<*, *>>, private val context: Context) :
    RecyclerView.Adapter<SmsChannelSelectAdpter.ViewHolder>() {

    interface OnItemClickListener {
        fun OnItemClick(view: View, position: Int)
    }

    /**
     * Stays null until setOnItemClick is called; taps before that are ignored.
     */
    var onClick: OnItemClickListener? = null

    fun setOnItemClick(onItemClickListener: OnItemClickListener) {
        onClick = onItemClickListener
    }

    /**
     * Looks up the three views once per holder so that binding does not search for them again.
     */
    inner class ViewHolder(val mView: View) : RecyclerView.ViewHolder(mView) {
        val imgView: ImageView = mView.findViewById(R.id.sms_channel_select_item_img)
        val nameView: TextView = mView.findViewById(R.id.sms_channel_select_item_name)
        val timeView: TextView = mView.findViewById(R.id.sms_channel_select_item_time)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.sms_channel_select_item, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int = list.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Every value is read through toString, so a missing key shows as "null".
        Glide.with(context).load(list[position]["avatar"].toString()).into(holder.imgView)
        holder.nameView.text = list[position]["name"].toString()
        // The time range reads, for example, "begin ~ end" with each side as sent.
        holder.timeView.text = list[position]["begin_time"].toString() + " ~ " + list[position]["end_time"].toString()
        // Gson reads the status number as a Double, so 1 arrives as "1.0".
        holder.mView.alpha = if (list[position]["status"].toString().split(".").first() == "1") 1.0F else 0.5F
        // The listener is replaced on each bind, so a recycled row reports its current position.
        holder.mView.clickWithTrigger {
            onClick?.OnItemClick(it, position)
        }
    }
}
