// Stand-in for com.bigkoo.convenientbanner.holder.CBViewHolderCreator (not served by Maven Central): tells the
// banner which layout each page inflates and which Holder binds it.
package com.bigkoo.convenientbanner.holder

import android.view.View

interface CBViewHolderCreator {
    fun getLayoutId(): Int

    fun createHolder(itemView: View): Holder<*>
}
