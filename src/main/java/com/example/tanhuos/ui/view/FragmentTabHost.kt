package com.example.tanhuos.ui.view

import android.content.Context
import android.util.AttributeSet

/**
 * The tab host of MainActivity; the androidx one does the work.
 */
@Suppress("DEPRECATION")
class FragmentTabHost(context: Context, attrs: AttributeSet?) : androidx.fragment.app.FragmentTabHost(context, attrs)
