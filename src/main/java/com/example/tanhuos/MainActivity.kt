/*
 * Hosts the three-tab main screen and an END-side drawer that lists radar channels. All view setup
 * runs inside the location permission callback, so mTabHost, mDrawer and channelAdapter stay unset
 * until that callback fires. Picking a channel in the drawer, or loading a list for which the
 * adapter reports isAll, posts CHANGE_RADAR_CHANNEL on the event bus. The drawer is unlocked only
 * while the "radar" tab is current, and a CHANNEL_LIST_CHANGE event reloads the channels from Api.
 */
package com.example.tanhuos

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.ExpandableListView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.drawerlayout.widget.DrawerLayout
import com.example.tanhuos.api.Api
import com.example.tanhuos.base.BaseActivity
import com.example.tanhuos.ui.channel.ChannelActivity
import com.example.tanhuos.ui.home.HomeFragment
import com.example.tanhuos.ui.radar.RadarChannelAdapter
import com.example.tanhuos.ui.radar.RadarFragment
import com.example.tanhuos.ui.user.UserHomeActivity
import com.example.tanhuos.ui.view.FragmentTabHost
import com.example.tanhuos.ui.view.clickWithTrigger
import com.example.tanhuos.utils.EventBusUtils
import com.example.tanhuos.utils.EventCode
import com.example.tanhuos.utils.EventMessage
import com.mj.permission.DynamicPermissionEmitter
import com.mj.permission.DynamicPermissionEntity
import java.util.ArrayList
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class MainActivity : BaseActivity() {
    private var channelAdapter : RadarChannelAdapter? = null
    private lateinit var mLlContentMain: LinearLayout
    private lateinit var mRlMenu: LinearLayout
    var mDrawer: DrawerLayout? = null
    private var mTabContent: FrameLayout? = null
   private var mTabHost: FragmentTabHost? = null
    /**
     * Parallel to mTabTexts: index i pairs an icon with a tab tag, and the onCreate loop builds
     * one tab per index, so both arrays must keep the same length.
     */
    private var mTabIcon= arrayOf(R.mipmap.nav_icon_home_sel, R.mipmap.nav_icon_rader_nor, R.mipmap.nav_icon_user_sel)
    private val mTabTexts = arrayOf("home", "radar", "user")
    private var mTabImageView = ArrayList<ImageView>()

    /**
     * 初始化
     *
     * @param savedInstanceState
     */
    @SuppressLint("ResourceType")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // The callback receives the permission results but never inspects them, so the setup below
        // runs whether or not ACCESS_FINE_LOCATION is granted.
        DynamicPermissionEmitter(this).emitterPermission(object : DynamicPermissionEmitter.ApplyPermissionsCallback {
            override fun applyPermissionResult(permissionMap: Map<String, DynamicPermissionEntity>) {
               mTabHost = findViewById(R.id.tv_tab_host)
               mTabHost?.setup(this@MainActivity, supportFragmentManager, R.id.tabcontent)
                mTabHost?.currentTab = 0
                mDrawer = findViewById(R.id.drawer_layout)

                //锁定右抽屉
                mDrawer?.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
                mLlContentMain = findViewById(R.id.ll_content_main)
                mRlMenu = findViewById(R.id.rl_menu)

                for (i in mTabIcon.indices) {
                    val tabSpecView = View.inflate(this@MainActivity, R.layout.layout_item_tab, null)
                    val tvTabIcon = tabSpecView.findViewById<ImageView>(R.id.tv_tab_icon)
                    tvTabIcon.setImageResource(mTabIcon[i])
                    // Tints each icon from a color state list so its color follows the tab's
                    // selected state; the ResourceType suppression on onCreate covers loading that
                    // list from a drawable id.
                    tvTabIcon.imageTintList = resources.getColorStateList(R.drawable.nav_selecto_icon)
                    mTabImageView.add(tvTabIcon)

                    //为每一个Tab按钮设置图标和文字
                    val tabSpec = mTabHost!!.newTabSpec(mTabTexts[i]).setIndicator(tabSpecView)
                    // Index 0 opens HomeFragment, 1 opens RadarFragment and 2 opens
                    // UserHomeActivity; the tab's tag, such as "radar", is the value initEvent
                    // compares.
                    when (i) {
                        0 -> {
                                mTabHost?.addTab(tabSpec, HomeFragment::class.java, null)

                        }
                        1 -> //跳转匹配界面
                            mTabHost?.addTab(tabSpec, RadarFragment::class.java, null)
                        2 -> //跳转个人中心
                            mTabHost?.addTab(tabSpec, UserHomeActivity::class.java, null)
                    }
                }

                var radarHomeList = findViewById<ExpandableListView>(R.id.radar_channel_list)

                radarHomeList.setOnChildClickListener(object : ExpandableListView.OnChildClickListener {
                    override fun onChildClick(
                        parent: ExpandableListView?,
                        v: View?,
                        groupPosition: Int,
                        childPosition: Int,
                        id: Long
                    ): Boolean {
                        // Marks the child as selected, sends its channel data with
                        // CHANGE_RADAR_CHANNEL and closes the END drawer; returning true consumes
                        // the click.
                        channelAdapter?.setSelected(groupPosition,childPosition,id)
                        val data = channelAdapter!!.getAllChannel(groupPosition,childPosition)
                        EventBusUtils.post(EventCode.CHANGE_RADAR_CHANNEL,data)
                        mDrawer?.closeDrawer(Gravity.END)

                        return true
                    }
                })
                channelAdapter = RadarChannelAdapter(this@MainActivity)

                radarHomeList.setAdapter(channelAdapter)
                initEvent()

                // Runs after the adapter is created, because its success callback writes into
                // channelAdapter.
                getRadarChannels()

            }
        }, android.Manifest.permission.ACCESS_FINE_LOCATION)
    }

    fun getRadarChannels() {
        Api.getRadarChannelsBook().success {
            channelAdapter?.setData(it)
            // When the adapter reports isAll after setData, the channel at group 0, child 0 is
            // posted, so a channel is chosen without any click.
            if(channelAdapter?.isAll()!!) {
                val data = channelAdapter!!.getAllChannel(0,0)

                EventBusUtils.post(EventCode.CHANGE_RADAR_CHANNEL,data)
            }

        }.setLifecycle(this)
    }

    fun initEvent() {
        // Lock mode follows the tab tag: "radar" unlocks the drawer and any other tag locks it
        // closed, matching the initial lock set in onCreate.
        mTabHost?.setOnTabChangedListener { tabId ->
            if(tabId == "radar") {
                mDrawer?.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED)
            }else {
                mDrawer?.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
            }
        }

        findViewById<Button>(R.id.radar_add_channel).clickWithTrigger {
            Intent(this@MainActivity, ChannelActivity::class.java).apply {
                startActivityForResult(this, 1)
            }
        }
    }

    override fun onBackPressed() {
        // Back first closes an open channel drawer, and the activity handles back normally only
        // when the drawer is already closed.
        if(mDrawer?.isDrawerOpen(Gravity.END)!!) {
            mDrawer?.closeDrawer(Gravity.END)
        }else {
            super.onBackPressed()
        }
    }

    /**
     * 接收消息
     *
     * @param msg
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    override fun onMessage(msg: EventMessage) {
        // Only CHANNEL_LIST_CHANGE is handled, by reloading the drawer's channel list; every other
        // code is ignored.
        when(msg.code) {
            EventCode.CHANNEL_LIST_CHANGE -> {
                getRadarChannels()
            }
            else -> {}
        }

    }

    override fun isRegisteredEventBus(): Boolean {
        return true
    }


}
