/*
 * Shows the help center's entries in a RecyclerView, each row opening or folding its answer on
 * tap. onBindViewHolder reads the entry's "roll" value to set the answer's visibility and the
 * arrow. A tap flips that value in the shared list and rebinds only that row, so a row's open
 * state survives recycling and scrolling. refreshAdpter replaces the list's contents in place and
 * redraws every row.
 */
package com.example.tanhuos.ui.user

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.example.tanhuos.R
import com.example.tanhuos.ui.view.clickWithTrigger

/**
 * One row per /user/qa entry: the question, and its answer while the entry's "roll" is "1".
 */
class HelpCenterAdpter(private val list: MutableList<Map<String, Any>>, private val context: Context) :
    RecyclerView.Adapter<HelpCenterAdpter.ViewHolder>() {

    /**
     * Holds the three views of one help_center_item row, looked up once when the row is made
     * rather than on every bind.
     */
    inner class ViewHolder(val mView: View) : RecyclerView.ViewHolder(mView) {
        val questionView: TextView = mView.findViewById(R.id.help_center_item_question)
        val answerView: TextView = mView.findViewById(R.id.help_center_item_answer)
        val arrowView: ImageView = mView.findViewById(R.id.help_center_item_arrow)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.help_center_item, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int = list.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.questionView.text = list[position]["question"].toString()
        holder.answerView.text = list[position]["answer"].toString()
        // The comparison is with the string "1", so a numeric 1 or a missing key both leave the
        // row folded.
        if (list[position]["roll"] == "1") {
            holder.answerView.visibility = View.VISIBLE
            holder.arrowView.setImageResource(R.mipmap.rader_icon_next_down_nor)
        } else {
            holder.answerView.visibility = View.GONE
            holder.arrowView.setImageResource(R.mipmap.rader_icon_next_nor)
        }
        holder.mView.clickWithTrigger {
            // HelpCenterActivity hands over mutable copies, so the flag is kept in the entry itself.
            @Suppress("UNCHECKED_CAST")
            val item = list[position] as MutableMap<String, Any>
            // "1" becomes "0", and any other value, including none, becomes "1", so the first tap
            // on a fresh entry opens it.
            item["roll"] = if (item["roll"] == "1") "0" else "1"
            notifyItemChanged(position)
        }
    }

    /**
     * The adapter keeps its own list object and only swaps the contents, so the entries the click
     * handlers cast and change are the ones on screen.
     */
    fun refreshAdpter(data: MutableList<Map<String, Any>>) {
        list.clear()
        list.addAll(data)
        notifyDataSetChanged()
    }
}
