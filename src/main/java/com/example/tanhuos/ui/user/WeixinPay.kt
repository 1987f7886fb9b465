package com.example.tanhuos.ui.user

import android.content.Context
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.WXAPIFactory

/**
 * Hands a /user/weixinbuy order to WeChat Pay. Every field of the reply is read as a string.
 */
internal fun sendWeixinPay(context: Context, model: Any) {
    val order = model as Map<*, *>
    val req = PayReq()
    req.appId = order["appid"].toString()
    req.partnerId = order["partnerid"].toString()
    req.prepayId = order["prepayid"].toString()
    req.packageValue = order["package"].toString()
    req.nonceStr = order["noncestr"].toString()
    req.timeStamp = order["timestamp"].toString()
    req.sign = order["sign"].toString()
    WXAPIFactory.createWXAPI(context, "YOUR_WECHAT_APP_ID").sendReq(req)
}
