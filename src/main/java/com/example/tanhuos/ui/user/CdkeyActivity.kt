/*
 * Runs a screen where a code is typed and submitted, then shows a blurred success overlay.
 * onCreate looks up every view once into lateinit fields. editView, user_cdkey_success and
 * blurView stay non-private so CommitResultHandler can read them, which it can do only after
 * onCreate has assigned them. The commit button is handed to a CommitClickHandler built with this
 * activity. The success button refreshes user info before the screen closes.
 */
package com.example.tanhuos.ui.user

import android.os.Bundle
import android.text.Html
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import com.example.tanhuos.R
import com.example.tanhuos.api.Api
import com.example.tanhuos.base.BaseActivity
import com.example.tanhuos.ui.view.clickWithTrigger
import eightbitlab.com.blurview.BlurView
import eightbitlab.com.blurview.RenderScriptBlur

class CdkeyActivity:BaseActivity() {
    private lateinit var titleView:TextView
    lateinit var editView:EditText
    lateinit var  commitBtn:Button
    private lateinit var user_cdkey_success_info:TextView
    lateinit var user_cdkey_success:Button
    lateinit var blurView:BlurView
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cdkey)
        this.titleView = findViewById<TextView>(R.id.user_cdkey_title)
        this.editView = findViewById<EditText>(R.id.user_cdkey_edit)
        this.commitBtn = findViewById<Button>(R.id.user_cdkey_btn)
        this.user_cdkey_success_info = findViewById<TextView>(R.id.user_cdkey_success_info)
        this.user_cdkey_success = findViewById<Button>(R.id.user_cdkey_success)
        // Html.fromHtml parses the font tag, so only "CDK" is drawn in the given red and the rest
        // keeps the default text colour.
        titleView.setText(Html.fromHtml("输入<font color='#F72500'>CDK</font>兑换"))
        findViewById<ImageButton>(R.id.user_cdkey_back).clickWithTrigger {
            finish()
        }
        commitBtn.clickWithTrigger(block = CommitClickHandler(this))
        user_cdkey_success.clickWithTrigger {
            // finish is called only inside the success callback, so the screen closes only once
            // the user info request reports success.
            Api.getUserInfo().success {
                finish()
            }
        }
        val decorView = this.window.decorView
        val rootView: ViewGroup = decorView.findViewById<View>(android.R.id.content) as ViewGroup
        this.blurView = findViewById<BlurView>(R.id.user_cdkey_blur)
        val windowBackground = decorView.background

        // The blur samples the content root and draws the window background as its clear layer.
        // Fixed transformation matrix tells BlurView the blurred view is not moved or scaled.
        blurView.setupWith(rootView)
                .setFrameClearDrawable(windowBackground)
                .setBlurAlgorithm(RenderScriptBlur(this))
                .setHasFixedTransformationMatrix(true)
    }
}
