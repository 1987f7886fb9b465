/*
 * A text view that, when tapped, shows a toast and passes its current text to
 * ToolUtil.setCopyString; every constructor shares this click setup from the init block.
 */
package com.example.tanhuos.ui.view

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import com.example.tanhuos.utils.ToolUtil

class GoodCodeView :AppCompatTextView {

    init {
        clickWithTrigger {
            ToolUtil.makeToast(context,"复制成功").show()
            // The text is read at click time, so the view copies whatever it shows at that moment.
            ToolUtil.setCopyString(context,text.toString())
        }
    }

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)
}
