/*
 * Shows one month as a 7-column grid of day numbers and marks release days on it. onCreate wires
 * the buttons, puts the shared calendar on the 1st and calls loadMonth; the previous and next
 * buttons move that same calendar by a month and call loadMonth again. loadMonth rebuilds the
 * cells at once with no marks, then asks the server for the month's release dates and fills in the
 * marks only if that month is still on show. DayAdapter only draws what loadMonth gives it: 0 as a
 * blank cell, and a marked day in red.
 */
package com.example.tanhuos.ui.calendar

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.tanhuos.R
import com.example.tanhuos.api.Api
import com.example.tanhuos.base.BaseActivity
import com.example.tanhuos.ui.home.HotActivity
import com.example.tanhuos.ui.view.clickWithTrigger
import java.util.Calendar

/**
 * A month at a time, Sunday first; the days on which goods are released carry a mark.
 */
class CalendarActivity : BaseActivity() {
    // The first day of the month on show.
    private val calendar = Calendar.getInstance()
    /**
     * Set in onCreate before the first loadMonth, which writes the month title into it.
     */
    private lateinit var titleView: TextView
    /**
     * Created with the activity and fed by loadMonth through its days and marks fields.
     */
    private val adapter = DayAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_calendar)

        findViewById<ImageButton>(R.id.calendar_back).clickWithTrigger {
            finish()
        }
        findViewById<View>(R.id.calendar_hot).clickWithTrigger {
            startActivity(Intent(this, HotActivity::class.java))
        }
        titleView = findViewById(R.id.calendar_title)
        findViewById<RecyclerView>(R.id.calendar_days).let {
            it.layoutManager = GridLayoutManager(this, 7)
            it.adapter = adapter
        }
        findViewById<View>(R.id.calendar_prev).clickWithTrigger {
            // add keeps the day of month at 1, so the blank-cell count stays right after every
            // move.
            calendar.add(Calendar.MONTH, -1)
            loadMonth()
        }
        findViewById<View>(R.id.calendar_next).clickWithTrigger {
            calendar.add(Calendar.MONTH, 1)
            loadMonth()
        }
        // Must come before the first loadMonth, because the leading blanks are counted from
        // DAY_OF_WEEK of this day, which has to be the 1st.
        calendar.set(Calendar.DAY_OF_MONTH, 1)
        loadMonth()
    }

    private fun loadMonth() {
        val year = calendar.get(Calendar.YEAR)
        // Calendar.MONTH counts from 0, so the +1 gives 1..12 for both the title and the request.
        val month = calendar.get(Calendar.MONTH) + 1
        titleView.text = year.toString() + "年" + month + "月"
        // DAY_OF_WEEK is 1 for Sunday up to 7 for Saturday; if the 1st is a Wednesday (4), the
        // loop below adds 3 blanks, so the 1st lands in the fourth column.
        val days = ArrayList<Int>()
        // 0 is a blank cell before the 1st.
        for (i in 1 until calendar.get(Calendar.DAY_OF_WEEK)) {
            days.add(0)
        }
        for (day in 1..calendar.getActualMaximum(Calendar.DAY_OF_MONTH)) {
            days.add(day)
        }
        adapter.days = days
        // Clearing the marks first keeps the previous month's marks off this month's day numbers
        // while the request is out.
        adapter.marks = setOf()
        adapter.notifyDataSetChanged()

        Api.getCalendarData(year.toString(), month.toString(), emptyList(), false).success {
            // Dates come as yyyy-MM-dd; a reply for a month no longer on show marks nothing.
            if (calendar.get(Calendar.YEAR) == year && calendar.get(Calendar.MONTH) + 1 == month) {
                // Characters 8 and 9 hold the day, so "07" becomes 7; a null dates list leaves no
                // marks.
                adapter.marks = (it.dates ?: listOf()).map { date -> date.substring(8, 10).toInt() }.toSet()
                adapter.notifyDataSetChanged()
            }
        }.setLifecycle(this)
    }

    /**
     * Matches marks to cells by day number alone.
     */
    class DayAdapter : RecyclerView.Adapter<DayAdapter.Holder>() {
        var days: List<Int> = ArrayList()
        var marks: Set<Int> = setOf()

        class Holder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val dayView: TextView = itemView.findViewById(R.id.calendar_day_text)
            val markView: View = itemView.findViewById(R.id.calendar_day_mark)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
            return Holder(LayoutInflater.from(parent.context).inflate(R.layout.calendar_day_item, parent, false))
        }

        override fun getItemCount() = days.size

        override fun onBindViewHolder(holder: Holder, position: Int) {
            val day = days[position]
            holder.dayView.text = if (day == 0) "" else day.toString()
            // A blank cell holds 0, which is shown only if 0 is in marks.
            holder.markView.visibility = if (marks.contains(day)) View.VISIBLE else View.INVISIBLE
            if (marks.contains(day)) {
                holder.dayView.setTextColor(holder.itemView.resources.getColor(R.color.RedColor))
            } else {
                holder.dayView.setTextColor(holder.itemView.resources.getColor(R.color.BlackColor))
            }
        }
    }
}
