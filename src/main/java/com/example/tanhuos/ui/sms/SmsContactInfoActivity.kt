package com.example.tanhuos.ui.sms

import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import com.example.tanhuos.R
import com.example.tanhuos.api.HttpHelps
import com.example.tanhuos.base.BaseActivity
import com.example.tanhuos.ui.view.clickWithTrigger
import com.example.tanhuos.utils.ToolUtil
import com.google.gson.Gson

/**
 * Adds a registration contact, or edits the one passed as "info" (the contact map as JSON).
 * SmsActivity reloads the contacts on resume, so no result is returned.
 */
class SmsContactInfoActivity : BaseActivity() {
    // The contact keys of /user/drawContact and the field that edits each.
    private val fields = linkedMapOf(
        "name" to R.id.sms_contact_info_name,
        "phone" to R.id.sms_contact_info_phone,
        "id_num" to R.id.sms_contact_info_id_num,
        "start_credit4" to R.id.sms_contact_info_start_credit4,
        "end_credit4" to R.id.sms_contact_info_end_credit4,
        "nike_email" to R.id.sms_contact_info_nike_email,
        "address" to R.id.sms_contact_info_address
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sms_contact_info)
        findViewById<ImageButton>(R.id.sms_contact_info_back).clickWithTrigger {
            finish()
        }

        val info = intent.getStringExtra("info")?.let { Gson().fromJson(it, Map::class.java) }
        if (info != null) {
            findViewById<TextView>(R.id.sms_contact_info_title).text = "编辑联系人"
            for ((key, id) in fields) {
                findViewById<EditText>(id).setText(info[key]?.toString() ?: "")
            }
        }

        findViewById<Button>(R.id.sms_contact_info_save).clickWithTrigger {
            val map = hashMapOf<String, Any?>()
            for ((key, id) in fields) {
                map[key] = findViewById<EditText>(id).text.toString()
            }
            // A new contact is created; a passed one is changed by its id.
            val request = if (info == null) {
                HttpHelps.get().post("/user/drawContact", map)
            } else {
                map["id"] = info["id"].toString()
                HttpHelps.get().put("/user/drawContact", map)
            }
            request.success {
                finish()
            }.error {
                ToolUtil.makeToast(this, it.message).show()
            }.setLifecycle(this)
        }
    }
}
