/*
 * Gathers stateless helpers used across the screens: dp to px, screen size, toasts, the clipboard,
 * the app version, turning a TextView's links into in-app web pages, a one-shot AMap location fix
 * and a centred DialogPlus pop. Each takes what it needs as arguments, except getVersionName,
 * which reads MainApplication.instance().
 */
package com.example.tanhuos.utils

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.text.Html
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.URLSpan
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import com.amap.api.location.AMapLocation
import com.amap.api.location.AMapLocationClient
import com.amap.api.location.AMapLocationClientOption
import com.example.tanhuos.MainApplication
import com.example.tanhuos.R
import com.example.tanhuos.WebViewActivity
import com.example.tanhuos.ui.view.clickWithTrigger
import com.orhanobut.dialogplus.DialogPlus
import com.orhanobut.dialogplus.ViewHolder

object ToolUtil {

    fun dip2px(context: Context, dp: Double): Int {
        // Adding 0.5 before truncating rounds to the nearest pixel: 50 dp at density 2.75 is 137.5
        // + 0.5, giving 138 px.
        return (dp * context.resources.displayMetrics.density + 0.5).toInt()
    }

    fun mScreenWidth(context: Context): Float {
        return context.resources.displayMetrics.widthPixels.toFloat()
    }

    fun mScreenHeight(context: Context): Float {
        return context.resources.displayMetrics.heightPixels.toFloat()
    }

    /**
     * Returns the Toast without showing it; callers call show().
     */
    fun makeToast(context: Context, text: String): Toast {
        return Toast.makeText(context, text, Toast.LENGTH_SHORT)
    }

    fun setCopyString(context: Context, text: String) {
        val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // Replaces whatever the clipboard held; "text" is only the clip's label.
        cm.setPrimaryClip(ClipData.newPlainText("text", text))
    }

    fun getVersionName(): String {
        val app = MainApplication.instance()
        return app.packageManager.getPackageInfo(app.packageName, 0).versionName
    }

    /**
     * Each link of the text (HTML is parsed when the text has no spans yet) opens WebViewActivity,
     * titled with the link's own text.
     */
    @Suppress("DEPRECATION")
    fun interceptHyperLink(textView: TextView, activity: Activity) {
        val text = textView.text
        // Text that already has spans keeps them; plain text is parsed as HTML, which is how its
        // anchor tags become URLSpans.
        val builder = SpannableStringBuilder(if (text is Spanned) text else Html.fromHtml(text.toString()))
        for (span in builder.getSpans(0, builder.length, URLSpan::class.java)) {
            val start = builder.getSpanStart(span)
            val end = builder.getSpanEnd(span)
            // The title is read before the span goes, from the same range the new span covers.
            val title = builder.subSequence(start, end).toString()
            val url = span.url
            // The URLSpan is removed so only the new span handles the tap, and the ClickableSpan
            // takes the same start and end.
            builder.removeSpan(span)
            builder.setSpan(object : ClickableSpan() {
                override fun onClick(widget: View) {
                    val intent = Intent(activity, WebViewActivity::class.java)
                    intent.putExtra("title", title)
                    intent.putExtra("url", url)
                    activity.startActivity(intent)
                }
            }, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        textView.text = builder
        // Without LinkMovementMethod, taps on a ClickableSpan never reach its onClick.
        textView.movementMethod = LinkMovementMethod.getInstance()
    }

    /**
     * One location fix from AMap. The callback gets null when the client cannot be made or the
     * fix fails.
     */
    fun getAddress(activity: Activity, callback: (AMapLocation?) -> Unit) {
        val client = try {
            AMapLocationClient(activity.applicationContext)
        } catch (e: Exception) {
            callback(null)
            return
        }
        val option = AMapLocationClientOption()
        // A single fix is asked for, with its address fields filled.
        option.setOnceLocation(true)
        option.setNeedAddress(true)
        client.setLocationOption(option)
        client.setLocationListener { location ->
            client.stopLocation()
            client.onDestroy()
            // Only a fix whose errorCode is 0 is passed on; any other reply reaches the callback
            // as null.
            callback(if (location != null && location.errorCode == 0) location else null)
        }
        client.startLocation()
    }

    /**
     * A centred pop with an image, a text and a button. The button closes it and then runs action.
     */
    fun showPopView(activity: Activity, image: Int, text: String, button: String, action: (() -> Unit)? = null) {
        val view = LayoutInflater.from(activity).inflate(R.layout.tool_pop_view, null, false)
        view.findViewById<ImageView>(R.id.tool_pop_img).setImageResource(image)
        view.findViewById<TextView>(R.id.tool_pop_text).text = text
        val buttonView = view.findViewById<TextView>(R.id.tool_pop_button)
        buttonView.text = button
        // 40 dp left and right keeps the pop clear of the screen edges.
        val margin = dip2px(activity, 40.0)
        val dialog = DialogPlus.newDialog(activity).setContentHolder(ViewHolder(view))
            .setGravity(Gravity.CENTER)
            .setMargin(margin, 0, margin, 0)
            .setOverlayBackgroundResource(R.color.WhiteColorTranspant)
            .setContentBackgroundResource(R.color.transparent).create()
        buttonView.clickWithTrigger {
            // Dismissed before action runs; with no action the button only closes the pop.
            dialog.dismiss()
            action?.invoke()
        }
        dialog.show()
    }
}
