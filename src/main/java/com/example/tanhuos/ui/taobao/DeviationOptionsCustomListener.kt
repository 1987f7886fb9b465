package com.example.tanhuos.ui.taobao

import android.view.View
import android.widget.TextView
import com.bigkoo.pickerview.listener.CustomListener
import com.example.tanhuos.R
import com.example.tanhuos.ui.view.clickWithTrigger

/**
 * Wires the confirm and cancel of the deviation picker's layout (pickerview_deviation_options).
 * The adapter's picker is read when clicked: it is only assigned after the layout is wired.
 */
class DeviationOptionsCustomListener(var adapter: TaoBaoSkipAdpter) : CustomListener {

    override fun customLayout(v: View) {
        val tvFinish = v.findViewById<TextView>(R.id.tv_finish)
        val ivCancel = v.findViewById<TextView>(R.id.iv_cancel)
        tvFinish.clickWithTrigger {
            adapter.pvNoLinkOptions?.returnData()
            adapter.pvNoLinkOptions?.dismiss()
        }
        ivCancel.clickWithTrigger {
            adapter.pvNoLinkOptions?.dismiss()
        }
    }
}
