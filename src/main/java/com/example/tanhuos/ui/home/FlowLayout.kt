/*
 * onMeasure and onLayout walk the visible children in the same order with the same wrap rule: the
 * first works out the rows' size and the second places the children. GONE children are skipped in
 * both. Spacing goes between children in a row and between rows, never at the edges. Changing
 * either spacing asks for a new layout.
 */
package com.example.tanhuos.ui.home

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup

/**
 * Lays its children out left to right and starts a new row when the next child no longer fits.
 */
class FlowLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ViewGroup(context, attrs, defStyleAttr) {

    // The setters are renamed on the JVM so that setHorizontalSpacing/setVerticalSpacing below
    // can be called by name as well.
    @set:JvmName("updateHorizontalSpacing")
    var horizontalSpacing = 0
        set(value) {
            field = value
            requestLayout()
        }

    @set:JvmName("updateVerticalSpacing")
    var verticalSpacing = 0
        set(value) {
            field = value
            requestLayout()
        }

    fun setHorizontalSpacing(spacing: Int) {
        horizontalSpacing = spacing
    }

    fun setVerticalSpacing(spacing: Int) {
        verticalSpacing = spacing
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val widthMode = MeasureSpec.getMode(widthMeasureSpec)
        // The width left for children once the padding is taken off.
        val maxWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingLeft - paddingRight
        var rowWidth = 0
        var rowHeight = 0
        var width = 0
        var height = 0
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            if (child.visibility == View.GONE) continue
            measureChild(child, widthMeasureSpec, heightMeasureSpec)
            // A row breaks only once it holds a child, so a child wider than the line still gets a
            // row of its own; under UNSPECIFIED width everything stays in one row. With maxWidth
            // 300 and spacing 10, two 140-wide children fit (290), and a 20-wide third (320)
            // wraps.
            if (rowWidth > 0 && widthMode != MeasureSpec.UNSPECIFIED && rowWidth + horizontalSpacing + child.measuredWidth > maxWidth) {
                width = maxOf(width, rowWidth)
                height += rowHeight + verticalSpacing
                rowWidth = 0
                rowHeight = 0
            }
            // The first child of a row adds no spacing before it.
            rowWidth += (if (rowWidth > 0) horizontalSpacing else 0) + child.measuredWidth
            rowHeight = maxOf(rowHeight, child.measuredHeight)
        }
        // The last row never wraps inside the loop, so it is counted here.
        width = maxOf(width, rowWidth)
        height += rowHeight
        // resolveSize takes the exact size under EXACTLY and caps the wanted size under AT_MOST.
        setMeasuredDimension(
            resolveSize(width + paddingLeft + paddingRight, widthMeasureSpec),
            resolveSize(height + paddingTop + paddingBottom, heightMeasureSpec)
        )
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val maxRight = r - l - paddingRight
        var x = paddingLeft
        var y = paddingTop
        var rowHeight = 0
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            if (child.visibility == View.GONE) continue
            // x already includes the spacing after the previous child. This is the same test as in
            // onMeasure when the laid-out width equals the width onMeasure was given.
            if (x > paddingLeft && x + child.measuredWidth > maxRight) {
                x = paddingLeft
                y += rowHeight + verticalSpacing
                rowHeight = 0
            }
            child.layout(x, y, x + child.measuredWidth, y + child.measuredHeight)
            x += child.measuredWidth + horizontalSpacing
            rowHeight = maxOf(rowHeight, child.measuredHeight)
        }
    }
}
