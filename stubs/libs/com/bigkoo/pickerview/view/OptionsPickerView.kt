// Stand-in for com.bigkoo.pickerview.view.OptionsPickerView (not served by Maven Central): a bottom dialog
// showing the app's custom layout. Its three columns are NumberPickers built here and put into the
// layout's LinearLayout R.id.options_wheels; an empty column stays hidden and reports row 0.
// returnData() hands the chosen rows to the OnOptionsSelectListener.
package com.bigkoo.pickerview.view

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.LinearLayout
import android.widget.NumberPicker
import com.bigkoo.pickerview.listener.CustomListener
import com.bigkoo.pickerview.listener.OnOptionsSelectListener
import com.example.tanhuos.R

class OptionsPickerView<T>(
    context: Context,
    layoutRes: Int,
    customListener: CustomListener,
    private val selectListener: OnOptionsSelectListener
) {
    /**
     * The picker is opened as a Dialog window here, unlike the library's OptionsPickerView, which
     * by default adds its view to the activity's decor view rather than opening a dialog.
     */
    private val dialog = Dialog(context)
    private val rootView: View = LayoutInflater.from(context).inflate(layoutRes, null)
    private val wheels = Array(3) { NumberPicker(context) }

    init {
        val container = rootView.findViewById<LinearLayout>(R.id.options_wheels)
        for (wheel in wheels) {
            wheel.descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
            wheel.wrapSelectorWheel = false
            container.addView(wheel, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        }
        customListener.customLayout(rootView)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(rootView)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.window?.setGravity(Gravity.BOTTOM)
        dialog.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    /** Three independent columns. */
    fun setNPicker(options1Items: List<T>, options2Items: List<T>, options3Items: List<T>) {
        listOf(options1Items, options2Items, options3Items).forEachIndexed { i, items ->
            val wheel = wheels[i]
            wheel.visibility = if (items.isEmpty()) View.GONE else View.VISIBLE
            if (items.isNotEmpty()) {
                wheel.displayedValues = null
                wheel.minValue = 0
                wheel.maxValue = items.size - 1
                wheel.displayedValues = items.map { it.toString() }.toTypedArray()
            }
        }
    }

    fun setSelectOptions(option1: Int, option2: Int, option3: Int) {
        wheels[0].value = option1
        wheels[1].value = option2
        wheels[2].value = option3
    }

    fun show() {
        dialog.show()
    }

    fun dismiss() {
        dialog.dismiss()
    }

    fun returnData() {
        selectListener.onOptionsSelect(wheels[0].value, wheels[1].value, wheels[2].value, rootView)
    }
}
