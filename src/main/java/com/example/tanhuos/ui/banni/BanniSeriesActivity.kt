/*
 * Shows one series' items in a RecyclerView whose header and top bar react to scrolling, lets the
 * user switch between one-column and two-column layouts, and offers an account-unbinding dialog.
 * The series id, name and cover image come from the launching Intent, and the adapter, scroll
 * listener and layout toggle are set up only when both id and name are present. One scroll
 * accumulator, listScrolly, drives both the top bar's visibility and the header title's slide
 * animation. Layout changes go through setShowMode, reached from the top button or the adapter's
 * change-mode callback; it flips isGrid, which the span lookup reads.
 */
package com.example.tanhuos.ui.banni

import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.example.tanhuos.R
import com.example.tanhuos.api.HttpHelps
import com.example.tanhuos.base.BaseActivity
import com.example.tanhuos.ui.view.clickWithTrigger
import com.example.tanhuos.utils.PreferencesUtil
import com.example.tanhuos.utils.ToolUtil
import com.orhanobut.dialogplus.DialogPlus
import com.orhanobut.dialogplus.ViewHolder

class BanniSeriesActivity : BaseActivity() {

    /**
     * Two columns; the span lookup set in onCreate decides whether an item takes one column or
     * both.
     */
    private val layoutManager = GridLayoutManager(this, 2)
    /**
     * Accumulated vertical scroll in pixels, offset in onCreate so that it reaches zero only after
     * 200dp of scrolling.
     */
    private var listScrolly = 0
    private var topHeight = 0
    private lateinit var topView: View
    private lateinit var topTitle: TextView
    private lateinit var recyclerView: RecyclerView
    private lateinit var topButton: ImageButton
    /**
     * false means one item per row; setShowMode flips it and the span lookup reads it on each
     * layout pass.
     */
    private var isGrid = false
    private var nikeStatus = -1
    private lateinit var nikeStatusIcon: ImageView
    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_banni_series)
        // Starting at minus 200dp keeps listScrolly negative until the list has scrolled that far;
        // at density 2 it starts at -400, so the top bar appears after 400 px of scroll.
        listScrolly -= ToolUtil.dip2px(this,200.0)
        topHeight = ToolUtil.dip2px(this,33.0)
        nikeStatusIcon = findViewById(R.id.banni_classify_nike_icon)
        val series_id = intent.getStringExtra("series_id")
        val series_name = intent.getStringExtra("series_name")
        val series_img = intent.getStringExtra("series_img")
        Glide.with(this).load(series_img).into(findViewById(R.id.banni_series_bgimg))
        recyclerView = findViewById(R.id.banni_series_recyclerview)
        topView = findViewById(R.id.banni_series_top_view)
        topTitle = findViewById(R.id.banni_series_top_title)
        topTitle.text = "${series_name}系列"
        if(series_id != null && series_name != null){
            recyclerView.adapter = BanniSeriesAdpter(this,series_name,series_id)
            recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)
                    val previousScrollY = listScrolly
                    listScrolly += dy
                    // The top bar shows only while the accumulated scroll is above zero and hides
                    // again when scrolling back.
                    if(listScrolly > 0){
                        topView.visibility = View.VISIBLE
                    }else{
                        topView.visibility = View.GONE
                    }
                    //上滚
                    if((previousScrollY+1) <= (-1)*topHeight && listScrolly >= (-1)*topHeight && dy > 0){
                        // getChildAt(0) is the first attached child, so the animation targets the
                        // title inside whichever item currently sits at the top.
                        val animator = ObjectAnimator.ofFloat(
                            recyclerView.getChildAt(0).findViewById<View>(R.id.banni_series_top_title),
                            "translationX",
                            0f,ToolUtil.dip2px(this@BanniSeriesActivity,50.0).toFloat()
                        )
                        animator.duration = 200L
                        animator.start()
                    }
                    //下滚
                    if((listScrolly+1) <= (-1)*topHeight + 10 && previousScrollY >= (-1)*topHeight + 10 && dy < 0){
                        val animator = ObjectAnimator.ofFloat(
                            recyclerView.getChildAt(0).findViewById<View>(R.id.banni_series_top_title),
                            "translationX",
                            ToolUtil.dip2px(this@BanniSeriesActivity,50.0).toFloat(),0f
                        )
                        animator.duration = 200L
                        animator.start()
                    }
                }
            })
            recyclerView.layoutManager = layoutManager
            (recyclerView.adapter as BanniSeriesAdpter).addChangeModeListener {
                // The header's mode switch goes through the same toggle as the top button, so the
                // icon, isGrid and the adapter stay in step.
                setShowMode()
            }
            //根据显示模式设置item占用的列数
              layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                override fun getSpanSize(position: Int): Int {
                    // Position 0 always spans both columns; in list mode every item does too,
                    // while in grid mode the other items take one column each.
                    if(position == 0 || !isGrid){
                        return 2
                    }
                    return 1
                }
            }
            topButton = findViewById(R.id.banni_series_top_button)
            topButton.clickWithTrigger {
                setShowMode()
            }

        }
        findViewById<View>(R.id.banni_classify_task).clickWithTrigger {
            startActivity(Intent(this,TaskListActivity::class.java))
        }
        findViewById<View>(R.id.banni_classify_NIKE).clickWithTrigger {
            // The dialog is built on the first click and kept in nikeDialog, so later clicks only
            // show it again.
            if(nikeDialog == null){
                val dialogView =
                    LayoutInflater.from(this).inflate(R.layout.nike_logout_pop, null,false) as ConstraintLayout
                val child = dialogView.getChildAt(0)
                // The content fills the screen height minus 74dp.
                child.layoutParams.height = (ToolUtil.mScreenHeight(this) - ToolUtil.dip2px(this,74.0)).toInt()
                nikeDialog = DialogPlus.newDialog(this)
                    .setContentHolder(ViewHolder(dialogView))
                    .setOverlayBackgroundResource(R.color.RealWhiteColor)
                    .setContentBackgroundResource(R.color.transparent)
                    .create()
                //关闭当前的nike弹窗。
                dialogView.findViewById<View>(R.id.nike_pop_closed).clickWithTrigger {
                    nikeDialog?.dismiss()
                }
                //解除账号的绑定逻辑
                dialogView.findViewById<View>(R.id.nike_pop_delete).clickWithTrigger {
                    // Unbinding sends a PUT with the stored account id and status 3; the dialog is
                    // dismissed and the activity closed only on success.
                    val map = HashMap<String,String>()
                    map["account_id"] = PreferencesUtil.getString(PreferencesUtil.NIKE_ACCOUNT_ID)
                    map["status"] = "3"
                    HttpHelps.get().put_json("/user/bunny_account",map)
                        .success {
                            nikeDialog?.dismiss()
                            finish()
                        }
                }
            }
            nikeDialog?.show()
        }
    }
    var nikeDialog : DialogPlus? = null
    /**
     * Toggles isGrid, swaps the button icon to match, and passes the new mode to the adapter;
     * because isGrid starts false, the first call switches to grid.
     */
    private fun setShowMode(){
        isGrid = !isGrid
        if(isGrid){
            topButton.setImageResource(R.mipmap.bot_change2_icon_nor)
        }else{
            topButton.setImageResource(R.mipmap.hot_icon_window_nor)
        }
        (recyclerView.adapter as BanniSeriesAdpter).setShowMode(isGrid)
    }
}
