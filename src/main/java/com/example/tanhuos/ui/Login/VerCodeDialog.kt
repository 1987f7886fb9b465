package com.example.tanhuos.ui.Login

import android.app.AlertDialog
import android.content.Intent
import android.text.InputType
import android.widget.EditText
import com.example.tanhuos.MainActivity
import com.example.tanhuos.api.Api
import com.example.tanhuos.api.HttpHelps
import com.example.tanhuos.ui.view.clickWithTrigger
import com.example.tanhuos.utils.PreferencesUtil
import com.example.tanhuos.utils.ToolUtil

/**
 * Asks for the SMS code that was just sent to phone, then logs in with it. The dialog stays open
 * on a refused code, so another try needs no new code; only a login the server accepts is stored.
 */
internal fun showVerCodeDialog(activity: LoginActivity, phone: String) {
    val codeView = EditText(activity)
    codeView.inputType = InputType.TYPE_CLASS_NUMBER
    val dialog = AlertDialog.Builder(activity)
        .setTitle("请输入验证码")
        .setView(codeView)
        .setPositiveButton("登录", null)
        .setNegativeButton("取消", null)
        .create()
    dialog.show()
    // Set after show(): the builder's own listener would close the dialog on every tap.
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).clickWithTrigger {
        val code = codeView.text.toString()
        if (code.isNotEmpty()) {
            // unionid is present only when LoginActivity was opened by the WeChat "no phone" branch.
            val userId = PreferencesUtil.getString(PreferencesUtil.USER_ID).ifEmpty { null }
            Api.loginToken(phone, code, userId, activity.wxInfo["unionid"]).success {
                HttpHelps.get().loginSuccess(it)
                dialog.dismiss()
                activity.startActivity(
                    Intent(activity, MainActivity::class.java)
                        .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
                )
            }.error {
                ToolUtil.makeToast(activity, it.message).show()
            }.setLifecycle(activity)
        }
    }
}
