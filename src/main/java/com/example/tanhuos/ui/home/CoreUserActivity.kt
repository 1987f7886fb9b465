/*
 * Shows a fixed layout whose only wired control is the back button, which closes the screen.
 */
package com.example.tanhuos.ui.home

import android.os.Bundle
import android.widget.ImageButton
import com.example.tanhuos.R
import com.example.tanhuos.base.BaseActivity
import com.example.tanhuos.ui.view.clickWithTrigger

/**
 * Opened from the home banner's "join" link.
 */
class CoreUserActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_core_user)

        findViewById<ImageButton>(R.id.core_user_back).clickWithTrigger {
            finish()
        }
    }
}
