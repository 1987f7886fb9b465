/*
 * Shows hot goods from /calendar/goods_hot in a RecyclerView whose grid switches between one and
 * two columns. The adapter starts empty and receives the goods_hot_info list once the request
 * succeeds. That same list, kept in goodsHot, supplies the goods_code and product_id that an item
 * click sends to GoodsDetailActivity. The toggle image swaps the span count and its own icon, then
 * asks the adapter to refresh.
 */
package com.example.tanhuos.ui.home

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.tanhuos.R
import com.example.tanhuos.api.HttpHelps
import com.example.tanhuos.base.BaseActivity
import com.example.tanhuos.ui.view.clickWithTrigger

class HotActivity : BaseActivity() {
    private lateinit var adapter: HotAdpter
    private lateinit var recyclerview:RecyclerView
    private lateinit var gridLayoutManager: GridLayoutManager
    /**
     * Set only in the success callback, from the response's goods_hot_info list.
     */
    private lateinit var goodsHot: List<Map<*,*>>
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_hot)
        adapter = HotAdpter(arrayListOf<Map<*,*>>(), this)
        gridLayoutManager = GridLayoutManager(this,1)
        gridLayoutManager.orientation = RecyclerView.VERTICAL
        recyclerview = findViewById(R.id.hot_recyclerview)
        recyclerview.layoutManager = gridLayoutManager
        recyclerview.adapter = adapter
        adapter.setOnItemClick(object : HotAdpter.OnItemClickListener {
            override fun OnItemClick(view: View, position: Int) {
                val intent = Intent(this@HotActivity,GoodsDetailActivity::class.java)
                intent.putExtra("goods_code", goodsHot[position]["goods_code"].toString())
                intent.putExtra("product_id", goodsHot[position]["product_id"].toString())
                // Request code 1 tags the detail screen's result for this activity.
                startActivityForResult(intent,1)
            }
        })
      HttpHelps.get()
          .get("/calendar/goods_hot")
          .success { any ->
              goodsHot = (any as Map<*,*>)["goods_hot_info"] as ArrayList<Map<*, *>>
              adapter.refreshAdpter(goodsHot)
          }
          .error { }
        findViewById<ImageView>(R.id.home_hot_change_img).clickWithTrigger {
            // Any span count other than 2 becomes 2, so the one-column start switches to two
            // columns on the first tap.
            if(gridLayoutManager.spanCount == 2){
                gridLayoutManager.spanCount = 1
                it.setImageResource(R.mipmap.hot_icon_window_nor)
            }else{
              gridLayoutManager.spanCount = 2
                it.setImageResource(R.mipmap.hot_icon_list_nor)
            }
            adapter.refreshGrid()
        }
    }
}
