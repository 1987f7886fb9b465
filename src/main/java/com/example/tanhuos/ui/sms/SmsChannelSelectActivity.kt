/*
 * Lets the user pick a messaging channel from a JSON array passed in the "channels" extra. Gson
 * parses the array into a list of maps, which is shown in a one-column grid. A tap on an enabled
 * channel returns its index as "channel_position" with result code 2. A tap on any other channel
 * does nothing, and the screen stays open.
 */
package com.example.tanhuos.ui.sms

import android.os.Bundle
import android.view.View
import android.widget.ImageButton

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.example.tanhuos.R
import com.example.tanhuos.base.BaseActivity
import com.example.tanhuos.ui.view.clickWithTrigger
import com.google.gson.Gson

class SmsChannelSelectActivity : BaseActivity() {
    private lateinit var recyclerview:RecyclerView
    private lateinit var linerLayoutManager: LinearLayoutManager
    private lateinit var adapter:SmsChannelSelectAdpter
    private lateinit var channelList:List<Map<*,*>>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sms_channel_select)
        findViewById<ImageButton>(R.id.sms_channel_select_back).clickWithTrigger {
            finish()
        }

        val channels=intent.getStringExtra("channels")
        val gson=Gson()
        // Without a target type, Gson reads JSON numbers as Double, so a status of 1 arrives here
        // as 1.0.
        val msgChannels=gson.fromJson(channels,List::class.java)
        adapter=SmsChannelSelectAdpter(msgChannels as List<Map<*,*>>,this)
        // A span count of 1 makes the grid lay out like a plain vertical list.
        linerLayoutManager=GridLayoutManager(this,1)
        linerLayoutManager.orientation=LinearLayoutManager.VERTICAL
        recyclerview=findViewById(R.id.sms_channel_select_recyclerview)
        recyclerview.layoutManager=linerLayoutManager
        recyclerview.adapter=adapter

        adapter.setOnItemClick(object : SmsChannelSelectAdpter.OnItemClickListener {
            // The status string "1.0" split on "." gives "1", which passes; "0.0" or a missing
            // status ("null") fails.
            override fun OnItemClick(view: View, position: Int) {
                // only channels whose status is 1 can be selected
                if (msgChannels[position]["status"].toString().split(".").first()=="1"){
                    // The extra is added to the intent that launched this screen, so the returned
                    // data still carries the original "channels" extra as well.
                    intent.putExtra("channel_position",position)
                    setResult(2,intent)
                    finish()
                }

            }

        })
    }

}
