// Stand-in for com.bigkoo.convenientbanner.holder.Holder (not served by Maven Central): one banner page.
// ConvenientBanner calls initView(itemView) once the holder exists, then updateUI(data) with the page's item.
package com.bigkoo.convenientbanner.holder

import android.view.View

abstract class Holder<T>(val itemView: View) {
    abstract fun initView(itemView: View?)

    abstract fun updateUI(data: T?)
}
