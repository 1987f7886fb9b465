/*
 * Application subclass that, at process start, installs multidex and hot patching, then stores a
 * static handle to itself, registers the WX API client and starts Bugly with an hourly upgrade
 * check. Push registration is left to callers: bindPush registers with XGPushManager and, once a
 * token arrives, sends it to the server's user endpoint, while unBindPush sends an empty device_id
 * to that same endpoint. Other code reaches these methods and the api field through instance(),
 * which only works after onCreate has set it.
 */
package com.example.tanhuos

import android.app.Application
import android.content.Context
import androidx.multidex.MultiDex
import com.example.tanhuos.api.HttpHelps
import com.example.tanhuos.utils.PreferencesUtil
import com.tencent.android.tpush.XGIOperateCallback
import com.tencent.android.tpush.XGPushManager
import com.tencent.bugly.Bugly
import com.tencent.bugly.beta.Beta
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import android.util.Log

class MainApplication : Application() {
    companion object{
        private var instance: MainApplication? = null
        /**
         * Throws NullPointerException if called before onCreate has stored the instance.
         */
        fun instance()=instance!!
    }



    /**
     * Null until regToWx runs during onCreate; other code reaches it through instance().api.
     */
    var api:IWXAPI?=null
    private val APP_ID="YOUR_WECHAT_APP_ID"

    override fun onCreate() {
        super.onCreate()

        instance=this

        regToWx()

        // 60 * 60 * 1000 gives 3,600,000 ms, so upgrade checks are at least one hour apart.
        Beta.upgradeCheckPeriod = 60 * 60 * 1000L
        Beta.showInterruptedStrategy = false
        Bugly.init(this, "YOUR_BUGLY_APP_ID", true)

    }

    private fun regToWx(){
        api= WXAPIFactory.createWXAPI(this,APP_ID,true)
        api?.registerApp(APP_ID)
    }

    /**
     * 绑定推送
     */
    fun bindPush(){
        XGPushManager.registerPush(this, object : XGIOperateCallback {
            override fun onSuccess(data: Any, flag: Int) {
                Log.d("TPush", "注册成功，设备token为：$data")
                // The push token arrives as data and is saved on the server as device_id; once the
                // server has taken it, it is kept as device_id too, so push is bound only once.
                HttpHelps.get().put(
                    "/user/",
                    hashMapOf("device_id" to data, "device_type" to "android")
                )
                    .success {
                        PreferencesUtil.saveValue(PreferencesUtil.PUSH_DEVICE_ID, data)
                    }
                    .error {

                    }
            }

            override fun onFail(data: Any, errCode: Int, msg: String) {
                Log.d("TPush", "注册失败，错误码：$errCode,错误信息：$msg")
            }
        })
    }

    /**
     * Uses the same endpoint and device_type as bindPush but with an empty device_id; neither
     * callback does anything.
     */
    fun unBindPush(){
        HttpHelps.get().put(
            "/user/",
            hashMapOf("device_id" to "", "device_type" to "android")
        )
            .success {

            }
            .error {

            }
    }

    /**
     * Runs before onCreate, so the secondary dex files are installed before onCreate sets up any
     * SDK; Tinker is installed only after multidex.
     */
    override fun attachBaseContext(base: Context?) {
        super.attachBaseContext(base)
        MultiDex.install(base)
        Beta.installTinker()
    }
}
