package com.example.tanhuos.ui.banni

import android.content.Intent
import com.example.tanhuos.MainApplication

/**
 * The "get more" button of the not-enough-tickets pop. It is handed over without a context, so it
 * starts TicketActivity from the application in a new task.
 */
internal object BanniSeriesAdpterNoCardAction : Function0<Unit> {
    override fun invoke() {
        val app = MainApplication.instance()
        app.startActivity(Intent(app, TicketActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
