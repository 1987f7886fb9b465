// Stand-in for eightbitlab.com.blurview.RenderScriptBlur (not served by Maven Central): the blur algorithm
// handed to BlurView. The stand-in BlurView draws no blur, so this holds nothing.
package eightbitlab.com.blurview

import android.content.Context

class RenderScriptBlur(context: Context)
