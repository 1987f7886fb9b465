/*
 * Registers the fragment with the default EventBus from onCreate until onDestroy when
 * isRegisteredEventBus is true. An opted-in subclass needs an @Subscribe method, because EventBus
 * refuses a subscriber that has none.
 */
package com.example.tanhuos.base

import android.os.Bundle
import androidx.fragment.app.Fragment
import com.example.tanhuos.utils.EventMessage
import org.greenrobot.eventbus.EventBus

/**
 * The fragment side of BaseActivity's EventBus pattern.
 */
open class BaseFragment : Fragment() {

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
}
