/*
 * Renders channel classes as a text list, colors the selected row red and the rest black, and
 * forwards taps to the one listener the activity supplies. Selection is kept as a row index that
 * starts at 0, so the first row is highlighted before any tap.
 */
package com.example.tanhuos.ui.channel

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.example.tanhuos.R
import com.example.tanhuos.api.model.ChannelClassItem
import com.example.tanhuos.ui.view.clickWithTrigger

class ChannelLeftViewAdapter(private val context: Context, private val mValues: MutableList<ChannelClassItem>) :
    RecyclerView.Adapter<ChannelLeftViewAdapter.ViewHolder>() {
    private var selectArea: Int = 0
    /**
     * Defaults to a no-op, so data set before a listener is attached triggers no load.
     */
    private var mOnClickListener: (ChannelClassItem) -> Unit = {}

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.channel_area_item, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.textView.text =  mValues[position].name
        if(selectArea == position) {
            holder.textView.setTextColor(context.resources.getColor(R.color.RedColor))
        } else {
            holder.textView.setTextColor(context.resources.getColor(R.color.BlackColor))
        }
        holder.mView.clickWithTrigger {
            // The position is captured at bind time, and the full refresh below recolors both the
            // old and the new selected rows.
            selectArea = position
            mOnClickListener(mValues[position])
            notifyDataSetChanged()
        }
    }

    override fun getItemCount(): Int = mValues.size

    inner class ViewHolder(val mView: View) : RecyclerView.ViewHolder(mView) {
        val textView: TextView = mView.findViewById(R.id.channel_item_area)
    }

    fun setData(data: ArrayList<ChannelClassItem>) {
        // Appends rather than replaces. It fires the listener with the first stored item, not the
        // first new one, and leaves selectArea unchanged.
        mValues.addAll(data)
        if (mValues.isNotEmpty()) {
            mOnClickListener(mValues[0])
        }
        notifyDataSetChanged()
    }

    fun setOnItemClickListener(e: (ChannelClassItem) -> Unit) {
        mOnClickListener = e
    }
}
