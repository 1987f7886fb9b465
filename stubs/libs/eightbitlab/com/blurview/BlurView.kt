// Stand-in for eightbitlab.com.blurview.BlurView (not served by Maven Central). The real view is a renderer
// that draws a blurred copy of the root behind its children; this plain stand-in draws no blur: it is a
// FrameLayout that shows its own background and children, and the settings made through setupWith are
// accepted and not used.
package eightbitlab.com.blurview

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.FrameLayout

class BlurView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {

    fun setupWith(rootView: ViewGroup): BlurViewFacade = BlurViewFacade()

    class BlurViewFacade {
        fun setFrameClearDrawable(windowBackground: Drawable?): BlurViewFacade = this

        fun setBlurAlgorithm(algorithm: RenderScriptBlur): BlurViewFacade = this

        fun setHasFixedTransformationMatrix(hasFixedTransformationMatrix: Boolean): BlurViewFacade = this
    }
}
