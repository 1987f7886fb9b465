/*
 * On construction, fetches the series of one classify and appends the reply's data array to list,
 * then redraws. Each bind reads one series object. Its click starts BanniSeriesActivity with the
 * series id, name and image as extras. The list is empty, so the page shows nothing, until the
 * reply arrives; a failed request leaves it empty.
 */
package com.example.tanhuos.ui.banni

import android.app.Activity
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.example.tanhuos.R
import com.example.tanhuos.api.HttpHelps
import com.example.tanhuos.ui.view.clickWithTrigger
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject

/**
 * One classify page: the series of classify_id, one card per series; a tap opens the series.
 */
class BanniClassifyListViewAdapter(private val activity: Activity, classify_id: String) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    class Holder(itemView: View) : RecyclerView.ViewHolder(itemView)

    /**
     * Only ever appended to, once, by the reply handler below.
     */
    private val list = JsonArray()

    init {
        /**
         * The request is made once per adapter instance; nothing reloads it.
         */
        HttpHelps.get().get_json("/bunny/series_list", hashMapOf("classify_id" to classify_id))
            .success {
                // The reply looks like {"data":[...]}. Every entry needs string series_img,
                // series_name and series_id, since bind and click read them with asString.
                list.addAll(Gson().fromJson(it, JsonObject::class.java).getAsJsonArray("data"))
                notifyDataSetChanged()
            }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(activity).inflate(R.layout.banni_classify_series_item, parent, false)
        return Holder(view)
    }

    override fun getItemCount(): Int {
        return list.size()
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val series = list.get(position).asJsonObject
        Glide.with(activity).load(series.get("series_img").asString)
            .into(holder.itemView.findViewById<ImageView>(R.id.banni_classify_series_img))
        holder.itemView.findViewById<TextView>(R.id.banni_classify_series_name).text = series.get("series_name").asString
        // Set again on every bind, so the listener always captures the series now shown in this
        // row.
        holder.itemView.clickWithTrigger {
            val intent = Intent(activity, BanniSeriesActivity::class.java)
            intent.putExtra("series_id", series.get("series_id").asString)
            intent.putExtra("series_name", series.get("series_name").asString)
            intent.putExtra("series_img", series.get("series_img").asString)
            activity.startActivity(intent)
        }
    }
}
