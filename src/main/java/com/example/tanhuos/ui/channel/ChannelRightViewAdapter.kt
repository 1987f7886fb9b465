/*
 * Binds each radar's picture, name and subscribe button, and styles the button from is_book. A tap
 * posts the opposite of the current is_book to /radar/radar_book. Only when that post succeeds
 * does the adapter flip the flag, rebind the row and call the listener given to
 * setOnChangeListener. setData swaps in a whole category and redraws everything.
 */
package com.example.tanhuos.ui.channel

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.example.tanhuos.R
import com.example.tanhuos.api.HttpHelps
import com.example.tanhuos.api.model.ChannelClassListItem
import com.example.tanhuos.ui.view.clickWithTrigger

/**
 * The radars of one category, each with a subscribe toggle. A toggle that the server accepts
 * updates the radar in place (so a cached category stays right) and calls the change listener.
 */
class ChannelRightViewAdapter(private val context: Context) :
    RecyclerView.Adapter<ChannelRightViewAdapter.ViewHolder>() {
    /**
     * Holds the category's own list object, so a flip of is_book changes the item the caller
     * passed in.
     */
    private var mValues: List<ChannelClassListItem.Radar> = ArrayList()
    /**
     * Does nothing until setOnChangeListener replaces it.
     */
    private var mOnChangeListener: () -> Unit = {}

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.channel_radar_item, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val radar = mValues[position]
        Glide.with(context).load(radar.radar_img_url).into(holder.imageView)
        holder.nameView.text = radar.radar_name
        if (radar.is_book) {
            holder.bookView.text = "已订阅"
            holder.bookView.setTextColor(context.resources.getColor(R.color.GraryTooHeavyColor))
            holder.bookView.setBackgroundResource(R.drawable.shape_grey_border_17dp)
        } else {
            holder.bookView.text = "订阅"
            holder.bookView.setTextColor(context.resources.getColor(R.color.RealWhiteColor))
            holder.bookView.setBackgroundResource(R.drawable.shape_red_17dp)
        }
        // The click handler is replaced on every bind, so a recycled button acts on the radar it
        // shows now.
        holder.bookView.clickWithTrigger {
            // Read at tap time rather than at bind time; a booked radar sends "0".
            val book = !radar.is_book
            // A failed post changes nothing, so the button keeps its old look.
            HttpHelps.get().post("/radar/radar_book", hashMapOf(
                "radar_id" to radar.radar_id,
                "book" to if (book) "1" else "0"
            )).success {
                radar.is_book = book
                notifyItemChanged(position)
                mOnChangeListener()
            }.error { }
        }
    }

    override fun getItemCount(): Int = mValues.size

    inner class ViewHolder(mView: View) : RecyclerView.ViewHolder(mView) {
        val imageView: ImageView = mView.findViewById(R.id.channel_radar_img)
        val nameView: TextView = mView.findViewById(R.id.channel_radar_name)
        val bookView: Button = mView.findViewById(R.id.channel_radar_book)
    }

    fun setData(data: ChannelClassListItem) {
        mValues = data.list
        notifyDataSetChanged()
    }

    fun setOnChangeListener(e: () -> Unit) {
        mOnChangeListener = e
    }
}
