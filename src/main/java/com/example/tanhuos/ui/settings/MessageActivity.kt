package com.example.tanhuos.ui.settings

import android.os.Bundle
import android.widget.ImageButton
import com.example.tanhuos.R
import com.example.tanhuos.base.BaseActivity
import com.example.tanhuos.ui.view.clickWithTrigger

/**
 * The message entry of the settings: a titled screen with a way back.
 */
class MessageActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_message)
        findViewById<ImageButton>(R.id.message_back).clickWithTrigger {
            finish()
        }
    }
}
