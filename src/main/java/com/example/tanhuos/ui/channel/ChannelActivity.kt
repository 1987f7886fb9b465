/*
 * Shows a two-pane channel picker. The left list holds channel classes fetched once at start.
 * Choosing one fills the right list with that class's channels, fetched by area and type and
 * cached per pair. Changes reported by the right adapter are posted on the event bus when the
 * screen stops. A result for request 1002 drops the cache and reloads the current selection.
 */
package com.example.tanhuos.ui.channel

import android.content.Intent
import android.os.Bundle
import android.widget.ImageButton
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.tanhuos.R
import com.example.tanhuos.api.Api
import com.example.tanhuos.api.model.ChannelClassItem
import com.example.tanhuos.api.model.ChannelClassListItem
import com.example.tanhuos.base.BaseActivity
import com.example.tanhuos.ui.view.clickWithTrigger
import com.example.tanhuos.utils.EventBusUtils
import com.example.tanhuos.utils.EventCode

class ChannelActivity : BaseActivity() {
    private var leftView: RecyclerView? = null
    private var rightView: RecyclerView? = null

    private var leftAdapter: ChannelLeftViewAdapter? = null
    private var rightAdapter: ChannelRightViewAdapter? = null

    /**
     * Set once the right adapter reports a change and never cleared here, so every onStop after
     * the first change posts the event.
     */
    private var isChange = false
    /**
     * Channel lists already fetched, keyed by the area text followed by the type text. It is
     * filled only from single-item responses and emptied in onActivityResult.
     */
    private var channelListMap = HashMap<String, ChannelClassListItem>()
    private var leftSelectItem: ChannelClassItem? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_channel)
        initView()
        // Listeners must be attached before getDataList, because the left adapter's setData
        // immediately invokes the click listener with the first class to load the right pane.
        initEvent()
        getDataList()
    }

    private fun initView() {
        leftAdapter = ChannelLeftViewAdapter(this, ArrayList<ChannelClassItem>())
        leftView = findViewById<RecyclerView>(R.id.channel_area_list)?.apply {
            layoutManager = LinearLayoutManager(this@ChannelActivity)
            adapter = leftAdapter
        }

        rightAdapter = ChannelRightViewAdapter(this)
        rightView = findViewById<RecyclerView>(R.id.channel_radar_list)?.apply {
            layoutManager = LinearLayoutManager(this@ChannelActivity)
            adapter = rightAdapter
        }
    }

    private fun initEvent() {
        findViewById<ImageButton>(R.id.back_id).clickWithTrigger {
            finish()
        }
        leftAdapter?.setOnItemClickListener {
            leftSelectItem = it
            setRightData()
        }
        rightAdapter?.setOnChangeListener {
            isChange = true
        }
    }

    private fun setRightData() {
        leftSelectItem?.let {
            // Cache key: area followed by type
            val cacheKey = it.area.toString() + it.type.toString()
            if (channelListMap.containsKey(cacheKey)) {
                channelListMap[cacheKey]?.let { cached ->
                    rightAdapter?.setData(cached)
                }
            } else {
                Api.getChannelList(it.area, it.type).success {
                    // Only a response of exactly one item is cached and shown. An empty or larger
                    // response leaves the right pane as it was and is requested again the next
                    // time that class is chosen.
                    if (it.size == 1) {
                        channelListMap[cacheKey] = it[0]
                        // The request is asynchronous, so the result is shown only if the current
                        // selection still maps to the same key; otherwise it is only cached.
                        if (leftSelectItem?.let { s -> s.area.toString() + s.type.toString() } == cacheKey) rightAdapter?.setData(it[0])
                    }
                }.setLifecycle(this)
            }
        }
    }

    private fun getDataList() {
        Api.getRadarChannelClass().success {
            leftAdapter?.setData(it)
        }.setLifecycle(this)
    }

    override fun onStop() {
        if(isChange) {
            EventBusUtils.post(EventCode.CHANNEL_LIST_CHANGE)
        }
        super.onStop()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Clearing the whole cache makes setRightData refetch the selected class instead of
        // reusing the list it stored earlier.
        if (requestCode == 1002) {
            channelListMap.clear()
            setRightData()
        }
    }
}
