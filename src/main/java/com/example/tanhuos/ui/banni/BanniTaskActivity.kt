/*
 * Shows a product's image, name, code and account from intent extras, fetches its size list, and
 * lets the user create a purchase task from the sizes they pick. The fetched "sku" array is kept
 * in sizeData and handed to SizePopAdapter; the dialog's commit button reads each entry's "select"
 * flag back from that same array into selectedSize and the size button label. Creating a task
 * first calls a check endpoint, and only a status of 0 leads to the POST that creates the task and
 * opens TaskDetailActivity with the returned task_id. isLoading blocks repeat taps while that POST
 * is pending.
 */
package com.example.tanhuos.ui.banni

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.example.tanhuos.R
import com.example.tanhuos.api.HttpHelps
import com.example.tanhuos.base.BaseActivity
import com.example.tanhuos.ui.view.clickWithTrigger
import com.example.tanhuos.utils.PreferencesUtil
import com.example.tanhuos.utils.ToolUtil
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.orhanobut.dialogplus.DialogPlus
import com.orhanobut.dialogplus.ViewHolder

class BanniTaskActivity : BaseActivity() {

    private lateinit var agreement : TextView
    private lateinit var sizeBtnView : Button
    private lateinit var createButton : Button
    private var sizePopDialog : DialogPlus? = null
    /**
     * Filled only from the create_task GET response, and the size dialog is built from it only
     * after that response arrives.
     */
    private var sizeData = JsonArray()
    val selectedSize = ArrayList<String>()
    /**
     * Set to true just before the create POST and reset in its finally block, so while it is true,
     * taps on the create button are ignored.
     */
    internal var isLoading = false
    /**
     * Assigned only when all four extras are present, because initView returns before this point
     * otherwise.
     */
    private lateinit var bunnyId : String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_banni_task)
        initView()
    }


    @SuppressLint("SetTextI18n")
    private fun initView() {
        val imgUrl = intent.getStringExtra("img_url")
        val goodsName = intent.getStringExtra("goods_name")
        val goodsCode = intent.getStringExtra("goods_code")
        val bunnyIdExtra = intent.getStringExtra("bunny_id")
        // Any missing or empty extra stops setup here, which leaves the screen with its layout but
        // no data, click handlers or network request.
        if (imgUrl.isNullOrEmpty()) return
        if (goodsName.isNullOrEmpty()) return
        if (goodsCode.isNullOrEmpty()) return
        if (bunnyIdExtra.isNullOrEmpty()) return
        bunnyId = bunnyIdExtra

        agreement = findViewById(R.id.banni_product_agreement)
        ToolUtil.interceptHyperLink(agreement,this)

        Glide.with(this).load(imgUrl).into(findViewById<ImageView>(R.id.banni_product_img))
        findViewById<TextView>(R.id.banni_product_name).text = goodsName
        findViewById<TextView>(R.id.banni_product_code).text = goodsCode
        findViewById<TextView>(R.id.banni_product_roll_num).text = Html.fromHtml("消耗抢购券：<font color='#F72500'>1</font>")
        val account = PreferencesUtil.getString(PreferencesUtil.NIKE_ACCOUNT,"网页登录账号")
        findViewById<TextView>(R.id.banni_product_account).text = "NIKE账号：${account}"

        // The size list arrives asynchronously, so until it does, sizePopDialog stays null and
        // tapping the size button does nothing.
        HttpHelps.get().get_json("/bunny/create_task", hashMapOf(Pair("bunny_id", bunnyId)))
            .success { data ->
                val jsonObject = Gson().fromJson(data, JsonObject::class.java)
                sizeData.addAll(jsonObject.get("sku").asJsonArray)
                createPop()
            }

        sizeBtnView = findViewById(R.id.banni_product_size_btn)
        sizeBtnView.clickWithTrigger {
            showSizePop()
        }

        createButton = findViewById(R.id.banni_product_create_task)
        createButton.clickWithTrigger {
            // At least one size must have been committed through the dialog before the check
            // request is sent.
            if (selectedSize.size <= 0 || isLoading) return@clickWithTrigger

            HttpHelps.get().get_json(
                "/bunny/create_task_check",
                hashMapOf(Pair("account_id",PreferencesUtil.getString(PreferencesUtil.NIKE_ACCOUNT_ID,"-1")))
            ).success { data ->
                val finalData = Gson().fromJson(data,JsonObject::class.java)
                // status: 0 may create, 1 not enough tickets, 2 task limit reached
                when (finalData.get("status").asDouble) {
                    // status is parsed as a Double, so it is matched against 0.0, 1.0 and 2.0, and
                    // any other value falls through with no action.
                    0.0 -> {
                        // The values mix Strings and an ArrayList, hence the cast to
                        // HashMap<String, Any>. If no account ID is stored, "-1" is sent.
                        val hashMap = hashMapOf(
                            Pair("account_id",PreferencesUtil.getString(PreferencesUtil.NIKE_ACCOUNT_ID,"-1")),
                            Pair("bunny_id",bunnyId),
                            Pair("bunny_sku_id_list",selectedSize),
                            Pair("phone","-1")
                        ) as HashMap<String,Any>
                        isLoading = true
                        HttpHelps.get().post_json("/bunny/create_task",hashMap).success { data ->
                            val finalData = Gson().fromJson(data,JsonObject::class.java)
                            val intent = Intent(this, TaskDetailActivity::class.java)
                            intent.putExtra("taskId", finalData.get("task_id").asString)
                            startActivity(intent)
                        }.error {
                            print("fdsf")
                        }.finally {
                            isLoading = false
                        }
                    }
                    1.0 -> {
                        ToolUtil.showPopView(this,R.mipmap.bot_icon_nocard_nor,"当前抢购券不足","去获取"){
                            startActivity(Intent(this,TicketActivity::class.java))
                        }
                    }
                    2.0 -> {
                        ToolUtil.showPopView(this,R.mipmap.bot_icon_nocard_nor,"任务创建已达上限！\nTAN会员任务创建数量上限为3，非会员为1","知道啦！谢谢")
                    }
                }
            }.setLifecycle(this)
        }

    }

    private fun showSizePop() {
        // This is a no-op until createPop has built the dialog.
        sizePopDialog?.show()
    }

    /**
     * Runs after each successful size fetch and builds a four-column grid over sizeData for the
     * dialog content.
     */
    private fun createPop() {
        val context = this
        val contentView = LayoutInflater.from(context).inflate(R.layout.banni_size_pop, null, false)
        val recyclerview = contentView.findViewById<RecyclerView>(R.id.banni_size_recycler)
        recyclerview.layoutManager = GridLayoutManager(context, 4)
        recyclerview.adapter = SizePopAdapter(context, sizeData)
        sizePopDialog = DialogPlus.newDialog(context)
            .setContentHolder(ViewHolder(contentView))
            .setOverlayBackgroundResource(R.color.WhiteColorTranspant)
            .setContentBackgroundResource(R.color.transparent)
            .create()
        contentView.findViewById<View>(R.id.banni_size_pop_cancel).clickWithTrigger {
            sizePopDialog?.dismiss()
        }
        // selectedSize is rebuilt from scratch on each commit so that deselected sizes drop out.
        // For example, entries {size "42", select true, first true} and {size "43", select true,
        // first false} give the label "42(优选)、43" and two SKU IDs.
        contentView.findViewById<View>(R.id.banni_size_pop_commit).clickWithTrigger {
            sizePopDialog?.dismiss()
            val arrayList = ArrayList<String>()
            this.selectedSize.clear()
            for (x in sizeData) {
                if(x.asJsonObject.get("select").asBoolean){
                    this.selectedSize.add(x.asJsonObject.get("bunny_sku_id").asString)
                    if(x.asJsonObject.get("first").asBoolean){
                        arrayList.add(x.asJsonObject.get("size").asString + "(优选)")
                    }else{
                        arrayList.add(x.asJsonObject.get("size").asString)
                    }
                }
            }
            // An empty selection restores the default label and disables the create button.
            if (arrayList.isEmpty()) {
                sizeBtnView.text = "选择尺码"
                createButton.isEnabled = false
            } else {
                sizeBtnView.text = arrayList.joinToString("、")
                createButton.isEnabled = true
            }
        }
    }
}
