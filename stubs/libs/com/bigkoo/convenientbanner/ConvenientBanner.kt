// Stand-in for com.bigkoo.convenientbanner.ConvenientBanner (not served by Maven Central): a ViewPager
// banner. setPages inflates one page per data item through the creator's layout and Holder, a row of
// indicator dots at the bottom follows the current page, and a tap on a page reports its index.
package com.bigkoo.convenientbanner

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.bigkoo.convenientbanner.holder.CBViewHolderCreator
import com.bigkoo.convenientbanner.holder.Holder
import com.bigkoo.convenientbanner.listener.OnItemClickListener

class ConvenientBanner<T> @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs) {
    private val viewPager = ViewPager(context)
    private val indicator = LinearLayout(context)
    private var creator: CBViewHolderCreator? = null
    private var datas: List<T> = listOf()
    // [0] the current page's dot, [1] every other dot
    private var indicatorIds: IntArray? = null
    private var onItemClickListener: OnItemClickListener? = null

    init {
        addView(viewPager, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        indicator.orientation = LinearLayout.HORIZONTAL
        val indicatorLp = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL)
        indicatorLp.bottomMargin = (8 * resources.displayMetrics.density).toInt()
        addView(indicator, indicatorLp)
        viewPager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                showIndicator()
            }
        })
    }

    fun setPages(holderCreator: CBViewHolderCreator, datas: List<T>): ConvenientBanner<T> {
        creator = holderCreator
        this.datas = datas
        viewPager.adapter = BannerAdapter()
        showIndicator()
        return this
    }

    fun setPageIndicator(page_indicatorId: IntArray): ConvenientBanner<T> {
        indicatorIds = page_indicatorId
        showIndicator()
        return this
    }

    fun setOnItemClickListener(onItemClickListener: OnItemClickListener): ConvenientBanner<T> {
        this.onItemClickListener = onItemClickListener
        return this
    }

    private fun showIndicator() {
        indicator.removeAllViews()
        val ids = indicatorIds ?: return
        val gap = (4 * resources.displayMetrics.density).toInt()
        for (i in datas.indices) {
            val dot = ImageView(context)
            dot.setImageResource(if (i == viewPager.currentItem) ids[0] else ids[1])
            dot.setPadding(gap, 0, gap, 0)
            indicator.addView(dot)
        }
    }

    private inner class BannerAdapter : PagerAdapter() {
        /**
         * There is one page per item and no more, so paging stops at the first and last item here,
         * unlike ConvenientBanner, whose pages loop round by default.
         */
        override fun getCount(): Int = datas.size

        override fun isViewFromObject(view: View, `object`: Any): Boolean = view === `object`

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val itemView = LayoutInflater.from(context).inflate(creator!!.getLayoutId(), container, false)
            @Suppress("UNCHECKED_CAST")
            val holder = creator!!.createHolder(itemView) as Holder<T>
            holder.initView(itemView)
            holder.updateUI(datas[position])
            itemView.setOnClickListener { onItemClickListener?.onItemClick(position) }
            container.addView(itemView)
            return itemView
        }

        override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
            container.removeView(`object` as View)
        }
    }
}
