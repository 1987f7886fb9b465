/*
 * Asks /bunny/task_list's sibling /bunny/ticket for the ticket balance and fills the three
 * counters from it. There is no error callback, so on failure the counters stay at their layout
 * values. The reply is dropped once the activity is destroyed.
 */
package com.example.tanhuos.ui.banni

import android.os.Bundle
import android.widget.ImageButton
import android.widget.TextView
import com.example.tanhuos.R
import com.example.tanhuos.api.HttpHelps
import com.example.tanhuos.base.BaseActivity
import com.example.tanhuos.ui.view.clickWithTrigger
import com.google.gson.Gson
import com.google.gson.JsonArray

/**
 * The user's purchase tickets: valid, total and used.
 */
class TicketActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ticket)
        findViewById<ImageButton>(R.id.ticket_back).clickWithTrigger {
            finish()
        }
        HttpHelps.get().get_json("/bunny/ticket").success {
            // The reply is an array holding one balance object.
            val ticket = Gson().fromJson(it, JsonArray::class.java).get(0).asJsonObject
            // Each count is read as an int, so a JSON value of 3 or 3.0 both show as "3".
            findViewById<TextView>(R.id.ticket_valid_num).text = ticket.get("valid_num").asInt.toString()
            findViewById<TextView>(R.id.ticket_total_num).text = ticket.get("total_num").asInt.toString()
            findViewById<TextView>(R.id.ticket_used_num).text = ticket.get("used_num").asInt.toString()
        }.setLifecycle(this)
    }
}
