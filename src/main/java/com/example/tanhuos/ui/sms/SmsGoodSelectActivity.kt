/*
 * Lets the user pick one goods entry fetched from "/user/draw_sms" and returns its index. The
 * adapter starts with an empty list so the screen draws at once, and the list is filled when the
 * request succeeds. A tap puts "position" on the launching intent and finishes with result code 1;
 * the index follows the order of the fetched list.
 */
package com.example.tanhuos.ui.sms

import android.os.Bundle
import android.view.View
import android.widget.ImageButton

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.example.tanhuos.R
import com.example.tanhuos.api.HttpHelps
import com.example.tanhuos.base.BaseActivity
import com.example.tanhuos.ui.view.clickWithTrigger

import java.util.ArrayList

class SmsGoodSelectActivity : BaseActivity() {
    private lateinit var recyclerview: RecyclerView
    private lateinit var linerLayoutManager: LinearLayoutManager
    private lateinit var adapter:SmsGoodsSelectAdpter
    private lateinit var goodsList:List<Map<*,*>>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sms_good_select)
        findViewById<ImageButton>(R.id.sms_goods_select_back).clickWithTrigger {
            finish()
        }

        // This local list only seeds the adapter; the goodsList field is set later, in the success
        // callback.
        val goodsList=ArrayList<Map<*,*>>()
        adapter=SmsGoodsSelectAdpter(goodsList,this)
        linerLayoutManager=LinearLayoutManager(this)
        linerLayoutManager.orientation=LinearLayoutManager.VERTICAL
        recyclerview=findViewById(R.id.sms_good_select_recyclerview)
        recyclerview.layoutManager=linerLayoutManager
        recyclerview.adapter=adapter

        adapter.setOnItemClick(object : SmsGoodsSelectAdpter.OnItemClickListener {
            override fun OnItemClick(view: View, position: Int) {
                intent.putExtra("position",position)
                setResult(1,intent)
                finish()
            }

        })
        // The request starts only after the adapter and click listener exist, so the callback can
        // safely refresh the adapter.
        getSmsData()
    }
    fun getSmsData(){
        HttpHelps.get().get("/user/draw_sms")
            .success{
                // The response is cast to a list of maps and handed to the adapter; on error the
                // list stays empty.
                goodsList=it as List<Map<*,*>>
                adapter.refreshAdpter(goodsList)
            }.error {

            }
    }
}
