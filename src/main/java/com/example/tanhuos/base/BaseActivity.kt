package com.example.tanhuos.base

import android.graphics.Color
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.example.tanhuos.utils.EventMessage
import org.greenrobot.eventbus.EventBus

/**
 * Screens that answer events return true from isRegisteredEventBus and override onMessage
 * with @Subscribe; they are registered while they exist.
 */
open class BaseActivity : AppCompatActivity() {

    open fun isRegisteredEventBus(): Boolean = false

    open fun onMessage(event: EventMessage) {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (isRegisteredEventBus()) EventBus.getDefault().register(this)
    }

    override fun onDestroy() {
        if (isRegisteredEventBus()) EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    /**
     * White status bar with dark icons.
     */
    fun setStatusBarColor() {
        window.statusBarColor = Color.WHITE
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
    }
}
