// Stand-in for com.bigkoo.convenientbanner.listener.OnItemClickListener (not served by Maven Central): a tap on a
// banner page, reported with the index of its item in the data list.
package com.bigkoo.convenientbanner.listener

fun interface OnItemClickListener {
    fun onItemClick(position: Int)
}
