/*
 * Shows question-and-answer rows in a vertical RecyclerView. onCreate wires the back and mini
 * buttons, attaches an empty HelpCenterAdpter and only then calls getHelpData. getHelpData fetches
 * /user/qa and hands copied rows to the adapter. Failures go to HelpCenterErrorHandler.
 */
package com.example.tanhuos.ui.user

import android.os.Bundle
import android.widget.ImageButton
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.tanhuos.R
import com.example.tanhuos.api.HttpHelps
import com.example.tanhuos.base.BaseActivity
import com.example.tanhuos.ui.view.clickWithTrigger
import com.example.tanhuos.utils.SkipUtil

class HelpCenterActivity:BaseActivity() {
    private lateinit var recyclerview:RecyclerView
    private lateinit var linearLayoutManager:LinearLayoutManager
    private lateinit var adapter:HelpCenterAdpter
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_help_center)
        findViewById<ImageButton>(R.id.help_center_back).clickWithTrigger {
            finish()
        }
        findViewById<ImageButton>(R.id.help_center_mini).clickWithTrigger {
            SkipUtil.skip("1", listOf("pages/service/service?username=YOUR_WECHAT_ACCOUNT_ID",""),this)
        }
        // The list starts empty so the RecyclerView can be attached before the request answers.
        adapter = HelpCenterAdpter(mutableListOf(),this)
        linearLayoutManager = LinearLayoutManager(this)
        linearLayoutManager.orientation = LinearLayoutManager.VERTICAL
        recyclerview = findViewById<RecyclerView>(R.id.help_center_recycleview)
        recyclerview.layoutManager = linearLayoutManager
        recyclerview.adapter = adapter
        // getHelpData must run after the adapter is assigned, because its success callback uses
        // the lateinit adapter.
        getHelpData()
    }
    fun getHelpData(){
        HttpHelps.get()
                .get("/user/qa")
                .success {
                    // Assumes the body is a list of string-keyed maps. The cast is unchecked, so
                    // another shape fails only when elements are read.
                    val  data = it as List<Map<String,Any>>
                    val tmp:MutableList<Map<String,Any>> = mutableListOf()
                    data.forEach{
                        val tmpMap: MutableMap<String,Any> = mutableMapOf()
                        // Each row is copied into a new mutable map so a field can be added. A row
                        // {"q":"a","roll":"1"} becomes {"q":"a","roll":"0"}, since the assignment
                        // after putAll overwrites any existing value.
                        tmpMap.putAll(it)
                        tmpMap["roll"] = "0"
                        tmp.add(tmpMap)
                    }
                    adapter.refreshAdpter(tmp)
                }
                .error(HelpCenterErrorHandler())
    }
}
