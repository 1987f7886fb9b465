/*
 * Shows a membership purchase screen with three plans, loads their prices from /user/club_cards,
 * keeps track of the chosen plan and starts a WeChat or Alipay payment for it. onCreate binds the
 * views and requests the card list. Only when that request succeeds are the prices filled in and
 * the plan, pay and code listeners attached, so taps before then do nothing. The chosen plan lives
 * in selectType as 1, 2 or 4, which drives both the red highlight and the card_type sent to the
 * payment endpoints. On the Alipay path the blocking pay call runs on a worker thread and hands
 * its result back through a Handler.
 */
package com.example.tanhuos.ui.user

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.util.Log
import android.view.LayoutInflater
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.alipay.sdk.app.PayTask
import com.example.tanhuos.R
import com.example.tanhuos.api.Api
import com.example.tanhuos.api.HttpHelps
import com.example.tanhuos.base.BaseActivity
import com.example.tanhuos.ui.view.clickWithTrigger
import com.google.gson.internal.LinkedTreeMap
import com.orhanobut.dialogplus.DialogPlus
import com.orhanobut.dialogplus.ViewHolder

class BuyActivity : BaseActivity() {

    /**
     * Holds the chosen plan code (1 month, 2 quarter, 4 year). It starts at 4, so the year plan is
     * the default. Its value is sent unchanged as card_type when paying.
     */
    var selectType: Number = 4

    // 界面控件
    private lateinit var BackButton: ImageButton
    private lateinit var user_buy_month: RelativeLayout
    private lateinit var user_buy_quarter: RelativeLayout
    private lateinit var user_buy_year: RelativeLayout
    private lateinit var user_buy_1_0: TextView
    private lateinit var user_buy_1_1: TextView
    private lateinit var user_buy_1_2: TextView
    private lateinit var user_buy_2_0: TextView
    private lateinit var user_buy_2_1: TextView
    private lateinit var user_buy_2_2: TextView
    private lateinit var user_buy_3_0: TextView
    private lateinit var user_buy_3_1: TextView
    private lateinit var user_buy_3_2: TextView
    private lateinit var user_buy_cdkey: RelativeLayout
    private lateinit var user_buy_pay: Button
    /**
     * Card list parsed by Gson into maps. It is indexed by position 0, 1 and 2 in the same order
     * as the month, quarter and year rows.
     */
    private var club_cards = ArrayList<LinkedTreeMap<String, Any>>()
    /**
     * Read from the isVip extra. Any value above zero switches the pay button label to the renewal
     * wording.
     */
    private var level = 0.0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_buy)
        // 状态栏高度
        val resourceId = resources.getIdentifier("status_bar_height", "dimen", "android")
        val statusBarHeight = resources.getDimensionPixelSize(resourceId)
        Log.i("dsadasdas", statusBarHeight.toString())
        val headView = findViewById<LinearLayout>(R.id.user_buy_header)
        headView.setPadding(0, statusBarHeight, 0, 0)
        if (intent != null) {
            level = intent.getDoubleExtra("isVip", 0.0)
        }
        initView()

        BackButton.clickWithTrigger {
            finish()
        }
        // Listeners are attached only inside this success callback, so every later method that
        // indexes club_cards runs after the list has loaded.
        HttpHelps.get().get("/user/club_cards").success { model: Any ->
            club_cards = model as ArrayList<LinkedTreeMap<String, Any>>
            initViewData()
            initEvent()
        }.setLifecycle(this)
    }

    private fun initViewData() {
        // With fewer than three cards the prices and pay label stay as laid out. Each price is a
        // Gson Double cut to an Int, so 19.9 shows as 19.
        if (club_cards.size > 2) {
            user_buy_1_2.text = (club_cards.get(0)["sale_price"] as Double).toInt().toString()
            user_buy_2_2.text = (club_cards.get(1)["sale_price"] as Double).toInt().toString()
            user_buy_3_2.text = (club_cards.get(2)["sale_price"] as Double).toInt().toString()
            // The button starts on the year price (index 2) because selectType begins at 4 without
            // passing through selectType().
            if (level > 0) {
                user_buy_pay.text = "¥" + (club_cards.get(2)["sale_price"] as Double).toInt().toString() + "续费"
            } else {
                user_buy_pay.text = "¥" + (club_cards.get(2)["sale_price"] as Double).toInt().toString() + "开通会员"
            }
        }
    }

    // 界面初始化
    private fun initView() {
        BackButton = findViewById(R.id.user_buy_back)
        user_buy_month = findViewById(R.id.user_buy_month)
        user_buy_quarter = findViewById(R.id.user_buy_quarter)
        user_buy_year = findViewById(R.id.user_buy_year)
        user_buy_1_0 = findViewById(R.id.user_buy_1_0)
        user_buy_1_1 = findViewById(R.id.user_buy_1_1)
        user_buy_1_2 = findViewById(R.id.user_buy_1_2)
        user_buy_2_0 = findViewById(R.id.user_buy_2_0)
        user_buy_2_1 = findViewById(R.id.user_buy_2_1)
        user_buy_2_2 = findViewById(R.id.user_buy_2_2)
        user_buy_3_0 = findViewById(R.id.user_buy_3_0)
        user_buy_3_1 = findViewById(R.id.user_buy_3_1)
        user_buy_3_2 = findViewById(R.id.user_buy_3_2)
        user_buy_cdkey = findViewById(R.id.user_buy_cdkey)
        user_buy_pay = findViewById(R.id.user_buy_pay)
    }

    /**
     * Codes 1, 2 and 4 are passed as they are; the gap at 3 is what makes minOf(type, 3) - 1 land
     * on indexes 0, 1 and 2.
     */
    private fun initEvent() {
        user_buy_month.clickWithTrigger {
            selectType(1)
        }
        user_buy_quarter.clickWithTrigger {
            selectType(2)
        }
        user_buy_year.clickWithTrigger {
            selectType(4)
        }
        user_buy_pay.clickWithTrigger {
            showPopView()
        }
        user_buy_cdkey.clickWithTrigger {
            startActivity(Intent(this, CdkeyActivity::class.java))
        }
    }

    @SuppressLint("SetTextI18n")
    private fun selectType(type: Int) {
        // The price lookup below uses index 0 for month, 1 for quarter and 2 for the year plan (4).
        if (selectType is Int && type == selectType) {
            return
        } else {
            // The old highlight must be cleared while selectType still holds the previous code,
            // before it is overwritten at the end of this method.
            changeSelect()
            if (level > 0) {
                // Example: type 4 gives minOf(4, 3) - 1 = 2, the year card. Type 2 gives index 1.
                user_buy_pay.text = "¥" + (club_cards.get(minOf(type, 3) - 1)["sale_price"] as Double).toInt().toString() + "续费"
            } else {
                user_buy_pay.text = "¥" + (club_cards.get(minOf(type, 3) - 1)["sale_price"] as Double).toInt().toString() + "开通会员"
            }
            when (type) {
                1 -> {
                    user_buy_month.background = resources.getDrawable(R.drawable.radio_5_border_red)
                    user_buy_1_0.setTextColor(resources.getColor(R.color.RedColor))
                    user_buy_1_1.setTextColor(resources.getColor(R.color.RedColor))
                    user_buy_1_2.setTextColor(resources.getColor(R.color.RedColor))
                }
                2 -> {
                    user_buy_quarter.background = resources.getDrawable(R.drawable.radio_5_border_red)
                    user_buy_2_0.setTextColor(resources.getColor(R.color.RedColor))
                    user_buy_2_1.setTextColor(resources.getColor(R.color.RedColor))
                    user_buy_2_2.setTextColor(resources.getColor(R.color.RedColor))
                }
                4 -> {
                    user_buy_year.background = resources.getDrawable(R.drawable.radio_5_border_red)
                    user_buy_3_0.setTextColor(resources.getColor(R.color.RedColor))
                    user_buy_3_1.setTextColor(resources.getColor(R.color.RedColor))
                    user_buy_3_2.setTextColor(resources.getColor(R.color.RedColor))
                }
            }
            selectType = type
        }
    }

    /**
     * Puts the plain border and black text back on whichever row matches the current selectType.
     * For any other value nothing changes.
     */
    private fun changeSelect() {
        // 将原选中的选项的UI恢复
        if (selectType == 1) {
            user_buy_month.background = resources.getDrawable(R.drawable.radio_5_border)
            user_buy_1_0.setTextColor(resources.getColor(R.color.BlackColor))
            user_buy_1_1.setTextColor(resources.getColor(R.color.BlackColor))
            user_buy_1_2.setTextColor(resources.getColor(R.color.BlackColor))
        } else if (selectType == 2) {
            user_buy_quarter.background = resources.getDrawable(R.drawable.radio_5_border)
            user_buy_2_0.setTextColor(resources.getColor(R.color.BlackColor))
            user_buy_2_1.setTextColor(resources.getColor(R.color.BlackColor))
            user_buy_2_2.setTextColor(resources.getColor(R.color.BlackColor))
        } else if (selectType == 4) {
            user_buy_year.background = resources.getDrawable(R.drawable.radio_5_border)
            user_buy_3_0.setTextColor(resources.getColor(R.color.BlackColor))
            user_buy_3_1.setTextColor(resources.getColor(R.color.BlackColor))
            user_buy_3_2.setTextColor(resources.getColor(R.color.BlackColor))
        }
    }

    fun showPopView() {
        val context: Context = this
        // Inflates the payment-method sheet and wraps it in a DialogPlus with a transparent
        // content background over a tinted overlay.
        val inflate = LayoutInflater.from(context).inflate(R.layout.pay_type_pop, null, false)
        val user_pay_type_pop_wx = inflate.findViewById<LinearLayout>(R.id.pay_type_pop_wx)
        val user_pay_type_pop_ali = inflate.findViewById<LinearLayout>(R.id.pay_type_pop_ali)
        var pop: DialogPlus? = null
        pop = DialogPlus.newDialog(context).setContentHolder(ViewHolder(inflate)).setOverlayBackgroundResource(R.color.WhiteColorTranspant).setContentBackgroundResource(R.color.transparent).create()
        // Each option closes the sheet first and then asks the server for an order for the current
        // selectType.
        user_pay_type_pop_wx.clickWithTrigger {
            pop?.dismiss()
            HttpHelps.get().get("/user/weixinbuy", hashMapOf("card_type" to selectType.toInt().toString())).success { sendWeixinPay(this, it) }.setLifecycle(this)
        }
        user_pay_type_pop_ali.clickWithTrigger {
            pop?.dismiss()
            HttpHelps.get().get("/user/alibuy", hashMapOf("card_type" to selectType.toInt().toString())).success { model: Any ->
                run {
                    // Created here so the pay result, produced on a worker thread, is handled
                    // through this Handler's looper rather than on that thread.
                    @SuppressLint("HandlerLeak") val mHandler: Handler = object : Handler() {
                        override fun handleMessage(msg: Message) {
                            val payResult = msg.obj as HashMap<String, String>
                            val resultStatus = payResult["resultStatus"]
                            // Only the status string "9000" leads to refreshing user info and
                            // closing this screen; any other status leaves the screen open and
                            // silent.
                            if ("9000" == resultStatus) {
                                Api.getUserInfo().success {
                                    finish()
                                }
                            }
                        }
                    }
                    // The server reply is expected to be a map whose order_string entry is passed
                    // unchanged to the Alipay SDK.
                    val orderInfo = (model as LinkedTreeMap<*, *>)["order_string"] as String?
                    // 支付宝支付需在子线程中调用
                    val runnable = Runnable {
                        // payV2 blocks until the payment flow ends, which is why it runs inside
                        // this Runnable on a separate thread. The true argument is passed through
                        // to the SDK's loading-indicator option.
                        val alipay = PayTask(this)
                        val result = alipay.payV2(orderInfo, true)
                        val msg = Message()
                        msg.what = 1
                        msg.obj = result
                        mHandler.sendMessage(msg)
                    }
                    val alipayThread = Thread(runnable)
                    alipayThread.start()
                }
            }.setLifecycle(this)
        }
        // A tap on the sheet outside the two option rows closes it without paying.
        inflate.clickWithTrigger {
            pop?.dismiss()
        }
        pop!!.show()
    }
}
