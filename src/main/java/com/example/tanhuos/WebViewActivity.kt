/*
 * Shows one web page in a WebView, with a title bar and a back button; the title and the address
 * come from the intent extras "title" and "url". Links followed inside the page load in the same
 * WebView, and the hardware back key steps back through the page history before it closes the
 * activity.
 */
package com.example.tanhuos

import android.os.Bundle
import android.view.KeyEvent
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageButton
import android.widget.TextView
import com.example.tanhuos.base.BaseActivity
import com.example.tanhuos.ui.view.clickWithTrigger

class WebViewActivity : BaseActivity() {

    private lateinit var webview:WebView

    private lateinit var titleView:TextView
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web_view)

        findViewById<ImageButton>(R.id.webview_back).clickWithTrigger { finish() }

        this.webview = findViewById(R.id.webview_webview)
        this.titleView = findViewById(R.id.webview_title)

        val aTitle = intent.getStringExtra("title")
        val aUrl = intent.getStringExtra("url")

        titleView.text = aTitle
        webview.loadUrl(aUrl)

        // Returning false keeps each link inside this WebView instead of handing it to another
        // app.
        webview.webViewClient = object : WebViewClient(){
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                return false
            }
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Only when there is no earlier page does back fall through to the default handling, which
        // closes the activity.
        if (keyCode== KeyEvent.KEYCODE_BACK&& webview.canGoBack()){
            webview.goBack()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }
}
