/*
 * On commit, posts the typed account and password as JSON to /user/bunny_account. A success
 * reply's data object gives the account and its id, which are stored before NIKE_LOGIN_SUCCESS is
 * posted and the screen closes. A failure shows the server's message as a toast. Both outcomes are
 * dropped if this activity has already been destroyed.
 */
package com.example.tanhuos.ui.banni

import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import com.example.tanhuos.R
import com.example.tanhuos.api.HttpHelps
import com.example.tanhuos.base.BaseActivity
import com.example.tanhuos.ui.view.clickWithTrigger
import com.example.tanhuos.utils.EventBusUtils
import com.example.tanhuos.utils.EventCode
import com.example.tanhuos.utils.PreferencesUtil
import com.example.tanhuos.utils.ToolUtil
import com.google.gson.Gson
import com.google.gson.JsonObject

/**
 * Binds a Nike account to the user. On success the account is kept in preferences and the screen
 * closes; the opening screen rechecks the binding when it resumes.
 */
class NikeLoginActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_nike_login)
        val accountEdit = findViewById<EditText>(R.id.nike_login_account)
        val passwordEdit = findViewById<EditText>(R.id.nike_login_password)
        findViewById<ImageButton>(R.id.nike_login_back).clickWithTrigger {
            finish()
        }
        findViewById<Button>(R.id.nike_login_commit).clickWithTrigger {
            // The fields are read at tap time and sent as typed, empty strings included; no local
            // check is made.
            HttpHelps.get().post_json(
                "/user/bunny_account",
                hashMapOf(
                    "account" to accountEdit.text.toString(),
                    "password" to passwordEdit.text.toString()
                )
            ).success {
                // The reply looks like {"data":{"account":...,"account_id":...}}, with both values
                // read as strings.
                val data = Gson().fromJson(it, JsonObject::class.java).get("data").asJsonObject
                PreferencesUtil.saveValue(PreferencesUtil.NIKE_ACCOUNT, data.get("account").asString)
                PreferencesUtil.saveValue(PreferencesUtil.NIKE_ACCOUNT_ID, data.get("account_id").asString)
                // Posted only after both values are saved, so a subscriber reading preferences
                // sees the new account.
                EventBusUtils.post(EventCode.NIKE_LOGIN_SUCCESS)
                finish()
            }.error {
                ToolUtil.makeToast(this, it.message).show()
            }.setLifecycle(this)
        }
    }
}
