package com.example.tanhuos.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.example.tanhuos.MainApplication
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import java.io.ByteArrayOutputStream

/**
 * Reads the /radar/share reply ({"title", "description", "url", "img_url"}) and shares that web
 * page to WeChat.
 */
fun skipCallback(context: Context): (String) -> Unit = { json ->
    val share = Gson().fromJson(json, JsonObject::class.java)
    SkipUtil.shareWxWeb(
        context,
        share["title"].asString,
        share["description"].asString,
        share["url"].asString,
        share["img_url"].asString
    )
}

/**
 * Receives the loaded share image and sends the web page, with the image as its thumbnail, to a
 * WeChat chat.
 */
fun shareWxWebTarget(url: String, title: String, description: String): CustomTarget<Bitmap> =
    object : CustomTarget<Bitmap>() {
        override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
            val webpage = WXWebpageObject()
            webpage.webpageUrl = url
            val msg = WXMediaMessage(webpage)
            msg.title = title
            msg.description = description
            // WeChat refuses thumbnails over WXMediaMessage.THUMB_LENGTH_LIMIT (64 KB): a 120 px JPEG stays well below it.
            val thumb = Bitmap.createScaledBitmap(resource, 120, 120, true)
            val out = ByteArrayOutputStream()
            thumb.compress(Bitmap.CompressFormat.JPEG, 85, out)
            msg.thumbData = out.toByteArray()
            val req = SendMessageToWX.Req()
            req.transaction = "webpage" + System.currentTimeMillis()
            req.message = msg
            req.scene = SendMessageToWX.Req.WXSceneSession
            WXAPIFactory.createWXAPI(MainApplication.instance(), "YOUR_WECHAT_APP_ID").sendReq(req)
        }

        override fun onLoadCleared(placeholder: Drawable?) {
        }
    }
