/*
 * Serves as the entry screen and decides between logging in and going straight to MainActivity,
 * based on the token stored in preferences. With an empty token it shows the login panel, whose
 * phone and WeChat buttons act only after the agreement toggle raises their alpha to 1.0. With a
 * token it binds push if no device id is stored, then opens MainActivity after one second. On each
 * resume it exchanges any stored WeChat code with /auth/wechat_login and routes on the server's
 * result, and onPause clears that code.
 */
package com.example.tanhuos

import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.example.tanhuos.api.HttpHelps
import com.example.tanhuos.ui.Login.LoginActivity
import com.example.tanhuos.ui.view.clickWithTrigger
import com.example.tanhuos.utils.PreferencesUtil
import com.example.tanhuos.utils.ToolUtil
import com.tencent.android.tpush.XGPushManager
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.WXAPIFactory

class LaunchActivity : AppCompatActivity() {

    private lateinit var agreementView : TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_launch)
        agreementView = findViewById(R.id.launch_agreement)
        ToolUtil.interceptHyperLink(agreementView,this)
        val phoneLogin:TextView = findViewById(R.id.phone_login)
        val wxLogin = findViewById<TextView>(R.id.wx_login)
        val launchButton  = findViewById<Button>(R.id.launch_agreement_button)


        //勾选协议后才能使用登录按钮
        launchButton.clickWithTrigger {
            // Toggles selection on each click, and the alpha set here doubles as the enabled flag
            // checked by both login buttons: the first click gives 1.0F and a second returns both
            // to 0.5F.
            launchButton.isSelected = !launchButton.isSelected
            val alpha = if (launchButton.isSelected) 1.0F else 0.5F
            phoneLogin.alpha = alpha
            wxLogin.alpha = alpha
        }

        // An empty stored token means there is no session, so the login panel is revealed;
        // otherwise the login buttons never get click handlers.
        if(PreferencesUtil.getString(PreferencesUtil.TOKEN) == "") {
            val linearView = findViewById<LinearLayout>(R.id.login_view)
            linearView.visibility = View.VISIBLE

            //跳转手机号登录
            phoneLogin.clickWithTrigger {
                if(phoneLogin.alpha == 1.0F) {
                    Intent(this,LoginActivity::class.java).apply {
                        startActivityForResult(this, 1)
                    }
                }
            }

            //跳转微信登录
            wxLogin.clickWithTrigger {
                // Checks phoneLogin's alpha rather than wxLogin's, which works because the
                // agreement toggle always sets both to the same value.
                if(phoneLogin.alpha == 1.0F) {
                    val req = SendAuth.Req()
                    req.scope = "snsapi_userinfo"
                    req.state = "wechat_sdk_tanhuos_login"
                    WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID").sendReq(req)
                }
            }

        }else {
            if(PreferencesUtil.getString(PreferencesUtil.PUSH_DEVICE_ID,"") == "") {
                (this.application as MainApplication).bindPush()
            }
            val mainIntent = Intent(this@LaunchActivity, MainActivity::class.java).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
            // Waits one second with an empty onTick before opening MainActivity, whose CLEAR_TASK
            // and NEW_TASK flags drop this activity from the task.
            object : CountDownTimer(1000,1000) {
                override fun onTick(millisUntilFinished: Long) {

                }

                override fun onFinish() {
                    startActivityForResult(mainIntent, 1)
                }
            }.start()
        }
    }

    override fun onPause() {
        super.onPause()
        // Clearing the code here means a code is exchanged only on the resume that first finds it,
        // and not again when the user comes back to this screen.
        PreferencesUtil.remove(PreferencesUtil.WX_CODE)
    }

    override fun onResume() {
        super.onResume()
        val code = PreferencesUtil.getString(PreferencesUtil.WX_CODE,"")
        if(code.count() > 0) {
            HttpHelps.get().getJsonObject("/auth/wechat_login", hashMapOf("code" to code), false).success {
                val msg = it["data"].asJsonObject["result"].asString

                val info = it["data"].asJsonObject["infos"].asJsonObject

                // A "no phone" result forwards the WeChat profile fields to LoginActivity, and
                // "success" stores the login through loginSuccess and replaces the task with
                // MainActivity; any other result is only logged.
                if (msg == "no phone") {
                    Intent(this@LaunchActivity, LoginActivity::class.java).apply {
                        this.putExtra("part", info["part"].asString)
                        this.putExtra("head_image", info["head_image"].asString)
                        this.putExtra("name", info["name"].asString)
                        this.putExtra("sex", info["sex"].asString)
                        this.putExtra("unionid", info["unionid"].asString)
                        startActivityForResult(this, 1)
                    }


                } else if (msg == "success") {
                    HttpHelps.get().loginSuccess(info)

                    Intent(this@LaunchActivity, MainActivity::class.java).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK).apply {
                        startActivityForResult(this, 1)
                    }

                }
                Log.i("wx", it.toString())
            }.setLifecycle(this)
        }

        val click =  XGPushManager.onActivityStarted(this)

        if(click != null) {
            System.out.print("dsa")
        }
    }
}
