/*
 * Shows the user's shielded goods as rows with name, code and an image loaded by Glide, and lets
 * the user remove any row. A row's delete button sends a delete request for that item's
 * product_id. It then sets an OK result on the hosting ShieldListActivity, removes the item from
 * the list and tells the RecyclerView. The adapter changes the list it was given, so the caller's
 * list shrinks too. The context must be a ShieldListActivity, because it is cast to one when a row
 * is deleted.
 */
package com.example.tanhuos.ui.settings

import android.content.Context
import android.content.Intent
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
import com.example.tanhuos.api.model.ShieldItemData
import com.example.tanhuos.ui.view.clickWithTrigger

import java.util.ArrayList

class ShieldListAdapter(private val context: Context, private val list: ArrayList<ShieldItemData>): RecyclerView.Adapter<ShieldListAdapter.ViewHolder>() {
    /**
     * Looks up the row's four views once when the row is inflated, so each rebind only sets their
     * contents.
     */
    inner class ViewHolder(val mView: View): RecyclerView.ViewHolder(mView) {
        var nameView: TextView = mView.findViewById(R.id.shield_item_name)
        var iconView: ImageView = mView.findViewById(R.id.shield_item_image)
        var codeView: TextView = mView.findViewById(R.id.shield_item_code)
        var deleteView: Button = mView.findViewById(R.id.shield_item_delete)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.shield_list_item, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return list.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.nameView.text = list[position].goods_name
        holder.codeView.text = list[position].goods_code
        Glide.with(context).load(list[position].img_url).into(holder.iconView)
        holder.deleteView.clickWithTrigger {
            HttpHelps.get().delete("/radar/shield", hashMapOf("product_id" to list[position].product_id))
                    .setLifecycle(context as ShieldListActivity)
            // The "result" extra tells the screen that opened ShieldListActivity that something
            // was deleted, so it can reload.
            val intent = Intent()
            intent.putExtra("result", true)
            (context as ShieldListActivity).setResult(ShieldListActivity.staic.RESULT_OK, intent)
            list.removeAt(position)
            notifyItemRemoved(position)
            // Rebinds the rows after the removed one, whose positions have shifted down; removing
            // index 1 of 4 leaves size 3, giving the range (1, 2).
            notifyItemRangeChanged(position, list.size - position)
        }
    }
}
