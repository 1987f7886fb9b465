/*
 * Drives a two-part screen: position 0 is a header that sets up and runs a timed jump into the
 * Taobao or Tmall order page, and the remaining rows show the products from list. The header reads
 * the shared fields skipTime and deviationText on every click, and refreshSkipTime and the
 * deviation picker change them and rebind the header. Starting the task turns the target minute
 * plus the signed deviation into a CountDownTimer, which ends by calling skip(). skip() builds a
 * single-item or multi-item buy link from list and hands it to SkipUtil.skip. showPopView times
 * one GET request to the shop homepage so the user can pick an offset.
 */
package com.example.tanhuos.ui.taobao

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.os.CountDownTimer
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bigkoo.pickerview.builder.OptionsPickerBuilder
import com.bigkoo.pickerview.view.OptionsPickerView
import com.bumptech.glide.Glide
import com.example.tanhuos.R
import com.example.tanhuos.api.ResponseBody
import com.example.tanhuos.ui.view.IosBottomListWindow
import com.example.tanhuos.ui.view.PrettyImageView
import com.example.tanhuos.ui.view.clickWithTrigger
import com.example.tanhuos.utils.PreferencesUtil
import com.example.tanhuos.utils.SkipUtil
import com.example.tanhuos.utils.ToolUtil
import com.orhanobut.dialogplus.DialogPlus
import com.orhanobut.dialogplus.ViewHolder
import com.rayhahah.library.core.EHttp
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Random

/**
 * type "1" selects Taobao links and texts, and any other value selects Tmall. skipTime must match
 * "yyyy/MM/dd HH:mm" when it is not empty. Each map in list is read for the keys name, desc,
 * price, sum, img, itemid and skuid.
 */
class TaoBaoSkipAdpter(var type: String, var skipTime: String, var deviationText: String, var list: List<Map<String, Any>>, var context: Context) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Dereferenced with !! in the click handlers, so setOnItemClick must be called before the user
     * taps a row or the header time row.
     */
    var onClick: OnItemClickListener? = null
    /**
     * Holds only the latest countdown started from the header, so that the reset dialog can cancel
     * it.
     */
    var timer: CountDownTimer? = null
    /**
     * Built on first use in showDeviationAlter and then reused, so its wheel data is set only
     * once.
     */
    var pvNoLinkOptions: OptionsPickerView<String>? = null
    /**
     * Picker wheel indexes for the deviation: myOptions1 is the direction (0 = 提前 (earlier), 1 =
     * 延迟 (later)), myOptions2 is the hundreds part and myOptions3 is the last two digits, both in
     * 0..99.
     */
    var myOptions1 = 0
    var myOptions2 = 0
    var myOptions3 = 0
    fun setOnItemClick(onItemClickListener: OnItemClickListener) {
        onClick = onItemClickListener
    }

    /**
     * Header listeners are attached here, once per created holder, and each listener reads the
     * adapter fields only when it is clicked.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val itemView: View
        when (viewType) {
            0 -> {
                itemView =
                    LayoutInflater.from(context)
                        .inflate(R.layout.taobao_skip_header_layout, parent, false)
                // Jumps at once with the current list and does not wait for any timer.
                itemView.findViewById<TextView>(R.id.taobao_skip_header_test_skip).clickWithTrigger {
                    skip()
                }
                // Passes the tag set in onBindViewHolder, which is 0 for the header.
                itemView.findViewById<LinearLayout>(R.id.taobao_skip_header_time).clickWithTrigger {
                    onClick!!.OnItemClick(
                        itemView,
                        itemView.tag as Int
                    )
                }
                // deviationText has the form "提前123ms" / "延迟123ms": drop the two-char prefix and the "ms" suffix
                if (deviationText.contains("延迟")||deviationText.contains("提前")){
                    // Seeds the picker indexes from the incoming text only when the header is
                    // created; after that, the picker callback keeps them in step.
                    myOptions1=if (deviationText.contains("延迟")){
                        1
                    }else{
                        0
                    }
                    // For example, "提前123ms" gives 123, which splits into myOptions2 = 1 and
                    // myOptions3 = 23, matching the two wheels of showDeviationAlter.
                    myOptions2=deviationText.substring(2,deviationText.length-2).toInt()/100
                    myOptions3=deviationText.substring(2,deviationText.length-2).toInt()%100
                }
                // Opens the picker at the remembered indexes so that it shows the deviation
                // currently in effect.
                itemView.findViewById<LinearLayout>(R.id.taobao_skip_header_deviation)
                    .clickWithTrigger {showDeviationAlter(myOptions1,myOptions2,myOptions3);}
                // Opens the latency check dialog.
                itemView.findViewById<TextView>(R.id.taobao_skip_header_ping).clickWithTrigger {
                    showPopView()
                }
                itemView.findViewById<TextView>(R.id.taobao_skip_header_start_task)
                    .clickWithTrigger {
                        // Both branches only show a toast and leave the header layout unchanged.
                        if (skipTime.isEmpty()) {
                            ToolUtil.makeToast(context, "请设置跳转时间").show()
                        } else {
                            // The pattern has minute precision, so the target is the start of that
                            // minute. parse throws if skipTime does not match the pattern.
                            val format = SimpleDateFormat("yyyy/MM/dd HH:mm")
                            var diff =
                                format.parse(skipTime).time - Calendar.getInstance().timeInMillis
                            // Earlier (提前) shortens the wait and later (延迟) lengthens it. For
                            // example, with a target of 20:00, a current time of 19:59:00.000 and
                            // "提前300ms", diff is 60000 - 300 = 59700.
                            if (deviationText.contains("提前")){
                                diff-=deviationText.substring(2,deviationText.length-2).toInt()
                            }else if (deviationText.contains("延迟")){
                                diff+=deviationText.substring(2,deviationText.length-2).toInt()
                            }
                            // A target that is already past after the offset is applied is
                            // rejected before any view changes.
                            if (diff < 0) {
                                ToolUtil.makeToast(context, "请设置大于当前时间").show()
                            } else {
                                // Seeds the countdown label with the full wait in milliseconds,
                                // and onTick then counts down from this text.
                                itemView.findViewById<TextView>(R.id.taobao_skip_header_down_time_text).text =
                                    diff.toString()
                                itemView.findViewById<LinearLayout>(R.id.taobao_skip_header_config).visibility =
                                    View.INVISIBLE
                                itemView.findViewById<LinearLayout>(R.id.taobao_skip_header_down_time).visibility =
                                    View.VISIBLE
                                itemView.findViewById<TextView>(R.id.taobao_skip_header_start_task).visibility =
                                    View.INVISIBLE
                                itemView.findViewById<LinearLayout>(R.id.taobao_skip_header_restart).visibility =
                                    View.VISIBLE
                                // The restart label falls back to 不偏移 (no offset) when there is no
                                // deviation, in the same way as onBindViewHolder.
                                var deviateText = deviationText
                                if (deviationText.isEmpty()){
                                    deviateText="不偏移"
                                }
                                itemView.findViewById<TextView>(R.id.taobao_skip_header_restart_text).text =
                                    skipTime+"（${deviateText}）"
                                // Both branches store the current deviation under DEVIATIONTIME,
                                // and an empty string is stored when no offset is set.
                                if (deviationText.isNotEmpty()){
                                    PreferencesUtil.saveValue(PreferencesUtil.DEVIATIONTIME,deviationText)
                                }else{
                                    PreferencesUtil.saveValue(PreferencesUtil.DEVIATIONTIME,"")
                                }
                                // The timer ticks every 100 ms and finishes after diff ms, and
                                // finishing is what triggers the jump.
                                timer = object : CountDownTimer(diff, 100) {
                                    // Sets the label to zero before jumping, because the label is
                                    // driven by the tick arithmetic and not by the real remaining
                                    // time.
                                    override fun onFinish() {
                                        itemView.findViewById<TextView>(R.id.taobao_skip_header_down_time_text).text =
                                            "0"
                                        skip()
                                    }

                                    // Works from the shown number, not from millisUntilFinished:
                                    // it strips the last two digits, subtracts 100 and adds a
                                    // random 0..99. For example, "5037" becomes 4900 plus a value
                                    // in 0..99.
                                    override fun onTick(millisUntilFinished: Long) {
                                        itemView.findViewById<TextView>(R.id.taobao_skip_header_down_time_text).text =
                                            (itemView.findViewById<TextView>(R.id.taobao_skip_header_down_time_text).text.toString()
                                                .toInt() - itemView.findViewById<TextView>(R.id.taobao_skip_header_down_time_text).text.toString()
                                                .toInt() % 100 - 100 + Random().nextInt(100)).toString()
                                    }

                                }.start()
                            }
                        }
                    }
                // Confirming cancels the pending timer and swaps the header back to its
                // configuration state. skipTime and deviationText are left as they are.
                itemView.findViewById<LinearLayout>(R.id.taobao_skip_header_restart)
                    .clickWithTrigger {
                        IosBottomListWindow(context as Activity).setTitle("是否重置跳转？")
                            .setItem("确定", context.resources.getColor(R.color.RedColor),
                                {
                                    // The safe call covers a reset that happens before any timer
                                    // has been started.
                                    timer?.cancel()
                                    itemView.findViewById<LinearLayout>(R.id.taobao_skip_header_config).visibility =
                                        View.VISIBLE
                                    itemView.findViewById<LinearLayout>(R.id.taobao_skip_header_down_time).visibility =
                                        View.INVISIBLE
                                    itemView.findViewById<TextView>(R.id.taobao_skip_header_start_task).visibility =
                                        View.VISIBLE
                                    itemView.findViewById<LinearLayout>(R.id.taobao_skip_header_restart).visibility =
                                        View.INVISIBLE
                                })
                            .setCancelButton("取消", context.resources.getColor(R.color.BlackColor))
                            .show()
                    }
                return Holder(itemView)
            }
            else -> {
                itemView = LayoutInflater.from(context)
                    .inflate(R.layout.taobao_skip_item_layout, parent, false)
                val holder = Holder(itemView)
                // Reads the tag when clicked, so the listener gets the position from the most
                // recent bind.
                itemView.clickWithTrigger { onClick!!.OnItemClick(itemView, itemView.tag as Int) }
                return holder
            }
        }
    }

    /**
     * Adds one for the header row, so an empty list still shows the header.
     */
    override fun getItemCount(): Int {
        return list.size + 1
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        // The tag carries the position to the click listeners set up in onCreateViewHolder.
        viewHolder.itemView.tag = position
        // When skipTime or deviationText is empty, the header shows a greyed placeholder text.
        if (position == 0) {
            val text = viewHolder.itemView.findViewById<TextView>(R.id.taobao_skip_header_skipTime_text)
            if (skipTime.isNotEmpty()){
                text.text = skipTime
                text.setTextColor(context.resources.getColor(R.color.BlackColor))
            }else{
                text.text = "未设置"
                text.setTextColor(context.resources.getColor(R.color.GraryTooHeavyColor))
            }
            val deviation = viewHolder.itemView.findViewById<TextView>(R.id.taobao_skip_header_deviation_text)
            if (deviationText.isNotEmpty()){
                deviation.text = deviationText
                deviation.setTextColor(context.resources.getColor(R.color.BlackColor))
            }else{
                deviation.text = "不偏移"
                deviation.setTextColor(context.resources.getColor(R.color.GraryTooHeavyColor))
            }
        } else {
            // Rows are shifted by one because the header takes position 0.
            viewHolder.itemView.findViewById<TextView>(R.id.taobao_skip_item_title).text =
                list[position - 1]["name"].toString()
            viewHolder.itemView.findViewById<TextView>(R.id.taobao_skip_item_desc).text =
                list[position - 1]["desc"].toString() + "   ¥" + list[position - 1]["price"].toString()+ "   数量：" + list[position - 1]["sum"]
            // The image URL is the map's "img" value converted with toString.
            Glide.with(context).load(list[position - 1]["img"].toString())
                .into(viewHolder.itemView.findViewById<PrettyImageView>(R.id.taobao_skip_item_img)!!)
        }
    }

    class Holder(itemView: View) : RecyclerView.ViewHolder(itemView)
    /**
     * Gets the clicked view and its adapter position, which is 0 for the header time row.
     */
    interface OnItemClickListener {
        fun OnItemClick(view: View, position: Int)
    }

    /**
     * Shows a dialog that times one GET request to the shop homepage, from the moment of the click
     * until the callback given to go runs, and shows the result in the start button.
     */
    @Suppress("DEPRECATION")
    @SuppressLint("SetTextI18n")
    fun showPopView() {
        val view = LayoutInflater.from(context).inflate(R.layout.taobao_ping_pop, null, false)
        val title = view.findViewById<TextView>(R.id.taobao_ping_pop_title)
        val desc = view.findViewById<TextView>(R.id.taobao_ping_pop_desc)
        val startButton = view.findViewById<TextView>(R.id.taobao_ping_pop_start)
        val restartButton = view.findViewById<TextView>(R.id.taobao_ping_pop_restart)
        val progressBar = view.findViewById<ProgressBar>(R.id.taobao_ping_progress)
        // The title and note text follow the same type test as the URLs and skip().
        if (type == "1") {
            title.text = "淘宝时间校准"
            desc.text = "本工具仅提供本地时间与淘宝时间的校准作用。由于移动设备性能存在较大差异，由探火App跳转至目标App需耗费几十至几百毫秒不等的时间，需自行评估后，结合校准时间计算偏移时间。"
        } else {
            title.text = "天猫时间校准"
            desc.text = "本工具仅提供本地时间与天猫时间的校准作用。由于移动设备性能存在较大差异，由探火App跳转至目标App需耗费几十至几百毫秒不等的时间，需自行评估后，结合校准时间校准计算偏移时间。"
        }
        // Tapping anywhere on the content view dismisses the dialog.
        val dialog = DialogPlus.newDialog(context).setContentHolder(ViewHolder(view))
            .setOverlayBackgroundResource(R.color.WhiteColorTranspant)
            .setContentBackgroundResource(R.color.transparent).create()
        // Clears the label and shows the progress bar while the request runs; the callback given
        // to go then writes the time and hides the bar.
        startButton.clickWithTrigger {
            val url = if (type == "1") "https://www.taobao.com" else "https://www.tmall.com"
            startButton.text = ""
            progressBar.visibility=View.VISIBLE
            // s is taken just before the request is sent, so the measured time includes building
            // and sending the request.
            val s = Calendar.getInstance().timeInMillis
            EHttp {
                baseUrl = url
                src = "/"
                type = "GET"
            }.go<ResponseBody>({
                // Elapsed wall-clock milliseconds between the tap and the callback.
                val e = Calendar.getInstance().timeInMillis
                startButton.text = "延迟 ${e - s}ms"
                restartButton.visibility=View.VISIBLE
                progressBar.visibility=View.INVISIBLE
            })
        }
        // Runs the same measurement again and overwrites the previous result.
        restartButton.clickWithTrigger {
            val url = if (type == "1") "https://www.taobao.com" else "https://www.tmall.com"
            startButton.text = ""
            progressBar.visibility=View.VISIBLE
            val s = Calendar.getInstance().timeInMillis
            EHttp {
                baseUrl = url
                src = "/"
                type = "GET"
            }.go<ResponseBody>({
                val e = Calendar.getInstance().timeInMillis
                startButton.text = "延迟 ${e - s}ms"
                restartButton.visibility=View.VISIBLE
                progressBar.visibility=View.INVISIBLE
            })
        }
        // Tapping anywhere on the content view dismisses the dialog.
        view.clickWithTrigger {
            dialog.dismiss()
        }
        dialog.show()
    }
    /**
     * Shows a three-wheel picker for direction, hundreds (0..99) and last two digits (00..99),
     * which allows offsets up to 9999 ms.
     */
    private fun showDeviationAlter(option1:Int,option2:Int,option3:Int) {
        val options2list=ArrayList<String>()
        val options3list=ArrayList<String>()
        // The third wheel is zero-padded so that joining it after the hundreds keeps two digits.
        for (i:Int in 0..99){
            options2list.add(i.toString())
            if (i<10){
                options3list.add("0"+i.toString())
            }else{
                options3list.add(i.toString())
            }
        }
        // The callback is built on the first call only and writes to the adapter fields, not to
        // this call's arguments.
        if (pvNoLinkOptions == null) {
            pvNoLinkOptions= OptionsPickerBuilder(
                context,
                { options1: Int, options2: Int, options3: Int, _ ->
                    var optionBuilderText=""
                    myOptions1=options1
                    myOptions2=options2
                    myOptions3=options3
                    // The hundreds part is prefixed only when it is non-zero. For example, 12 and
                    // "03" give "1203", while 0 and "05" give "05", which becomes 5.
                    if (options2 > 0) optionBuilderText = optionBuilderText + options2list[options2]
                    optionBuilderText=optionBuilderText + options3list[options3]

                    // A total of zero becomes an empty string, which the header shows as 不偏移 (no
                    // offset) and which the start handler treats as no shift.
                    optionBuilderText=if (optionBuilderText.toInt()!=0){
                        if (options1==0){
                            "提前"+optionBuilderText.toInt().toString()+"ms"
                        }else{
                            "延迟"+optionBuilderText.toInt().toString()+"ms"
                        }
                    }else{
                        ""
                    }
                    // Rebinding the header shows the new text, and the start handler reads this
                    // field when it is clicked.
                    deviationText=optionBuilderText
                    notifyItemChanged(0)
                }   )
                .setLayoutRes(R.layout.pickerview_deviation_options, DeviationOptionsCustomListener(this))
                .build()
            // The wheels are filled once, together with the picker.
            pvNoLinkOptions?.setNPicker(listOf("提前","延迟"),options2list,options3list)
        }
        // Re-selects the given indexes each time before showing, because the picker instance is
        // reused.
        pvNoLinkOptions?.setSelectOptions(option1,option2,option3)
        pvNoLinkOptions?.show()
    }

    /**
     * Builds the order deep link from list and passes it to SkipUtil.skip. The link is in Taobao
     * or Tmall form, depending on type.
     */
    fun skip(){
        // One item goes to the direct buy page, where skuId is added only when the map has a
        // skuid.
        if (list.size==1){
            val url=
                    if(type=="1"){
                        if (list.first()["skuid"] != null) {
                            "taobao://h5.m.taobao.com/cart/order.html?itemId=${list.first()["itemid"].toString()}&item_num_id=${list.first()["itemid"].toString()}&_input_charset=utf-8&buyNow=true&v=0&skuId=${list.first()["skuid"]}&quantity=${list.first()["sum"].toString()}"
                        }else{
                            "taobao://h5.m.taobao.com/cart/order.html?itemId=${list.first()["itemid"].toString()}&item_num_id=${list.first()["itemid"].toString()}&_input_charset=utf-8&buyNow=true&v=0&quantity=${list.first()["sum"].toString()}"
                        }
                    }else{
                        "tmall://tmallclient/?" +
                                (if (list.first()["skuid"] != null) {
                                    "{\"action\":\"link:url=https://buy.m.tmall.com/order/confirmOrderWap.htm?itemId=${list.first()["itemid"].toString()}&skuId=${list.first()["skuid"].toString()}&quantity=${list.first()["sum"].toString()}&buyNow=true&_input_charset=utf-8\"}"
                                }else{
                                    "{\"action\":\"link:url=https://buy.m.tmall.com/order/confirmOrderWap.htm?itemId=${list.first()["itemid"].toString()}&quantity=${list.first()["sum"].toString()}&buyNow=true&_input_charset=utf-8\"}"
                                }).replace("\"","%22").replace("{","%7B").replace("}","%7D").replace("[","%5B").replace("]","%5D")
                    }
            // Passes the URL with an empty second element.
            SkipUtil.skip("3", listOf(url,""),context)
        }else{
            // Several items are packed into a single combined order link.
            val url=
                    if(type=="1"){
                        // Each entry is itemid_sum_skuid, or itemid_sum when there is no skuid,
                        // and entries are separated by commas. For example, (111, 2, 9) and (222,
                        // 1, none) give "111_2_9,222_1," before the trim.
                        var prams = "taobao://h5.m.taobao.com/cart/order.html?buyParam="
                        for (i: Int in 0..list.size - 1) {
                            prams = prams + "${list[i]["itemid"]}_"
                            // Whether a skuid exists decides the separator here, and the skuid
                            // line below then closes the entry with a comma.
                            prams = prams + "${list[i]["sum"]}" + if (list[i]["skuid"] != null) "_" else ","
                            if (list[i]["skuid"] != null) {
                                prams = prams + "${list[i]["skuid"]},"
                            }
                        }
                        // Drops the trailing comma of the last entry.
                        prams.substring(0,prams.length-1)
                    }else{
                        // Builds {"items":[{"itemId":"..","skuId":"..","quantity":n},...]}, where
                        // skuId is present only for maps that have one and quantity is left
                        // unquoted.
                        var productString="{"
                        productString+="\"items\":["
                        for (i: Int in 0..list.size - 1) {
                            productString += "{"
                            productString += "\"itemId\":\"${list[i]["itemid"]}\","
                            if (list[i]["skuid"] != null) {
                                productString += "\"skuId\":\"${list[i]["skuid"]}\","
                            }
                            productString += "\"quantity\":${list[i]["sum"]}},"
                        }
                        // Removes the comma after the last item object before the array is closed.
                        productString = productString.substring(0, productString.length - 1)
                        productString += "]}"
                        "tmall://tmallclient/?" +
                                "{\"action\":\"link:url=https://buy.m.tmall.com/order/confirm_order_wap.htm?hex=n&cart_param=$productString\"}"
                                    .replace("\"","%22").replace("{","%7B").replace("}","%7D")
                                    .replace("[","%5B").replace("]","%5D")
                    }
            // Passes the URL with an empty second element.
            SkipUtil.skip("3", listOf(url,""),context)
        }
    }
    /**
     * Updates the target minute and rebinds only the header, so a countdown that is already
     * running keeps its old target.
     */
    fun refreshSkipTime(time:String){
        skipTime=time
        notifyItemChanged(0)
    }

    /**
     * 0 marks the header layout and 1 marks a product row, matching the branches in
     * onCreateViewHolder.
     */
    override fun getItemViewType(position: Int): Int {
        if (position==0){
            return 0
        }
        return 1
    }
}
