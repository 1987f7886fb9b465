/*
 * Builds a bottom sheet with DialogPlus in two phases. The set methods only record a title, items
 * and a cancel label, returning the window for chaining; show turns that record into rows of a
 * vertical LinearLayout. Items appear in the order they were added. Each call to show builds a
 * fresh layout and dialog from what is recorded at that moment.
 */
package com.example.tanhuos.ui.view

import android.app.Activity
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.example.tanhuos.R
import com.example.tanhuos.utils.ToolUtil
import com.orhanobut.dialogplus.DialogPlus
import com.orhanobut.dialogplus.ViewHolder

/**
 * A sheet at the bottom of the screen: an optional title, one row per item and a cancel row.
 * Tapping an item closes the sheet and runs its action; the cancel row only closes it.
 */
class IosBottomListWindow(private val activity: Activity) {
    private var title: String? = null
    /**
     * Each item is its label, a color int passed straight to setTextColor (not a resource id), and
     * the action run once the sheet has closed.
     */
    private val items = ArrayList<Triple<String, Int, () -> Unit>>()
    private var cancelText: String? = null
    /**
     * Read only when cancelText is set; without setCancelButton the sheet has no cancel row at
     * all.
     */
    private var cancelColor = 0

    fun setTitle(title: String): IosBottomListWindow {
        this.title = title
        return this
    }

    fun setItem(text: String, color: Int, action: () -> Unit): IosBottomListWindow {
        items.add(Triple(text, color, action))
        return this
    }

    fun setCancelButton(text: String, color: Int): IosBottomListWindow {
        cancelText = text
        cancelColor = color
        return this
    }

    fun show(): IosBottomListWindow {
        val content = LinearLayout(activity)
        content.orientation = LinearLayout.VERTICAL
        content.setBackgroundColor(activity.resources.getColor(R.color.RealWhiteColor))
        // The dialog is created before any rows exist so that item listeners can close it; content
        // is the same layout the dialog holds, so rows added afterwards still show.
        val dialog = DialogPlus.newDialog(activity).setContentHolder(ViewHolder(content))
            .setGravity(Gravity.BOTTOM)
            .setOverlayBackgroundResource(R.color.WhiteColorTranspant)
            .setContentBackgroundResource(R.color.transparent).create()
        // The title row is 50 dp high in small grey 13 sp text and takes no clicks.
        title?.let {
            val titleView = row(it, activity.resources.getColor(R.color.GraryTooHeavyColor), 13f)
            content.addView(titleView, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ToolUtil.dip2px(activity, 50.0)))
        }
        for ((text, color, action) in items) {
            // A 0.5 dp divider goes above every item, so the first one is also set off from the
            // title; dip2px rounds, so at density 3 this is 0.5 × 3 + 0.5 = 2 px.
            addLine(content, ToolUtil.dip2px(activity, 0.5))
            val itemView = row(text, color, 16f)
            itemView.clickWithTrigger {
                // Closes first and then runs the action, so an action that opens another dialog or
                // screen does so over a closed sheet.
                dialog.dismiss()
                action()
            }
            content.addView(itemView, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ToolUtil.dip2px(activity, 56.0)))
        }
        cancelText?.let {
            // An 8 dp band in the divider color sets the cancel row apart from the items.
            addLine(content, ToolUtil.dip2px(activity, 8.0))
            val cancelView = row(it, cancelColor, 16f)
            cancelView.clickWithTrigger { dialog.dismiss() }
            content.addView(cancelView, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ToolUtil.dip2px(activity, 56.0)))
        }
        dialog.show()
        return this
    }

    private fun row(text: String, color: Int, size: Float): TextView {
        val textView = TextView(activity)
        textView.text = text
        textView.setTextColor(color)
        textView.textSize = size
        textView.gravity = Gravity.CENTER
        return textView
    }

    private fun addLine(content: LinearLayout, height: Int) {
        val line = View(activity)
        line.setBackgroundColor(activity.resources.getColor(R.color.TabbarColor))
        content.addView(line, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height))
    }
}
