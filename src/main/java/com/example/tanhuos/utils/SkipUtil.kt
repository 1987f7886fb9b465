/*
 * Routes a link to a target chosen by a skip_class code: a WeChat mini program, a server lookup,
 * an installed app, or a browser. skip takes the part of skip_class before the first dot and
 * dispatches on it. The helpers query PackageManager, so startActivity is called only when some
 * activity resolves the intent. skipBrowser uses a browser component saved in PreferencesUtil
 * under BROWSER as "package_activity".
 */
package com.example.tanhuos.utils

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.example.tanhuos.MainApplication
import com.example.tanhuos.api.HttpHelps
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.bumptech.glide.Glide

object SkipUtil {

    //跳转微信

    const val WX_DEV = 1 //平台信息学习
    const val WX_PRODUCT = 2 //平台信息正式

    //跳转方式
    fun skip(skip_class:String,link_urls :List<String>,context: Context,packageName :String = "") {
        // link_urls[0] is read before dispatch, so an empty list throws for every code.
        val linkIntent = Intent(Intent.ACTION_VIEW, Uri.parse(link_urls[0]))
        // For example, "3.2" dispatches as "3"; a code without a dot is used whole, and unmatched
        // codes do nothing.
        when(skip_class.split(".").first()) {
            "1" -> { //商品链接微信小程序内
                skipWx(link_urls[0],context)
            }
            "2" -> { //商品链接微信小程序外
                // Sends link_urls[0] as rp_id and passes the response to skipCallback(context).
                HttpHelps
                    .get()
                    .get_json(
                        "/radar/share", hashMapOf("rp_id" to link_urls[0])
                    ).success(skipCallback(context))
            }
            "3" -> { //淘宝
                // Opens the link in an app that resolves it; otherwise it opens the second url in
                // a browser, if one was given.
                if (checkAppInstalled(context,linkIntent)) context.startActivity(linkIntent)
                else if (link_urls.size > 1) skipBrowser(link_urls[1],context)
            }
            "4" -> { //跳指定APP
                // On success getAppIntent has already made linkIntent explicit.
                if (getAppIntent(context,linkIntent,packageName)) context.startActivity(linkIntent)
                else skipBrowser(link_urls[0],context)
            }
            "5" -> { //浏览器
                skipBrowser(link_urls[0],context)
            }
            "10" -> { //其他
            }
        }
    }

    private fun skipWx(link_url :String,context: Context) {
        val appId = "YOUR_WX_APP_ID"
        // split does not throw here; the piece after the last '&' or '=' becomes the mini program
        // id. For example, "x=1&id=abc" gives "abc".
        var originalId = try {
            link_url.split('&','=').last()
        } catch (e: Exception) {
            return
        }
        val api = WXAPIFactory.createWXAPI(context, appId)
        val req = WXLaunchMiniProgram.Req()
        req.userName = originalId // 填小程序原始id
        req.path = link_url //拉起小程序页面的可带参路径，不填默认拉起小程序首页
        req.miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE// 可选打开 开发版，体验版和正式版
        api.sendReq(req)
    }

    private fun skipBrowser(url :String,context: Context) {
        val uri = Uri.parse(url)

        val intent = Intent(Intent.ACTION_VIEW, uri)
        PreferencesUtil.getString(PreferencesUtil.BROWSER,"system").let { str ->
            if (str != "system") {
                // A package name containing '_' yields more than two parts, so the saved component
                // is ignored and the default resolution is used.
                str.split("_").let { parts ->
                    if (parts.count() == 2) intent.setClassName(parts[0], parts[1])
                }
            }
        }

        // If nothing resolves the intent, the call silently does nothing.
        if (checkAppInstalled(context,intent)) context.startActivity(intent)
    }

    //检测APP
    fun checkAppInstalled(context: Context,intent : Intent) : Boolean{
        context.packageManager.queryIntentActivities(intent, 0).let { list ->
            if (list.isNotEmpty()) return true
        }
        return false
    }

    //获取指定APP的intent
    private fun getAppIntent(context: Context,intent : Intent,packageName: String) : Boolean{
        // The first matching activity wins, and an empty packageName accepts the first result. The
        // caller's intent is changed in place.
        context.packageManager.queryIntentActivities(intent, 0).forEach { info ->
            if (packageName == "" || info.activityInfo.applicationInfo.packageName == packageName) {
                intent.setClassName(info.activityInfo.applicationInfo.packageName, info.activityInfo.name)
                return true
            }
        }
        return false
    }

    /**
     * 微信分享网页
     */
    fun shareWxWeb(context: Context, title: String, description: String, url: String, imgUrl: String){
        // The image is loaded with the application context, so the request is not tied to the
        // caller's lifecycle.
        Glide
            .with(MainApplication.instance())
            .asBitmap()
            .load(imgUrl)
            .into(shareWxWebTarget(url, title, description))
    }
}
