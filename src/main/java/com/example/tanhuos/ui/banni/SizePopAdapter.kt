/*
 * Shows one row per size object. Each object needs "size", "first" and "select" fields. The flags
 * are independent, so several sizes can be selected at once. Only the tapped row is redrawn, using
 * its new flag.
 */
package com.example.tanhuos.ui.banni

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.example.tanhuos.R
import com.example.tanhuos.ui.view.clickWithTrigger
import com.google.gson.JsonArray

/**
 * The sizes of the size pop. A tap flips the entry's own "select" flag in the array it was given,
 * which is where BanniTaskActivity reads the choice back on commit.
 */
class SizePopAdapter(private val context: Context, private val list: JsonArray) :
    RecyclerView.Adapter<SizePopAdapter.ViewHolder>() {
    inner class ViewHolder(mView: View) : RecyclerView.ViewHolder(mView) {
        var sizeView: TextView = mView.findViewById(R.id.banni_size_item_text)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.banni_size_item, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return list.size()
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val size = list.get(position).asJsonObject
        // A preferred size gets a suffix, e.g. "42" shows as "42(优选)".
        if (size.get("first").asBoolean) {
            holder.sizeView.text = size.get("size").asString + "(优选)"
        } else {
            holder.sizeView.text = size.get("size").asString
        }
        if (size.get("select").asBoolean) {
            holder.sizeView.setBackgroundResource(R.drawable.shape_red_17dp)
            holder.sizeView.setTextColor(context.resources.getColor(R.color.RealWhiteColor))
        } else {
            holder.sizeView.setBackgroundResource(R.drawable.shape_grey_border_17dp)
            holder.sizeView.setTextColor(context.resources.getColor(R.color.BlackColor))
        }
        holder.sizeView.clickWithTrigger {
            // This changes the JsonObject inside the array the adapter was given, not a copy, so
            // the owner of the array sees the new flag.
            size.addProperty("select", !size.get("select").asBoolean)
            // position is the one captured at bind time, so only this row redraws.
            notifyItemChanged(position)
        }
    }
}
