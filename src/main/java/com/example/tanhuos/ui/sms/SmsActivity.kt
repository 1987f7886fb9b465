/*
 * Lets the user build a registration text message by choosing a product, one of its message
 * channels, a saved contact and a size, then hands a prefilled SMS to the system messaging app.
 * Products and their channels come from /user/draw_sms into goodslist. The indices position and
 * channel_position point into that list and into the chosen product's msg_channels, and child
 * screens report new indices back through onActivityResult. On each resume the user level is
 * fetched first and the contact list only after it, so contact styling uses the level from that
 * same resume. checkAllinfo reads the selected contact (idString), the size field and the chosen
 * channel to enable the send button and to assemble the message body, whose field order and
 * separators come from the channel's key_names.
 */
package com.example.tanhuos.ui.sms

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.bumptech.glide.Glide
import com.example.tanhuos.R
import com.example.tanhuos.api.Api
import com.example.tanhuos.api.HttpHelps
import com.example.tanhuos.base.BaseActivity
import com.example.tanhuos.ui.home.FlowLayout
import com.example.tanhuos.ui.view.clickWithTrigger
import com.example.tanhuos.utils.ToolUtil
import com.google.gson.Gson

/**
 * All product, channel and contact data are untyped maps from HttpHelps, so every read casts, and
 * a missing or differently shaped key throws at that point.
 */
class SmsActivity : BaseActivity() {
    /**
     * Index into goodslist of the chosen product; it starts at 0 and is set by getSMS or by the
     * goods selector's result.
     */
    private var position = 0       //商品选择
    /**
     * Index into the msg_channels of goodslist[position]; it only has meaning after a channel was
     * chosen, and it keeps its value when onActivityResult switches product.
     */
    private var channel_position = 0
    /**
     * Each entry holds a product map and a msg_channels list.
     */
    private var goodslist = listOf<MutableMap<String, Any>>()
    /**
     * Reloaded on every resume through getUserInfo.
     */
    var contactlist = listOf<MutableMap<String, Any>>()
    /**
     * Above 0 lets the user send with any contact and add beyond three; at 0 only the first two
     * contacts can send.
     */
    var userlevel: Double = 0.0
    /**
     * Id of the selected contact as text; it stays empty until getContactInfo picks the first
     * contact, and it is kept across reloads while that id still exists.
     */
    var idString = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sms)

        findViewById<ImageButton>(R.id.sms_back).clickWithTrigger {
            finish()
        }
        //修改联系人
        findViewById<LinearLayout>(R.id.sms_contact_update).clickWithTrigger {
            // Opens the editor only for the contact whose raw id value equals idString; with no
            // matching entry nothing opens.
            val intent = Intent(this, SmsContactInfoActivity::class.java)
            for (item in contactlist) {
                if (item["id"] == idString) {
                    intent.putExtra("info", Gson().toJson(item))
                    // Request code 1 is shared with the goods selector, the add-contact screen and
                    // the size help, and onActivityResult treats only result code 1 under it as a
                    // product choice.
                    startActivityForResult(intent, 1)
                    break
                }
            }

        }
        //商品选择
        findViewById<LinearLayout>(R.id.sms_goods_select).clickWithTrigger {
            // The selector is given no data from here; the guard only keeps it closed while
            // goodslist is still empty or failed to load.
            if (goodslist.count() > 0) {
                val intent = Intent(this, SmsGoodSelectActivity::class.java)
                startActivityForResult(intent, 1)
            } else {
                ToolUtil.makeToast(this, "暂无可登记商品").show()
            }

        }
        // 渠道供应商选择
        findViewById<LinearLayout>(R.id.sms_goods_channel_select).clickWithTrigger {
            val intent = Intent(this, SmsChannelSelectActivity::class.java)
            // Passes the chosen product's channels as JSON; goodslist must already hold an entry
            // at position or this lookup throws.
            intent.putExtra("channels", Gson().toJson(goodslist[position]["msg_channels"]))
            // Request code 2 with result code 2 brings back channel_position.
            startActivityForResult(intent, 2)
        }

        //尺码说明
        findViewById<ImageView>(R.id.sms_size_question).clickWithTrigger {
            val intent = Intent(this, SmsQuestionActivity::class.java)
            intent.putExtra(
                "name",
                "填写说明"
            )
            intent.putExtra(
                "desc",
                "尺码 常会因为登记商品的发售信息的不同而需要变更，请详细阅读提示尺码范围准确填写。"
            )
            intent.putExtra("bold", Gson().toJson(listOf("尺码")))
            startActivityForResult(intent, 1)
            overridePendingTransition(R.anim.bottom_in, R.anim.bottom_silent)
        }


        //尺码
        findViewById<EditText>(R.id.sms_goods_channel_sizeedit).let {
            it.addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable) {}
                override fun beforeTextChanged(
                    s: CharSequence,
                    start: Int,
                    count: Int,
                    after: Int
                ) {
                }

                // Every keystroke re-runs checkAllinfo so the send button's tint and its captured
                // contact index follow the size text.
                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                    checkAllinfo()
                }
            })
        }
        // Both contact areas start hidden, and getContactInfo shows exactly one of them once
        // contacts load.
        findViewById<LinearLayout>(R.id.sms_add_contact).visibility = View.GONE
        findViewById<LinearLayout>(R.id.sms_add_contact).clickWithTrigger {
            val intent = Intent(this, SmsContactInfoActivity::class.java)
            startActivityForResult(intent, 1)
        }
        findViewById<LinearLayout>(R.id.sms_contactview).visibility = View.GONE

        // A goodId or smsId extra preselects a product, or a channel together with its product,
        // through getSMS.
        if (intent.getStringExtra("smsId") != null || intent.getStringExtra("goodId") != null) {
            getSMS()

        }
        // Runs even when getSMS ran; both requests assign goodslist from the same endpoint and
        // neither waits for the other.
        getSmsData()
    }

    /**
     * Loads the product list without touching any view; a failed request leaves goodslist as it
     * was.
     */
    fun getSmsData() {
        HttpHelps.get().get("/user/draw_sms").success {
            @Suppress("UNCHECKED_CAST")
            goodslist = it as List<MutableMap<String, Any>>
        }.error({})
    }

    /**
     * Fetches the product list and in the same callback preselects from the launch extras: goodId
     * is matched against each product's product_id, smsId against each channel id inside any
     * product's msg_channels. goodId wins when both are set, because the smsId branch runs only
     * without it.
     */
    fun getSMS() {
        HttpHelps.get().get("/user/draw_sms").success {
            @Suppress("UNCHECKED_CAST")
            goodslist = it as List<MutableMap<String, Any>>

            // Every product is checked and the loop never breaks, so when several match, the last
            // match's index ends up in position.
            goodslist.forEachIndexed { index, item ->
                if (intent.getStringExtra("goodId") != null) {
                    if ((item["product"] as MutableMap<*, *>)["product_id"].toString() == intent.getStringExtra(
                            "goodId"
                        )
                    ) {
                        position = index
                        findViewById<LinearLayout>(R.id.sms_goods_info).visibility = View.VISIBLE
                        // Shows the first image URL; an empty img_urls list throws here.
                        Glide.with(this)
                            .load(
                                ((goodslist[position]["product"] as MutableMap<*, *>)["img_urls"] as MutableList<*>).first()
                                    .toString()
                            )
                            .into(findViewById<ImageView>(R.id.sms_goods_goods_img))
                        findViewById<TextView>(R.id.sms_goods_goods_name).text =
                            (goodslist[position]["product"] as MutableMap<*, *>)["name"].toString()
                        findViewById<TextView>(R.id.sms_goods_goodcode).text =
                            (goodslist[position]["product"] as MutableMap<*, *>)["goods_code"].toString()
//                        空数据
                        findViewById<LinearLayout>(R.id.sms_goods_channel_layout).visibility =
                            View.VISIBLE
                        // Preselecting only a product clears any earlier channel: channel details
                        // and the size row are hidden, and the size and remark texts are emptied.
                        findViewById<LinearLayout>(R.id.sms_goods_channel_channelinfo).visibility =
                            View.GONE
                        findViewById<LinearLayout>(R.id.sms_goods_channel_sizeview).visibility =
                            View.GONE
                        findViewById<EditText>(R.id.sms_goods_channel_sizeedit).setText("")
                        findViewById<TextView>(R.id.sms_remark).text = ""
                    }
                } else if (intent.getStringExtra("smsId") != null) {
                    // Walks this product's channel indices; an empty msg_channels gives the range
                    // 0..-1, which runs no step.
                    @Suppress("LoopToCallChain")
                    for (i in 0..(item["msg_channels"] as MutableList<*>).size - 1) {
                        if ((item["msg_channels"] as List<Map<*, *>>)[i]["id"].toString() == intent.getStringExtra(
                                "smsId"
                            )
                        ) {
                            position = index
                            findViewById<LinearLayout>(R.id.sms_goods_info).visibility =
                                View.VISIBLE

                            Glide.with(this)
                                .load(
                                    ((goodslist[position]["product"] as MutableMap<*, *>)["img_urls"] as MutableList<*>).first()
                                        .toString()
                                )
                                .into(findViewById<ImageView>(R.id.sms_goods_goods_img))
                            findViewById<TextView>(R.id.sms_goods_goods_name).text =
                                (goodslist[position]["product"] as MutableMap<*, *>)["name"].toString()
                            findViewById<TextView>(R.id.sms_goods_goodcode).text =
                                (goodslist[position]["product"] as MutableMap<*, *>)["goods_code"].toString();
                            findViewById<LinearLayout>(R.id.sms_goods_channel_layout).visibility =
                                View.VISIBLE

                            // Set before the channel views below, which all read
                            // goodslist[position] and channel_position.
                            channel_position = i

                            findViewById<LinearLayout>(R.id.sms_goods_channel_channelinfo).visibility =
                                View.VISIBLE
                            Glide.with(this)
                                .load((goodslist[position]["msg_channels"] as List<Map<*, *>>)[channel_position]["avatar"].toString()).into(
                                    findViewById<ImageView>(R.id.sms_goods_channel_channelinfo_img)
                                )
                            findViewById<TextView>(R.id.sms_goods_channel_channelinfo_name).text =
                                (goodslist[position]["msg_channels"] as List<Map<*, *>>)[channel_position]["name"].toString()
                            findViewById<LinearLayout>(R.id.sms_goods_channel_sizeview).visibility =
                                View.VISIBLE
                            // The same-day check compares the first ten characters, the yyyy-MM-dd
                            // part, of begin_time and end_time; each time string needs at least 16
                            // characters for the substrings below.
                            if (((goodslist[position]["msg_channels"] as List<Map<*, *>>)[channel_position]["begin_time"].toString().substring(
                                    0,
                                    10
                                ) == (goodslist[position]["msg_channels"] as List<Map<*, *>>)[channel_position]["end_time"].toString().substring(
                                    0,
                                    10
                                ))
                            ) {
                                // Same day: the date is shown once, so begin yyyy-MM-dd 09:30 and
                                // end 18:00 become yyyy年MM月dd日 09:30 ~ 18:00, the two replaceFirst
                                // calls turning the first dash into 年 and the second into 月.
                                findViewById<TextView>(R.id.sms_goods_channel_channelinfo_time).text =
                                    (goodslist[position]["msg_channels"] as List<Map<*, *>>)[channel_position]["begin_time"].toString()
                                        .substring(0, 10).replaceFirst("-", "年").replaceFirst(
                                            "-",
                                            "月"
                                        ).plus("日") + " " +
                                            (goodslist[position]["msg_channels"] as List<Map<*, *>>)[channel_position]["begin_time"].toString()
                                                .substring(
                                                    11,
                                                    16
                                                ) + " ~ " + (goodslist[position]["msg_channels"] as List<Map<*, *>>)[channel_position]["end_time"].toString()
                                            .substring(11, 16)

                            } else {
                                // Different days: each end gets its own date, as yyyy年MM月dd日 09:30
                                // ~ yyyy年MM月dd日 18:00.
                                findViewById<TextView>(R.id.sms_goods_channel_channelinfo_time).text =
                                    (goodslist[position]["msg_channels"] as List<Map<*, *>>)[channel_position]["begin_time"].toString()
                                        .substring(0, 10).replaceFirst("-", "年").replaceFirst(
                                            "-",
                                            "月"
                                        ).plus("日") + " " +
                                            (goodslist[position]["msg_channels"] as List<Map<*, *>>)[channel_position]["begin_time"].toString()
                                                .substring(
                                                    11,
                                                    16
                                                ) + " ~ " +
                                            (goodslist[position]["msg_channels"] as List<Map<*, *>>)[channel_position]["end_time"].toString()
                                                .substring(0, 10).replaceFirst("-", "年")
                                                .replaceFirst("-", "月").plus("日") + " " +
                                            (goodslist[position]["msg_channels"] as List<Map<*, *>>)[channel_position]["end_time"].toString()
                                                .substring(11, 16)


                            }


                            // The channel's goods_size text becomes the hint, and the field is
                            // cleared so an old size does not carry over to the preselected
                            // channel.
                            findViewById<EditText>(R.id.sms_goods_channel_sizeedit).hint =
                                (goodslist[position]["msg_channels"] as List<Map<*, *>>)[channel_position]["goods_size"].toString()
                            findViewById<EditText>(R.id.sms_goods_channel_sizeedit).setText("")

                            findViewById<TextView>(R.id.sms_remark).text =
                                (goodslist[position]["msg_channels"] as List<Map<*, *>>)[channel_position]["remark"].toString() + "\n\n"

                        }
                    }
                }

            }


        }.error({})


    }


    override fun onResume() {
        super.onResume()
        // Reloading user info on each resume also reloads contacts, so a contact added or edited
        // in SmsContactInfoActivity appears on return.
        getUserInfo()
    }

    fun getUserInfo() {
        // Contacts are requested only inside this success callback, so chip styling and the add
        // limit read the level just received; if this callback never runs, no contacts are loaded.
        Api.getUserInfo().success {
            userlevel = it.level

            getContactInfo()
        }
    }

    fun getContactInfo() {
        HttpHelps.get().get("/user/drawContact").success {
            @Suppress("UNCHECKED_CAST")
            contactlist = it as List<MutableMap<String, Any>>
            findViewById<FlowLayout>(R.id.sms_contact).let {
                // Spacing is set to 12dp on every load, before any chip is added.
                it.setHorizontalSpacing(ToolUtil.dip2px(this, 12.0))
                it.setVerticalSpacing(ToolUtil.dip2px(this, 12.0))
            }
            if (contactlist.count() > 0) {
                findViewById<LinearLayout>(R.id.sms_add_contact).visibility = View.GONE
                findViewById<LinearLayout>(R.id.sms_contactview).visibility = View.VISIBLE
                // Keeps the current selection when its id is still in the new list; otherwise the
                // first contact is selected, as happens on the first load while idString is empty.
                var hasIndex = false
                for (item in contactlist) {
                    if (item["id"].toString() == idString) {
                        hasIndex = true
                        break
                    }
                }
                if (hasIndex == false) {
                    idString = contactlist.first()["id"].toString()
                }
                // Runs before the chips are rebuilt; both read idString, which is settled by now.
                checkAllinfo()
                loadContactsView();
            } else {
                // With no contacts only the add area shows, and idString keeps its old value.
                findViewById<LinearLayout>(R.id.sms_add_contact).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.sms_contactview).visibility = View.GONE
            }
        }.error { ToolUtil.makeToast(this, it.message).show() }
    }

    /**
     * Rebuilds the contact chips from scratch on each call, so the highlight and styles follow
     * idString and userlevel at call time.
     */
    fun loadContactsView() {
        val parentView =
            findViewById<FlowLayout>(R.id.sms_contact)
        parentView.removeAllViews()


        val p = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        // Fills the detail views first; checkAllinfo later reads its message values from those
        // views, not from contactlist.
        contactInfo()
        for ((index, item) in contactlist.withIndex()) {
            var contactText = TextView(this).apply {
                // Each chip is a single-line TextView capped at 76dp and cut with an ellipsis at
                // the end.
                maxWidth = ToolUtil.dip2px(this@SmsActivity, 76.0)
                ellipsize = TextUtils.TruncateAt.END
                text = item["name"].toString()
                setSingleLine()

                // Four styles: selected or not, crossed with usable or not, where usable means a
                // member or one of the first two contacts. For a non-member the third contact,
                // index 2, gets TabbarColor text on the outlined or white background.
                if (item["id"].toString() == idString) {

                    if (userlevel > 0 || index < 2) {
                        setTextColor(resources.getColor(R.color.RealWhiteColor))
                        setBackgroundResource(R.drawable.shape_red_17dp)
                    } else {
                        setTextColor(resources.getColor(R.color.TabbarColor))
                        setBackgroundResource(R.drawable.shape_red_border_white_17dp)
                    }
                } else {
                    if (userlevel > 0 || index < 2) {
                        setTextColor(resources.getColor(R.color.BlackColor))
                        setBackgroundResource(R.drawable.shape_grey_border_17dp)
                    } else {
                        setTextColor(resources.getColor(R.color.TabbarColor))
                        setBackgroundResource(R.drawable.shape_whtie_17dp)
                    }
                }
                textSize = 14f
                setPadding(
                    ToolUtil.dip2px(this@SmsActivity, 16.0),
                    ToolUtil.dip2px(this@SmsActivity, 7.0),
                    ToolUtil.dip2px(this@SmsActivity, 16.0),
                    ToolUtil.dip2px(this@SmsActivity, 7.0)
                )
                // Selecting a chip rebuilds all chips to move the highlight, then re-runs
                // checkAllinfo so the send button picks up the new contact's index.
                clickWithTrigger {
                    idString = item["id"].toString()
                    loadContactsView()
                    checkAllinfo()
                }
            }

            contactText.layoutParams = p

            parentView.addView(contactText, p)
        }


        // The add button appears only with fewer than 10 contacts, so 10 is the ceiling at every
        // level.
        if (contactlist.count() < 10) {
            val addParams = LinearLayout.LayoutParams(
                ToolUtil.dip2px(this@SmsActivity, 44.0),
                ToolUtil.dip2px(this@SmsActivity, 44.0)
            )
            val contactAdd = ImageButton(this).apply {
                setImageResource(R.mipmap.note_message_icon_add_nor)
                layoutParams = addParams
                setBackgroundColor(resources.getColor(R.color.RealWhiteColor))
                // Members may add up to that ceiling; non-members only while they have fewer than
                // three contacts, so at most three, of which only the first two can send.
                // Otherwise a membership prompt is shown instead of the editor.
                clickWithTrigger {
                    //非会员最多登记三个联系人
                    if (userlevel > 0 || contactlist.count() < 3) {
                        val intent = Intent(this@SmsActivity, SmsContactInfoActivity::class.java)
                        startActivityForResult(intent, 1)
                    } else {
                        ToolUtil.showPopView(
                            this@SmsActivity,
                            R.mipmap.cdk_massge_nor_1,
                            "开通TAN会员，获得更多登记名额",
                            "立即开通",
                            openMemberAction(this@SmsActivity)
                        )
                    }
                }
            }
            parentView.addView(contactAdd, addParams)
        }

    }

    /**
     * Copies the selected contact's fields into the detail views; when no contact matches, the
     * views keep their previous text.
     */
    fun contactInfo() {
        for (item in contactlist) {
            if (item["id"].toString() == idString) {
                findViewById<TextView>(R.id.sms_contact_name).text = item["name"].toString()
                findViewById<TextView>(R.id.sms_contact_phone).text = item["phone"].toString()
                findViewById<TextView>(R.id.sms_contact_idcard).text = item["id_num"].toString()
                // The credit line is start_credit4 followed directly by end_credit4, which the
                // credit_4_4 key in checkAllinfo reads back as the first eight characters.
                findViewById<TextView>(R.id.sms_contact_credit).text =
                    item["start_credit4"].toString() + item["end_credit4"].toString()
                findViewById<TextView>(R.id.sms_contact_nike_email).text =
                    item["nike_email"].toString()
                findViewById<TextView>(R.id.sms_contact_nike_address).text =
                    item["address"].toString()
            }
        }

    }


    /**
     * Refreshes the send button: decides whether sending is allowed, tints the button to match and
     * attaches a click handler that builds the SMS. It must run again whenever the contact, the
     * size text or the contact list changes, because userIndex is computed here and captured by
     * that handler.
     */
    fun checkAllinfo() {
        val sizeEditText = findViewById<EditText>(R.id.sms_goods_channel_sizeedit)

        // Stays 0 when no contact's raw id equals idString, and 0 counts as an allowed index.
        var userIndex = 0
        @Suppress("LoopToCallChain")
        for ((index, item) in contactlist.withIndex()) {
            if (idString == item["id"]) {
                userIndex = index
                break
            }
        }
        findViewById<TextView>(R.id.sms_login).let {
            it.clickWithTrigger {
                // Allowed when the size is filled, contacts exist, and the user is a member or, at
                // level 0, the selected contact has index 0 or 1; a negative level never passes.
                // For example, level 0 with the third contact selected (index 2) fails, and the
                // press does nothing.
                if ((sizeEditText.text.count() > 0) && (contactlist.count() > 0) && (userlevel > 0 || (userlevel == 0.0 && userIndex < 2))) {
                    // Message values come from the text views filled by onActivityResult, getSMS
                    // and contactInfo, not from the data maps.
                    val codeInfo =
                        findViewById<TextView>(R.id.sms_goods_goodcode).text.toString()
                    val nameInfo = findViewById<TextView>(R.id.sms_contact_name).text.toString()
                    val phoneInfo =
                        findViewById<TextView>(R.id.sms_contact_phone).text.toString()
                    val iCardInfo =
                        findViewById<TextView>(R.id.sms_contact_idcard).text.toString()
                    val creditInfo =
                        findViewById<TextView>(R.id.sms_contact_credit).text.toString()
                    val emailInfo =
                        findViewById<TextView>(R.id.sms_contact_nike_email).text.toString()
                    val addressInfo =
                        findViewById<TextView>(R.id.sms_contact_nike_address).text.toString()
                    var sendInfo = ""

                    // Builds the body in the channel's key_names order: each recognised key
                    // appends its value followed by that entry's separator, and unknown keys add
                    // nothing. A null separator is appended as the text null by string
                    // concatenation.
                    @Suppress("LoopToCallChain")
                    for (item in (goodslist[position]["msg_channels"] as List<Map<*, *>>)[channel_position]["key_names"] as MutableList<*>) {
                        if ((item as MutableMap<*, *>)["key"] == "phone") {
                            sendInfo += phoneInfo + item["separator"]

                        }
                        if (item["key"] == "goods_code") {
                            sendInfo += codeInfo + item["separator"]

                        }
                        if (item["key"] == "id_card_all") {
                            sendInfo += iCardInfo + item["separator"]

                        }
                        if (item["key"] == "name") {
                            sendInfo += (nameInfo.replace(
                                " ",
                                ""
                            )) + item["separator"]
                        }
                        // Puts one space inside a two-character name, so AB becomes A B; names of
                        // any other length are sent without spaces.
                        if (item["key"] == "space_name") {
                            val compactName = nameInfo.replace(" ", "");
                            sendInfo += if (compactName.count() == 2) {
                                compactName.substring(0, 1) + " " + compactName.substring(1) + item["separator"]
                            } else {
                                compactName + item["separator"]
                            }
                        }
                        // Takes characters 0–3 and 14–17, the first and last four of an
                        // 18-character ID number; a shorter value throws here.
                        if (item["key"] == "id_card_4_4") {
                            sendInfo += iCardInfo.substring(0, 4) + iCardInfo.substring(
                                14,
                                18
                            ) + item["separator"]
                        }
                        // Takes the first eight characters of the credit line, that is
                        // start_credit4 then end_credit4 when each has four characters; fewer than
                        // eight characters throws.
                        if (item["key"] == "credit_4_4") {
                            sendInfo += creditInfo.substring(0, 4) + creditInfo.substring(
                                4,
                                8
                            ) + item["separator"]
                        }
                        if (item["key"] == "goods_size") {
                            sendInfo += sizeEditText.text.toString() + item["separator"]
                        }
                        if (item["key"] == "nike_email") {
                            sendInfo += emailInfo + item["separator"]
                        }

                        if (item["key"] == "address") {
                            sendInfo += addressInfo + item["separator"]
                        }

                        // Any key containing custom_info is looked up in the channel's custom map
                        // and is skipped, separator included, when that map lacks it.
                        if (item["key"].toString().contains("custom_info")) {
                            if ((((goodslist[position]["msg_channels"] as MutableList<*>)[channel_position] as MutableMap<*, *>)["custom"] as MutableMap<*, *>).keys.contains(
                                    item["key"].toString()
                                )
                            ) {
                                sendInfo += (((goodslist[position]["msg_channels"] as MutableList<*>)[channel_position] as MutableMap<*, *>)["custom"] as MutableMap<*, *>)[item["key"].toString()].toString() + item["separator"]
                            }
                        }
                    }
                    // Drops exactly one trailing character, which removes the last separator only
                    // when it is one character long. For example, phone 123 with separator # and
                    // size 42 with separator # give 123#42#, then 123#42.
                    if (sendInfo.count() > 0) {
                        sendInfo = sendInfo.substring(0, sendInfo.count() - 1)
                    }


                    // ACTION_SENDTO with an smsto: URI opens a messaging app with the channel's
                    // phone number and the body prefilled; the user still sends it there.
                    val intent = Intent();
                    intent.action = Intent.ACTION_SENDTO;
                    intent.data = Uri.parse(
                        "smsto:" + (goodslist[position]["msg_channels"] as List<Map<*, *>>)[channel_position]["phone"].toString()
                    );
                    intent.putExtra("sms_body", sendInfo);
                    startActivity(intent)
                }
            }
            // Same rule as the click handler: full white marks the button usable, half white marks
            // it unusable.
            if ((sizeEditText.text.count() > 0) && (contactlist.count() > 0) && (userlevel > 0 || (userlevel == 0.0 && userIndex < 2))) {
                it.setTextColor(resources.getColor(R.color.RealWhiteColor))
            } else {
                it.setTextColor(resources.getColor(R.color.RealWhiteColor_half))
            }

        }
    }


    /**
     * Child screens report their choice through a result code equal to the request code: 1 with
     * the extra position for a product, 2 with the extra channel_position for a channel. Any other
     * pair, a cancel included, changes nothing.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 1 && resultCode == 1) {
            // The extra is read through toString and toInt, so it must be present and integral; a
            // missing one becomes the text null and fails to parse.
            position = data?.getSerializableExtra("position").toString().toInt()
            findViewById<LinearLayout>(R.id.sms_goods_info).visibility = View.VISIBLE
            Glide.with(this).load(
                ((goodslist[position]["product"] as MutableMap<*, *>)["img_urls"] as MutableList<*>).first()
                    .toString()
            ).into(findViewById<ImageView>(R.id.sms_goods_goods_img))
            findViewById<TextView>(R.id.sms_goods_goods_name).text =
                (goodslist[position]["product"] as MutableMap<*, *>)["name"].toString()
            findViewById<TextView>(R.id.sms_goods_goodcode).text =
                (goodslist[position]["product"] as MutableMap<*, *>)["goods_code"].toString();

            //                        空数据
            findViewById<LinearLayout>(R.id.sms_goods_channel_layout).visibility = View.VISIBLE

            // A new product hides the channel details and clears the size and remark until a
            // channel is chosen again.
            findViewById<LinearLayout>(R.id.sms_goods_channel_channelinfo).visibility = View.GONE
            findViewById<LinearLayout>(R.id.sms_goods_channel_sizeview).visibility = View.GONE
            findViewById<EditText>(R.id.sms_goods_channel_sizeedit).setText("")
            findViewById<TextView>(R.id.sms_remark).text = ""
        } else if (requestCode == 2 && resultCode == 2) {
            // Indexes into the current product's msg_channels, so it relies on position already
            // pointing at the product whose channels were passed to the selector.
            channel_position = data?.getSerializableExtra("channel_position").toString().toInt()
            findViewById<LinearLayout>(R.id.sms_goods_channel_channelinfo).visibility = View.VISIBLE
            Glide.with(this).load((goodslist[position]["msg_channels"] as List<Map<*, *>>)[channel_position]["avatar"].toString()).into(
                findViewById<ImageView>(R.id.sms_goods_channel_channelinfo_img)
            )
            findViewById<TextView>(R.id.sms_goods_channel_channelinfo_name).text =
                (goodslist[position]["msg_channels"] as List<Map<*, *>>)[channel_position]["name"].toString()
            findViewById<LinearLayout>(R.id.sms_goods_channel_sizeview).visibility = View.VISIBLE
            // Only the hint changes here; text already typed into the size field is left as it is.
            findViewById<EditText>(R.id.sms_goods_channel_sizeedit).hint = (goodslist[position]["msg_channels"] as List<Map<*, *>>)[channel_position]["goods_size"].toString()
            // Same time formatting as in getSMS: one date when both ends share their first ten
            // characters, two dates otherwise.
            if (((goodslist[position]["msg_channels"] as List<Map<*, *>>)[channel_position]["begin_time"].toString().substring(
                    0,
                    10
                ) == (goodslist[position]["msg_channels"] as List<Map<*, *>>)[channel_position]["end_time"].toString().substring(
                    0,
                    10
                ))
            ) {
                findViewById<TextView>(R.id.sms_goods_channel_channelinfo_time).text =
                    (goodslist[position]["msg_channels"] as List<Map<*, *>>)[channel_position]["begin_time"].toString()
                        .substring(0, 10).replaceFirst("-", "年").replaceFirst(
                            "-",
                            "月"
                        ).plus("日") + " " +
                            (goodslist[position]["msg_channels"] as List<Map<*, *>>)[channel_position]["begin_time"].toString()
                                .substring(
                                    11,
                                    16
                                ) + " ~ " + (goodslist[position]["msg_channels"] as List<Map<*, *>>)[channel_position]["end_time"].toString()
                            .substring(11, 16)

            } else {
                findViewById<TextView>(R.id.sms_goods_channel_channelinfo_time).text =
                    (goodslist[position]["msg_channels"] as List<Map<*, *>>)[channel_position]["begin_time"].toString()
                        .substring(0, 10).replaceFirst("-", "年").replaceFirst(
                            "-",
                            "月"
                        ).plus("日") + " " +
                            (goodslist[position]["msg_channels"] as List<Map<*, *>>)[channel_position]["begin_time"].toString()
                                .substring(
                                    11,
                                    16
                                ) + " ~ " +
                            (goodslist[position]["msg_channels"] as List<Map<*, *>>)[channel_position]["end_time"].toString()
                                .substring(0, 10).replaceFirst("-", "年")
                                .replaceFirst("-", "月").plus("日") + " " +
                            (goodslist[position]["msg_channels"] as List<Map<*, *>>)[channel_position]["end_time"].toString()
                                .substring(11, 16)


            }


            // The remark is shown with two line breaks appended, as getSMS does.
            findViewById<TextView>(R.id.sms_remark).text =
                (goodslist[position]["msg_channels"] as List<Map<*, *>>)[channel_position]["remark"].toString() + "\n\n"
        }
    }
}
