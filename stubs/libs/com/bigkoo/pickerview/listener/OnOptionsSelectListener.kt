// Stand-in for com.bigkoo.pickerview.listener.OnOptionsSelectListener (not served by Maven Central): the rows
// chosen in the picker's three columns, delivered by OptionsPickerView.returnData().
package com.bigkoo.pickerview.listener

import android.view.View

fun interface OnOptionsSelectListener {
    fun onOptionsSelect(options1: Int, options2: Int, options3: Int, v: View?)
}
