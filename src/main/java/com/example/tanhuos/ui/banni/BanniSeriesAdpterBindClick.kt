package com.example.tanhuos.ui.banni

import android.view.View
import com.example.tanhuos.api.HttpHelps

/**
 * Tap on product row [position] (the header is row 0): asks the ticket balance, and the reply
 * decides between the task screen and the not-enough-tickets pop.
 */
internal class BanniSeriesAdpterBindClick(private val outerAdapter: BanniSeriesAdpter, val position: Int) :
    Function1<View, Unit> {
    fun getAdapter(): BanniSeriesAdpter = outerAdapter

    override fun invoke(view: View) {
        HttpHelps.get().get_json("/bunny/ticket").success(BanniSeriesAdpterRequestCallback(this))
    }
}
