/*
 * Binds a list of city channel maps into RecyclerView rows that show an image, a name, an optional
 * sale type, optional publish text and a booking bell. Each row reads its values by string key
 * from the shared list. Tapping the bell flips that map's is_book flag in place, posts the id to
 * /calendar/focus and redraws every row; the error callback flips a matching entry back. The bell
 * is visible only while public_time lies after the current time, and taps on the share button or
 * the row pass a skip code and links to SkipUtil.
 */
package com.example.tanhuos.ui.home

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.View.INVISIBLE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.example.tanhuos.R
import com.example.tanhuos.api.HttpHelps
import com.example.tanhuos.ui.view.PrettyImageView
import com.example.tanhuos.ui.view.clickWithTrigger
import com.example.tanhuos.utils.SkipUtil
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

/**
 * The list holds raw maps, and bell taps cast entries to MutableMap and change them in place, so
 * each entry must be a mutable map instance.
 */
class HomeCityChannelsAdpter(
    var list: List<Map<*, *>>, var context: Context
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    var onClick: OnItemClickListener? = null
    class Holder(itemView: View) : RecyclerView.ViewHolder(itemView)
    interface OnItemClickListener {
        fun OnItemClick(view: View, position: Int)
    }
    fun setOnItemClick(onItemClickListener: OnItemClickListener) {
        onClick = onItemClickListener
    }
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val itemView = LayoutInflater.from(context).inflate(R.layout.home_city_channels_layout, parent,false)
        return Holder(itemView)
    }
    override fun getItemCount(): Int {
        return list.size
    }
    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        // toString on a missing key gives the text "null" rather than failing.
        val imageUrl = list.get(position)["radar_img_url"].toString()
        Glide.with(context).load(imageUrl).into(viewHolder.itemView.findViewById<PrettyImageView>(R.id.home_city_channels_img)!!)
        viewHolder.itemView.findViewById<TextView>(R.id.home_city_channels_name).text = list[position]["radar_name"].toString()
        // An absent or empty sale_type hides the label and clears its text, so a recycled row
        // never keeps the previous item's value.
        if(list[position]["sale_type"] == null || (list[position]["sale_type"] as String).length == 0){
            viewHolder.itemView.findViewById<TextView>(R.id.home_city_channels_sale_type).visibility = GONE
            viewHolder.itemView.findViewById<TextView>(R.id.home_city_channels_sale_type).text = ""
        }else{
            viewHolder.itemView.findViewById<TextView>(R.id.home_city_channels_sale_type).visibility = VISIBLE
            viewHolder.itemView.findViewById<TextView>(R.id.home_city_channels_sale_type).text = list[position]["sale_type"].toString()
        }
        // The elvis turns a missing public_str into an empty string, so null and empty both hide
        // the time text.
        if((list[position]["public_str"] ?: "").toString().length > 0){
            val timeStr = list[position]["public_str"].toString()
        viewHolder.itemView.findViewById<TextView>(R.id.home_city_channels_public_time).text = timeStr
        viewHolder.itemView.findViewById<TextView>(R.id.home_city_channels_public_time).visibility = VISIBLE
        }else{
            viewHolder.itemView.findViewById<TextView>(R.id.home_city_channels_public_time).text = ""
            viewHolder.itemView.findViewById<TextView>(R.id.home_city_channels_public_time).visibility = GONE
        }
        // Only a Boolean true counts as booked; null, false or a string value all select the
        // unselected icon.
        if(list[position]["is_book"] == true){
            viewHolder.itemView.findViewById<ImageButton>(R.id.home_city_channels_bell).setImageResource(R.mipmap.calendar_icon_bell_sel)
        }else{
            viewHolder.itemView.findViewById<ImageButton>(R.id.home_city_channels_bell).setImageResource(R.mipmap.calendar_icon_bell_nor)
        }
        // The flag is flipped locally first, so the icon changes on the redraw without waiting for
        // the server reply.
        viewHolder.itemView.findViewById<ImageButton>(R.id.home_city_channels_bell).clickWithTrigger {
            if(list[position]["is_book"] == true){
                (list[position] as MutableMap<String, Any>).put("is_book",false)
            }else{
                (list[position] as MutableMap<String, Any>).put("is_book",true)
            }
            bookChannelWithChannelID(list[position]["radar_product_id"].toString())
            notifyDataSetChanged()
        }
        // The bell is only shown while the publish time is still in the future
        var simpleDateFormat  = SimpleDateFormat("yyyy/MM/dd HH:mm")
        var timeStr = list[position]["public_time"].toString()
        if(timeStr.length > 16){
            // Keeps the first 16 characters (date plus hours and minutes) and swaps T and dashes
            // so the value fits the yyyy/MM/dd HH:mm pattern; strings of 16 characters or fewer
            // are parsed unchanged.
            timeStr = timeStr.substring(0,16).replace("T"," ").replace("-","/")
        }
        val publicDate: Date = simpleDateFormat.parse(timeStr)
        val publicTimeMillis: Long = publicDate.time
        val longTimeNow: Long = Calendar.getInstance().timeInMillis
        // A zero difference counts as past; INVISIBLE keeps the bell's space, so the row layout
        // stays the same either way.
        if(publicTimeMillis - longTimeNow > 0){
            viewHolder.itemView.findViewById<ImageButton>(R.id.home_city_channels_bell).visibility = VISIBLE
        }else{
            viewHolder.itemView.findViewById<ImageButton>(R.id.home_city_channels_bell).visibility = INVISIBLE
        }
        viewHolder.itemView.findViewById<ImageButton>(R.id.home_city_channels_share).clickWithTrigger {
            // Share passes skip code "2" with the channel id as the only link.
            val channelID = list[position]["radar_product_id"] as String
            SkipUtil.skip("2", listOf(channelID), context)
        }
        viewHolder.itemView.tag = position
        viewHolder.itemView.clickWithTrigger {
            // Row taps route through SkipUtil with the item's own skip_class and link list.
            val skip_class = list[position]["skip_class"].toString()
            val link_urls = list[position]["link_urls"] as List<String>
            SkipUtil.skip(skip_class,link_urls,context)
        }
    }
    fun bookChannelWithChannelID(channel_map_id:String){
        HttpHelps.get()
            .post("/calendar/focus", hashMapOf<String,String>(
                "channel_map_id" to channel_map_id
            ))
            .success { }
            .error {
                // On error, the first entry whose channel_map_id string equals the posted id has
                // is_book set to the opposite of its current value, and then all rows are redrawn.
                list.find { it["channel_map_id"].toString() == channel_map_id }?.let { (it as MutableMap<String, Any>).put("is_book", it["is_book"] != true) }
                notifyDataSetChanged()
            }
    }
}
