/*
 * Shows the about screen: the back button closes it and the version label is filled once in
 * onCreate. Three buttons open WebViewActivity, each passing a fixed "title" and "url" extra.
 */
package com.example.tanhuos.ui.settings

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import com.example.tanhuos.R
import com.example.tanhuos.WebViewActivity
import com.example.tanhuos.base.BaseActivity
import com.example.tanhuos.ui.view.clickWithTrigger
import com.example.tanhuos.utils.ToolUtil

class AboutActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about)
        findViewById<ImageButton>(R.id.about_back).clickWithTrigger {
            finish()
        }

        findViewById<TextView>(R.id.about_version).text = ToolUtil.getVersionName()

        // The three page buttons differ only in the two extras they set. Each tap builds a new
        // Intent, so the extras are set fresh every time.
        findViewById<Button>(R.id.about_version_desc).clickWithTrigger {
            var intent = Intent(this, WebViewActivity::class.java)
            intent.putExtra("title","版本介绍")
            intent.putExtra("url","http://m.vendor.example/h5/android_version_list.html")
            startActivity(intent)
        }
        findViewById<Button>(R.id.about_user_agreement).clickWithTrigger {
            var intent = Intent(this, WebViewActivity::class.java)
            intent.putExtra("title","用户协议")
            intent.putExtra("url","http://static.vendor.example/notice/use.html")
            startActivity(intent)
        }
        findViewById<Button>(R.id.about_privacy_agreement).clickWithTrigger {
            var intent = Intent(this, WebViewActivity::class.java)
            intent.putExtra("title","隐私政策")
            intent.putExtra("url","http://static.vendor.example/notice/privacy.html")
            startActivity(intent)
        }
    }
}
