// Stand-in for com.bigkoo.pickerview.builder.OptionsPickerBuilder (not served by Maven Central): collects the
// custom layout and the select listener, and builds the OptionsPickerView dialog.
package com.bigkoo.pickerview.builder

import android.content.Context
import com.bigkoo.pickerview.listener.CustomListener
import com.bigkoo.pickerview.listener.OnOptionsSelectListener
import com.bigkoo.pickerview.view.OptionsPickerView

class OptionsPickerBuilder(private val context: Context, private val listener: OnOptionsSelectListener) {
    private var layoutRes = 0
    private var customListener: CustomListener? = null

    fun setLayoutRes(res: Int, customListener: CustomListener): OptionsPickerBuilder {
        layoutRes = res
        this.customListener = customListener
        return this
    }

    fun <T> build(): OptionsPickerView<T> = OptionsPickerView(context, layoutRes, customListener!!, listener)
}
