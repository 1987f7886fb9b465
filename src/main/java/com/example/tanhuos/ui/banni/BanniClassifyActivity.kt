/*
 * Builds a tabbed category screen and tracks a linked account's state. Once the category list
 * arrives from the server, initClassifyView adds one fixed-width label per category and
 * initPageView adds one RecyclerView page per category. Labels, pages and classifyList share the
 * same index, and a sliding indicator line follows the pager's scroll. Separately, every onResume
 * calls checkNikeAccount, which updates the icon and popup and sets nikeStatus. nikeStatus then
 * decides whether tapping the NIKE button shows the logout dialog or opens the login screen.
 */
package com.example.tanhuos.ui.banni

import android.content.Intent
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.example.tanhuos.R
import com.example.tanhuos.api.HttpHelps
import com.example.tanhuos.base.BaseActivity
import com.example.tanhuos.ui.view.clickWithTrigger
import com.example.tanhuos.utils.PreferencesUtil
import com.example.tanhuos.utils.ToolUtil
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.orhanobut.dialogplus.DialogPlus
import com.orhanobut.dialogplus.ViewHolder

class BanniClassifyActivity : BaseActivity() {
    /**
     * Filled once from the server response; an entry's index is also its label's child index in
     * classifyListView and its page position in the pager.
     */
    private var classifyList = ArrayList<JsonObject>()
    private lateinit var classifyListView: LinearLayout
    private lateinit var classifyLineView: View
    private lateinit var classifyPageView: ViewPager
    /**
     * -1 means no label has been highlighted yet, so selectClassify has no previous label to gray
     * out on its first call.
     */
    private var selectedClassify = -1
    /**
     * Pixel width given to every label, set in initClassifyView and used in each indicator
     * position formula.
     */
    private var classifyWidth = 0
    private lateinit var nikeStatusIcon: ImageView
    private lateinit var nikePop: View
    /**
     * Stays -1 until checkNikeAccount gets a response, then becomes 1 (account bound) or 2 (needs
     * login); at -1 the NIKE button does nothing.
     */
    var nikeStatus = -1
    var nikeDialog: DialogPlus? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_banni_classify)
        nikeStatusIcon = findViewById(R.id.banni_classify_nike_icon)
        nikePop = findViewById(R.id.banni_nike_pop)

        findViewById<View>(R.id.task_list).clickWithTrigger {
            startActivity(Intent(this, TicketActivity::class.java))
        }

        findViewById<View>(R.id.banni_classify_NIKE).clickWithTrigger {
            //判断是否登录过
            if (nikeStatus == 1) {
                // The dialog is inflated and built only on the first tap while bound, and the same
                // instance is shown again on later taps.
                if (nikeDialog == null) {
                    var inflate =
                        LayoutInflater.from(this).inflate(R.layout.nike_logout_pop, null, false)
                    var content = inflate as ConstraintLayout
                    // Stretches the popup's first child to the screen height minus 74dp, so the
                    // content fills the white overlay apart from that margin.
                    content.getChildAt(0).layoutParams.height =
                        (ToolUtil.mScreenHeight(this) - ToolUtil.dip2px(this, 74.0)).toInt()
                    nikeDialog = DialogPlus.newDialog(this)
                        .setContentHolder(ViewHolder(inflate))
                        .setOverlayBackgroundResource(R.color.RealWhiteColor)
                        .setContentBackgroundResource(R.color.transparent)
                        .create()

                    inflate.findViewById<View>(R.id.nike_pop_closed).clickWithTrigger {
                        nikeDialog?.dismiss()
                    }
                    // Sends status "3" for the account id that checkNikeAccount saved. On success
                    // it closes the dialog and re-queries, which updates nikeStatus and the icon.
                    inflate.findViewById<View>(R.id.nike_pop_delete).clickWithTrigger {
                        HttpHelps.get().put_json(
                            "/user/bunny_account",
                            hashMapOf(
                                "account_id" to PreferencesUtil.getString(PreferencesUtil.NIKE_ACCOUNT_ID),
                                "status" to "3"
                            )
                        ).success {
                            nikeDialog?.dismiss()
                            checkNikeAccount()
                        }
                    }
                }
                nikeDialog?.show()
            } else if (nikeStatus == 2) {
                startActivity(Intent(this, NikeLoginActivity::class.java))
            }
        }

        findViewById<View>(R.id.banni_classify_task).clickWithTrigger {
            startActivity(Intent(this, TaskListActivity::class.java))
        }

        // The category list is requested once, when the activity is created; labels and pages are
        // built only after the response arrives.
        HttpHelps.get().get_json(
            "/bunny/classify_list", hashMapOf(
                "platform_id" to "1"
            )
        ).success {
            //解析分类列表，并且绘制tab_label
            var list = Gson().fromJson(it, JsonObject::class.java).getAsJsonArray("data")
            for (data in list) {
                // Each array element is cast directly, so an element that is not a JSON object
                // throws ClassCastException.
                classifyList.add(data as JsonObject)
            }
            initClassifyView()
        }.setLifecycle(this)

    }

    private fun initClassifyView() {
        classifyListView = findViewById(R.id.banni_classify_all)
        classifyLineView = findViewById(R.id.banni_classify_line)

        var dm = DisplayMetrics()
        this.windowManager.defaultDisplay.getMetrics(dm)
        var screenWidth = dm.widthPixels
        // Splits the screen among at most four labels: at 1080px with 6 categories each label is
        // 270px and two overflow the row, while 2 categories get 540px each. An empty list divides
        // by zero here.
        var tabLabelWidth = screenWidth / classifyList.size.coerceAtMost(4)
        classifyWidth = tabLabelWidth

        classifyList.forEachIndexed { index, jsonObject ->
            var tabLabel = TextView(this)
            tabLabel.layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            tabLabel.width = tabLabelWidth
            tabLabel.gravity = Gravity.CENTER
            tabLabel.text = jsonObject.get("classify_name").asString
            tabLabel.setTextColor(resources.getColor(R.color.GraryTooHeavyColor))
            tabLabel.textSize = 14f
            //标记viewPage对应的item
            tabLabel.tag = index
            classifyListView.addView(tabLabel)
            tabLabel.clickWithTrigger { v ->
                //切换viewPager的位置
                classifyPageView.setCurrentItem(v.tag as Int)
            }
        }

        // The pager is set up before any label can be clicked, because the click handlers use
        // classifyPageView.
        initPageView()

        selectClassify(0)
        // Centers the 58dp indicator under the first label: with 270px labels and 58dp = 174px,
        // 135 - 87 gives 48px.
        classifyLineView.translationX =
            ((classifyWidth / 2) - (ToolUtil.dip2px(this, 58.0) / 2)).toFloat()
    }

    /**
     * Highlights the label at position in black, grays the previously selected label, moves the
     * indicator under the new label, and then records position as selected.
     */
    private fun selectClassify(position: Int) {
        //置灰原来的label并且改变导航条
        if (position != selectedClassify) {
            (classifyListView.getChildAt(position) as TextView).setTextColor(resources.getColor(R.color.RealBlackColor))
        }
        if (selectedClassify > -1)
            (classifyListView.getChildAt(selectedClassify) as TextView).setTextColor(
                resources.getColor(
                    R.color.GraryTooHeavyColor
                )
            )
        // Indicator x is label start plus half a label minus half the 58dp line: at position 2
        // with 270px labels and 174px line, 540 + 135 - 87 gives 588.
        classifyLineView.translationX =
            (((classifyWidth * position) + (classifyWidth / 2) - (ToolUtil.dip2px(
                this,
                58.0
            ) / 2))).toFloat()


        selectedClassify = position
    }

    private fun initPageView() {
        classifyPageView = findViewById(R.id.banni_classify_list)
        classifyPageView.adapter = object : PagerAdapter() {
            override fun getCount(): Int {
                return classifyList.size
            }

            // Each page gets a new RecyclerView whose adapter is bound to that category's
            // classify_id; destroyItem removes the view again when the pager drops the page.
            override fun instantiateItem(container: ViewGroup, position: Int): Any {
                var listView = RecyclerView(this@BanniClassifyActivity)
                listView.layoutManager = LinearLayoutManager(this@BanniClassifyActivity)
                listView.layoutParams =
                    RecyclerView.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                    )
                var padding = ToolUtil.dip2px(this@BanniClassifyActivity, 20.0)
                listView.setPadding(padding, 0, padding, 0)
                listView.adapter = BanniClassifyListViewAdapter(
                    this@BanniClassifyActivity,
                    classifyList.get(position).get("classify_id").asString
                )
                container.addView(listView)
                return listView
            }

            override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
                container.removeView(obj as View)
            }

            override fun isViewFromObject(view: View, obj: Any): Boolean {
                // The object returned by instantiateItem is the page view itself, so identity
                // comparison is enough.
                return view == obj
            }

        }

        //监听滚动
        classifyPageView.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {
            }

            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
                //左右移动导航条
                var offset = 0f
                // Adding the scroll fraction moves the indicator continuously: at page 1 with
                // offset 0.5 and 270px labels, 405 + 135 - 87 gives 453.
                offset += position + positionOffset
                classifyLineView.translationX =
                    (((classifyWidth * offset) + (classifyWidth / 2) - (ToolUtil.dip2px(
                        this@BanniClassifyActivity,
                        58.0
                    ) / 2))).toFloat()
            }

            // This fires both for swipes and for setCurrentItem from a label click, so label
            // coloring is handled in this one place.
            override fun onPageSelected(position: Int) {
                //切换选中的分类标签
                selectClassify(position)
            }
        })
    }

    /**
     * Treats the account as bound only if the top-level status is true and data.status parses to
     * 1.0. In that case it saves account_id for the delete request; any other response shows the
     * popup and a toast and sets nikeStatus to 2.
     */
    internal fun checkNikeAccount(){
        HttpHelps.get().get_json (
            "/user/bunny_account",
        ).success {
            val response = Gson().fromJson(it,JsonObject::class.java)
            //BANNY-NIKE账户是否已经绑定
            if(response.get("status").asBoolean && response.get("data").asJsonObject.get("status").asDouble==1.0){
                nikeStatusIcon.setImageResource(R.mipmap.nike_icon_green_nor)
                //保存当前nike的ID
                PreferencesUtil.saveValue(PreferencesUtil.NIKE_ACCOUNT_ID,response.get("data").asJsonObject.get("account_id").asString)
                nikePop.visibility = View.GONE
                nikeStatus = 1
            }else{
                nikeStatusIcon.setImageResource(R.mipmap.nike_icon_light_nor)
                nikePop.visibility = View.VISIBLE
                ToolUtil.makeToast(this,"账号异常，请重新登录！").show()
                nikeStatus = 2
            }
        }
        if(PreferencesUtil.getString(PreferencesUtil.NIKE_ACCOUNT,"-1")=="-1"){

        }

    }

    override fun onResume() {
        super.onResume()
        // Re-checking on every resume refreshes the icon and nikeStatus after returning from
        // NikeLoginActivity.
        checkNikeAccount()
    }
}
