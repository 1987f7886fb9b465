/*
 * Lists BP entries and opens product details from pasted share codes. onCreate builds the adapter
 * and wires item clicks, then loads the BP list and the category list; after layout it checks the
 * clipboard for a share link. Product lookups go through getGoodsInfo, which opens
 * TaoBaoInfoActivity. The picker changes selectRow, which filters getBpList. typeTitle, typeIds
 * and selectRow are shared, and child activities return through onActivityResult with request code
 * 1.
 */
package com.example.tanhuos.ui.taobao

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bigkoo.pickerview.builder.OptionsPickerBuilder
import com.bigkoo.pickerview.listener.CustomListener
import com.bigkoo.pickerview.listener.OnOptionsSelectListener
import com.bigkoo.pickerview.view.OptionsPickerView
import com.example.tanhuos.R
import com.example.tanhuos.api.HttpHelps
import com.example.tanhuos.base.BaseActivity
import com.example.tanhuos.ui.view.clickWithTrigger
import com.example.tanhuos.utils.PreferencesUtil
import com.example.tanhuos.utils.ToolUtil
import com.google.gson.Gson

class TaoBaoInputActivity : BaseActivity() {

    /**
     * Index into typeTitle and typeIds. 0 is the leading placeholder entry, for which getBpList
     * sends no radar_id filter.
     */
    private var selectRow: Int = 0

    /**
     * Built lazily on the first showBrandAlter call and reused after that.
     */
    var pvNoLinkOptions : OptionsPickerView<String> ?= null

    private var type: String = ""

    /**
     * typeTitle and typeIds are parallel lists with the same placeholder at index 0. getBpTypeList
     * appends to both in pairs, so the same index picks a title and its radar_id.
     */
    private var typeTitle: MutableList<String> = mutableListOf("全部")

    private var typeIds: MutableList<String> = mutableListOf("全部")

    private lateinit var adapter: TaoBaoInputAdpter

    private lateinit var linearLayoutManager: LinearLayoutManager

    private lateinit var recyclerview : RecyclerView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tao_bao_input)
        setStatusBarColor()

        findViewById<ImageButton>(R.id.taobao_input_back).clickWithTrigger {
            finish()
        }

        // The `!!` makes a missing "type" extra throw here. type is later forwarded to the cart
        // and info screens and picks the cart dot style in onResume.
        type = intent.getStringExtra("type")!!

        // The adapter starts empty and is given the title of the current selection, which is the
        // placeholder at this point. Data arrives later through refreshAdpter.
        adapter = TaoBaoInputAdpter(type,"",typeTitle[selectRow], mutableListOf<Map<String, Any>>(),this)
        linearLayoutManager = LinearLayoutManager(this)
        linearLayoutManager.orientation = LinearLayoutManager.VERTICAL
        recyclerview = findViewById<RecyclerView>(R.id.taobao_input_recyclerview)
        recyclerview.layoutManager = linearLayoutManager
        recyclerview.adapter = adapter
        adapter.setOnItemClick(object : TaoBaoInputAdpter.OnItemClickListener {
            override fun OnItemClick(
                view: View,
                position: Int,
                code: String,
                brand: Boolean,
                publicTime: String
            ) {
                // Row 0 is the header row. It either opens the category picker or resolves the
                // pasted code through getUrlString; an empty result there makes getGoodsInfo do
                // nothing. Other rows carry a link whose item id follows "id=". For example,
                // "...?id=123" gives "123", and a 'T' in publicTime is turned into a space.
                if(position == 0){
                    if(brand){
                        showBrandAlter(selectRow)
                    }else{
                        val urlString = getUrlString(code)
                        getGoodsInfo(urlString,"")
                    }
                }else{
                    // If no "id=" occurs, indexOf gives -1 and the click is ignored.
                    var i = code.indexOf("id=")
                    if(i>=0){
                        i += 3
                        val string = code.substring(i)
                        getGoodsInfo(string,publicTime.replace("T"," "))
                    }
                }
            }
        })

        findViewById<ImageButton>(R.id.taobao_input_cart).clickWithTrigger {
            val intent = Intent(this, TaoBaoCartActivity::class.java)
            intent.putExtra("type", type)
            startActivityForResult(intent, 1)
        }
        // Both requests are asynchronous and unordered. The picker titles only fill in once
        // getBpTypeList's callback has run.
        getBpList()
        getBpTypeList()
        // 判断剪切板中的淘口令
        this.window.decorView.post { getCopyString() }
    }


    //获取bp单，若选择了分类则按radar_id筛选
    fun getBpList(){
        // With selectRow 0 an empty map is sent, so the server returns the unfiltered list.
        var param = HashMap<String, Any>()
        if(selectRow > 0){
            param = hashMapOf("radar_id" to typeIds[selectRow])
        }
        // The casts assume data.result is a list of maps. A different shape throws inside the
        // success callback.
        HttpHelps.get().get("/calendar/bp_list",param).success {
            it as Map<String, Any?>
            val data = it["data"] as Map<String, Any>
            val result = data["result"] as MutableList<Map<String, Any>>
            adapter.refreshAdpter(result)
        }.error {

        }
    }

    //获取查询单的集合
    fun getBpTypeList(){
        // Each returned entry contributes one name and one radar_id. Calling this again would
        // append duplicates after the existing entries.
        HttpHelps.get().get("/calendar/bp_list/radar",hashMapOf("type" to "5")).success {
            it as Map<String, Any?>
            val data = it["data"] as List<Map<String, Any>>
             for(item in data){
                 typeTitle.add(item["name"].toString())
                 typeIds.add(item["radar_id"].toString())
             }
        }.error {

        }
    }


    //查询商品详情
    fun getGoodsInfo(itemId:String,publicTime:String){
        // An empty id, as returned by getUrlString on failure, skips the request.
        if(itemId.length > 0){
            HttpHelps.get().get("/products/tb_detail", hashMapOf("item_id" to itemId)).success { it ->
                it as Map<String, Any?>
                var jsonObj = ""
                // The payload arrives either as a JSON string or as a Gson LinkedTreeMap. The map
                // case is reserialized, so jsonObj is always JSON text that can be forwarded as
                // the "info" extra. If data is neither, jsonObj stays empty and fromJson yields
                // null, which ends the callback.
                if(it["data"] is String){
                    jsonObj = it["data"].toString()
                }else if(it["data"] != null && it["data"]!!.javaClass.canonicalName == "com.google.gson.internal.LinkedTreeMap"){
                    jsonObj = Gson().toJson( it["data"] as Map<String, Any> )
                }
                var resultMap = Gson().fromJson(jsonObj, Map::class.java) ?: return@success

                // When apiStack is present, the first entry's value is itself a JSON string and is
                // parsed again. The detail screen opens only if that value has a skuCore map with
                // a sku2info key; otherwise nothing happens.
                if(resultMap.keys.contains("apiStack")){
                    val value = (Gson().fromJson(
                        (resultMap["apiStack"] as MutableList<Map<String, Any>>)[0]["value"].toString(),
                        Map::class.java) as Map<String, Any>)
                    val skuCore = value["skuCore"]

                    if( skuCore?.javaClass?.canonicalName == "com.google.gson.internal.LinkedTreeMap"){
                        val skuCoreMap = value["skuCore"] as Map<String, Any>
                        if(skuCoreMap.keys.contains("sku2info")){
                            val intent = Intent(this, TaoBaoInfoActivity::class.java)
                            intent.putExtra("type", type)
                            intent.putExtra("info", jsonObj)
                            val item = value["item"] as Map<String, Any>
                            if(item.keys.contains("itemId")){
                                if(item["itemId"] is String){
                                    intent.putExtra("itemId", item["itemId"].toString())
                                }else{
                                    // Gson reads JSON numbers as Double, so a numeric itemId is
                                    // converted through Long. This avoids text like "6.5E11" and
                                    // gives digits only.
                                    intent.putExtra("itemId", (item["itemId"] as Double).toLong().toString())
                                }

                            }else {
                                // Without item.itemId, the id is read from
                                // diversion.productRecommend.request.params.params, which is
                                // another JSON string. Any missing level along that path throws a
                                // cast error.
                                val productRecommendRequestParamsParams = (((value["diversion"] as Map<String, Any>)["productRecommend"] as Map<String, Any>)["request"] as Map<String, Any>)["params"] as Map<String, Any>
                                if(productRecommendRequestParamsParams.keys.contains("params")){
                                    val params = Gson().fromJson(
                                        productRecommendRequestParamsParams["params"].toString(),
                                        Map::class.java) as Map<String, Any>
                                    intent.putExtra("itemId", (params["itemid"] as Double).toLong().toString())


                                }
                            }
                            // public_time is only sent for list rows. The header path passes "".
                            if(publicTime.length > 0){
                                intent.putExtra("public_time", publicTime)
                            }
                            startActivityForResult(intent, 1)
                        }
                    }
                }else{
                    // Without apiStack, item is read directly from the top-level map. Unlike the
                    // other branch, no sku2info check happens here.
                    val intent = Intent(this, TaoBaoInfoActivity::class.java)
                    intent.putExtra("type", type)
                    intent.putExtra("info", jsonObj)
                    val item = resultMap["item"] as Map<String, Any>
                    if(item.keys.contains("itemId")){
                        if(item["itemId"] is String){
                            intent.putExtra("itemId", item["itemId"].toString())
                        }else{
                            intent.putExtra("itemId", (item["itemId"] as Double).toLong().toString())
                        }
                    }
                    if(publicTime.length > 0){
                        intent.putExtra("public_time", publicTime)
                    }
                    startActivityForResult(intent, 1)
                }
            }.error {

            }
        }
    }

    /**
     * Extracts the share link from pasted text. It copies characters after the prefix until the
     * first space or the end of the text. For example, "abc <prefix>h.X1 rest" gives
     * "<prefix>h.X1".
     */
    fun getUrlString(code:String) : String{
        if(code.contains("https://m.tb.cn/")){
            // The added offset is the prefix length, so i starts on the first character after the
            // prefix.
            var i:Int = code.indexOf("https://m.tb.cn/") + 16
            var j = 1
            var string = "https://m.tb.cn/"
            // 读取到空格或字符串结尾为止
            while (j != 0 && i < code.length){
                // Only a plain space ends the link. Tabs or newlines are copied as part of it.
                if(code.substring(i,i+1) != " "){
                    string += code.substring(i,i+1)
                }else{
                    j = 0
                }
                i += 1
            }
            return string
        }else{
            // With no link, the user sees a toast and "" is returned, which getGoodsInfo treats as
            // nothing to look up.
            ToolUtil.makeToast(this,"淘口令不可用").show()
            return ""
        }
    }


    //根据有无淘口令链接判断
    fun getCopyString(){
        val cm = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // Only the first clip item is checked. A match opens TaoBaoCopyActivity with the full
        // text, and its result comes back through onActivityResult.
        if(cm.primaryClip != null && cm.primaryClip?.getItemAt(0)?.text != null && cm.primaryClip?.getItemAt(0)?.text!!.contains("https://m.tb.cn/")){

            var intent = Intent(this, TaoBaoCopyActivity::class.java)
            intent.putExtra("desc",cm.primaryClip?.getItemAt(0)?.text)
            startActivityForResult(intent, 1)

        }
    }

    /**
     * row preselects the middle column, which holds typeTitle. Confirming stores options2 as the
     * new selectRow, updates the header text and reloads the filtered list.
     */
    private fun showBrandAlter(row : Int) {
        // The picker is built once with the typeTitle list as it stands at that moment, and later
        // calls only move the selection.
        if (pvNoLinkOptions == null){
            pvNoLinkOptions = OptionsPickerBuilder(this, OnOptionsSelectListener { options1, options2, options3, v ->
                selectRow = options2
                adapter.refreshBrandString(typeTitle[selectRow])
                getBpList()
            })
                .setLayoutRes(R.layout.pickerview_taobao_brand_options, CustomListener { v ->
                    val tvFinish = v.findViewById<TextView>(R.id.tv_finish)
                    val ivCancel = v.findViewById<TextView>(R.id.iv_cancel)
                    tvFinish.clickWithTrigger {
                        // returnData fires the OnOptionsSelectListener above before the picker
                        // closes. Cancel only dismisses, so selectRow stays unchanged.
                        pvNoLinkOptions?.returnData()
                        pvNoLinkOptions?.dismiss()
                    }
                    ivCancel.clickWithTrigger {
                        pvNoLinkOptions?.dismiss()
                    }
                })
                .build()

            // The first and third columns are empty, so only the middle column shows data and
            // options1 and options3 are unused.
            pvNoLinkOptions?.setNPicker(listOf() ,typeTitle, listOf())
        }
        pvNoLinkOptions?.setSelectOptions(0, row, 0)
        pvNoLinkOptions?.show()
    }


    //接收结果
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Handles only request code 1 with result code 1; other results leave the screen
        // unchanged. The clipboard is replaced with empty text so the same share code is not
        // offered again when the screen is next created. The returned "desc" is then shown in the
        // adapter.
        if(requestCode == 1 && resultCode == 1){
            val cm = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            cm.setPrimaryClip( ClipData.newPlainText("","") )
            adapter.refreshCopyString( data?.getSerializableExtra("desc").toString())
        }
    }

    /**
     * Runs on every return to the screen, so the cart dot follows changes the cart screen made to
     * the stored value.
     */
    override fun onResume() {
        super.onResume()
        val cartDot = findViewById<TextView>(R.id.taobao_input_cart_dot)
        if(type == "1"){
            cartDot.setBackgroundResource(R.drawable.shape_purple_4dp)
            // A stored cart string of two characters or fewer hides the dot. Type "1" reads BPCART
            // with the purple style, and any other type reads SKIPCART with the blue style.
            if(PreferencesUtil.getString(PreferencesUtil.BPCART,"").length <= 2){
                cartDot.visibility = View.INVISIBLE
            }else{
                cartDot.visibility = View.VISIBLE
            }
        }else{
            cartDot.setBackgroundResource(R.drawable.shape_blue_4dp)
            if(PreferencesUtil.getString(PreferencesUtil.SKIPCART,"")
.length <= 2){
                cartDot.visibility = View.INVISIBLE

            }else{
                cartDot.visibility = View.VISIBLE
            }
        }
    }
}
