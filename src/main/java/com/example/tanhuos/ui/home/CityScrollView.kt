/*
 * A HorizontalScrollView that passes its new left offset to a single listener on every change,
 * whether from a drag or from scrollTo. GoodsDetailActivity uses it to keep two tab strips side by
 * side.
 */
package com.example.tanhuos.ui.home

import android.content.Context
import android.util.AttributeSet
import android.widget.HorizontalScrollView

/**
 * A horizontal strip that reports every change of its scroll offset.
 */
class CityScrollView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : HorizontalScrollView(context, attrs, defStyleAttr) {

    interface OnScrollListener {
        fun onScroll(x: Int)
    }

    private var onScrollListener: OnScrollListener? = null

    fun setOnScrollListener(l: OnScrollListener) {
        // Replaces any earlier listener; only one is kept.
        onScrollListener = l
    }

    override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
        super.onScrollChanged(l, t, oldl, oldt)
        // Only the horizontal offset is passed on; with no listener set, nothing happens.
        onScrollListener?.onScroll(l)
    }
}
