/*
 * Reacts to a redemption result for CdkeyActivity. It clears the input focus, hides the soft
 * keyboard, puts the redeemed name into the success button and reveals the blur overlay.
 */
package com.example.tanhuos.ui.user

import android.content.Context
import android.text.Html
import android.view.View
import android.view.inputmethod.InputMethodManager
import com.google.gson.JsonObject

internal class CommitResultHandler(private val activity: CdkeyActivity):Function1<JsonObject,Unit> {
    override fun invoke( jsonObject: JsonObject) {
        activity.editView.clearFocus()
        val imm: InputMethodManager = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        val decorView: View = activity.window.peekDecorView()
        imm.hideSoftInputFromWindow(decorView.windowToken, 0)
        // Needs data.name in the JSON. If a key is missing, Gson's get returns null and the
        // chained call throws.
        var userText = "恭喜您！获得TAN会员 <font color='#F72500'>" + jsonObject["data"].asJsonObject["name"].asString + "</font>使用权"
        activity.user_cdkey_success.setText(Html.fromHtml(userText))
        activity.blurView.visibility = View.VISIBLE
    }
}
