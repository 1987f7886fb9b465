/*
 * Handles the response of a voucher request made from an adapter item click. If the first entry of
 * the returned JSON array has a positive valid_num, it opens BanniTaskActivity with the clicked
 * item's details. Otherwise it shows a popup about insufficient vouchers. The click helper outer
 * supplies the adapter, with its context and item list, and the clicked position.
 */
package com.example.tanhuos.ui.banni

import android.app.Activity
import android.content.Intent
import com.example.tanhuos.R
import com.example.tanhuos.utils.ToolUtil
import com.google.gson.Gson
import com.google.gson.JsonArray

internal class BanniSeriesAdpterRequestCallback(private val outer: BanniSeriesAdpterBindClick) :
    Function1<String, Unit> {
    override fun invoke(json: String) {
        val ticket = Gson().fromJson(json, JsonArray::class.java).get(0)
        val valid_num = ticket.asJsonObject.get("valid_num").asDouble
        // A valid_num of zero or less goes to the popup branch.
        if (valid_num > 0) {
            val intent = Intent(outer.getAdapter().context, BanniTaskActivity::class.java)
            // The adapter position is one ahead of the list index, so position 3 reads list
            // element 2; that same element supplies all four extras.
            intent.putExtra(
                "bunny_id",
                outer.getAdapter().list.get(outer.position - 1).asJsonObject.get("bunny_id").asString
            )
            intent.putExtra(
                "goods_name",
                outer.getAdapter().list.get(outer.position - 1).asJsonObject.get("goods_name").asString
            )
            intent.putExtra(
                "goods_code",
                outer.getAdapter().list.get(outer.position - 1).asJsonObject.get("goods_code").asString
            )
            // Only the first URL in img_urls is passed on.
            intent.putExtra(
                "img_url",
                outer.getAdapter().list.get(outer.position - 1).asJsonObject.get("img_urls").asJsonArray.get(0).asString
            )
            outer.getAdapter().context.startActivity(intent)
        } else {
            // The popup's button runs BanniSeriesAdpterNoCardAction.
            ToolUtil.showPopView(
                outer.getAdapter().context as Activity,
                    R.mipmap.bot_icon_nocard_nor,
                    "当前抢购券不足","去获取",
                BanniSeriesAdpterNoCardAction
            )
        }
    }
}
