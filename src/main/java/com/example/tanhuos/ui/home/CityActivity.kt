/*
 * Shows the user's areas as tappable chips grouped under headers and saves which ones are
 * selected. onCreate fetches the groups from /user/area and flattens them into cityList, which is
 * then drawn by loadView into the FlowLayout. Each tap flips an area's focus flag, sets isEdit and
 * redraws everything. When the screen pauses after any edit, onPause joins the focused area ids
 * and sends them back with a PUT.
 */
package com.example.tanhuos.ui.home

import android.os.Bundle
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.example.tanhuos.R
import com.example.tanhuos.api.HttpHelps
import com.example.tanhuos.base.BaseActivity
import com.example.tanhuos.ui.view.clickWithTrigger
import com.example.tanhuos.utils.EventBusUtils
import com.example.tanhuos.utils.EventCode
import com.example.tanhuos.utils.ToolUtil

class CityActivity : BaseActivity() {
    /**
     * Flattened rows: a group header is a map holding only "name", and the area maps that follow
     * it carry at least "name", "area_id" and "focus".
     */
    private lateinit var cityList: MutableList<MutableMap<String, Any>>
    private lateinit var flowLayout : FlowLayout
    /**
     * Set by any chip tap; onPause sends the selection only when this is true.
     */
    var isEdit = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_city)

        findViewById<TextView>(R.id.city_back).clickWithTrigger{
            finish()
        }

        flowLayout = findViewById(R.id.city_view)
        flowLayout.horizontalSpacing = ToolUtil.dip2px(this, 12.0)
        flowLayout.verticalSpacing = ToolUtil.dip2px(this, 12.0)

        // Each element is a one-entry map from a group name to its list of areas, so [{"A": [a1,
        // a2]}] becomes [{name: A}, a1, a2].
        HttpHelps.get().get("/user/area").let {
            it.success { rsp ->
                val list = rsp as ArrayList<Map<*, *>>
                cityList = mutableListOf()
                list.forEach { map ->
                    cityList.add(mutableMapOf(
                        "name" to map.keys.first() as Any,
                    ))
                    cityList.addAll(map.values.first() as List<MutableMap<String, Any>>)
                }

                loadView()
            }.error { ToolUtil.makeToast(this, it.message).show() }
        }
    }

    /**
     * Rebuilds every chip from cityList on each call, so the views always reflect the current
     * focus flags.
     */
    fun loadView() {
        flowLayout.removeAllViews()

        val mLayoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )

        cityList.forEach { map ->
            val textView: TextView = TextView(this)
            textView.text = "" + map["name"]
            textView.setSingleLine()
            // Group header entries hold only a name
            if (map.values.size == 1) {
                textView.setTextColor(resources.getColor(R.color.BlackColor))
                textView.setTextAppearance(this, R.style.BoldText)
                textView.textSize = 16f
                // The large right padding widens the header view to nearly the screen width.
                textView.setPadding(0, ToolUtil.dip2px(this, 7.0),ToolUtil.mScreenWidth(this).toInt() - ToolUtil.dip2px(this, 110.0), ToolUtil.dip2px(this, 7.0))
            } else {
                // Only an explicit false gets the grey style; true or a missing key gets the red
                // selected style.
                if (map["focus"] == false) {
                    textView.setTextColor(resources.getColor(R.color.BlackColor))
                    textView.setBackgroundResource(R.drawable.shape_grey_border_17dp)
                } else {
                    textView.setTextColor(resources.getColor(R.color.RealWhiteColor))
                    textView.setBackgroundResource(R.drawable.shape_red_17dp)
                }
                textView.textSize = 14f
                textView.setPadding(ToolUtil.dip2px(this, 16.0), ToolUtil.dip2px(this, 7.0),ToolUtil.dip2px(this, 16.0), ToolUtil.dip2px(this, 7.0))
                textView.clickWithTrigger{
                    // Every entry with the same area_id is toggled, so an area listed under more
                    // than one group stays in the same state everywhere.
                    cityList.forEach { it ->
                        if(map["area_id"] == it["area_id"]) {
                            if(it["focus"] == true) it["focus"] = false
                            else it["focus"] = true
                        }
                    }
                    isEdit = true
                    loadView()
                }
            }

            textView.layoutParams = mLayoutParams
            flowLayout.addView(textView, mLayoutParams)
        }
    }

    override fun onPause() {
        super.onPause()

        if(isEdit) {
            var ids = ""
            cityList.forEach {
                if(it["focus"] == true) {
                    // area_id is read as a Double and written as an integer; the split check skips
                    // repeats, so focused ids 3, 5, 3 give "3,5,".
                    if(!ids.split(",").contains((it["area_id"] as Double).toInt().toString())) ids += (it["area_id"] as Double).toInt().toString() + ","
                }
            }
            // Drops the trailing comma, giving "3,5"; with nothing focused an empty string is
            // sent.
            if(ids.isNotEmpty()) ids = ids.substring(0, ids.length - 1)

            print(ids)

            HttpHelps.get().put("/user/area", hashMapOf("areas" to ids)).let {
                // On success HOME_UPDATE_CITY is posted on the event bus.
                it.success { EventBusUtils.post(EventCode.HOME_UPDATE_CITY) }.error { e -> ToolUtil.makeToast(this, e.message).show() }
            }
        }
    }

}
