/*
 * Clips the drawn image to a rounded rectangle the size of the view, rebuilding the path from four
 * corner radii on every draw. The top radii are public and can be set alone, but assigning them
 * does not call invalidate; the bottom radii change only through setRadius.
 */
package com.example.tanhuos.ui.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView

/**
 * An ImageView whose corners are rounded by clipping: setRadius rounds all four, leftTopRadius and
 * rightTopRadius only the top ones. Radii are in px.
 */
class PrettyImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatImageView(context, attrs) {
    var leftTopRadius = 0
    var rightTopRadius = 0
    private var leftBottomRadius = 0
    private var rightBottomRadius = 0
    /**
     * Reused on each draw so onDraw allocates nothing.
     */
    private val path = Path()
    private val rect = RectF()

    fun setRadius(radius: Int) {
        leftTopRadius = radius
        rightTopRadius = radius
        leftBottomRadius = radius
        rightBottomRadius = radius
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        val lt = leftTopRadius.toFloat()
        val rt = rightTopRadius.toFloat()
        val rb = rightBottomRadius.toFloat()
        val lb = leftBottomRadius.toFloat()
        path.reset()
        rect.set(0f, 0f, width.toFloat(), height.toFloat())
        // Radii go as x,y pairs clockwise from the top left, each pair equal, so every corner is a
        // quarter circle.
        path.addRoundRect(rect, floatArrayOf(lt, lt, rt, rt, rb, rb, lb, lb), Path.Direction.CW)
        // Save and restore keep the clip from reaching anything drawn after the image.
        canvas.save()
        canvas.clipPath(path)
        super.onDraw(canvas)
        canvas.restore()
    }
}
