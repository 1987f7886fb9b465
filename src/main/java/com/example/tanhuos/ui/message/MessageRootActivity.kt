package com.example.tanhuos.ui.message

import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageButton
import com.example.tanhuos.R
import com.example.tanhuos.base.BaseActivity
import com.example.tanhuos.ui.view.clickWithTrigger

/**
 * Opened from a push link (skip_class 7): shows the page the push names in "link_url".
 * PushActivity leaves the extra out when the link is empty, and then the page stays blank.
 */
class MessageRootActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_message_root)
        findViewById<ImageButton>(R.id.message_root_back).clickWithTrigger {
            finish()
        }
        val webview = findViewById<WebView>(R.id.message_root_webview)
        // Links open inside this screen instead of another app.
        webview.webViewClient = WebViewClient()
        intent.getStringExtra("link_url")?.let { webview.loadUrl(it) }
    }
}
