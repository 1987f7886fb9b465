package com.example.tanhuos.ui.taobao

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.tanhuos.R
import com.example.tanhuos.base.BaseActivity
import com.example.tanhuos.ui.view.clickWithTrigger
import com.example.tanhuos.utils.PreferencesUtil
import com.google.gson.Gson
import java.text.SimpleDateFormat
import java.util.Calendar

/**
 * Timed jump: the chosen items (extra "resultArray") under the TaoBaoSkipAdpter header. Type "1"
 * jumps into Taobao, any other type into Tmall. The jump time starts at the release time
 * (extra "public_time", "yyyy-MM-dd HH:mm:ss") when there is one, and the offset at the one used
 * last time.
 */
class TaoBaoSkipActivity : BaseActivity() {

    private lateinit var adapter: TaoBaoSkipAdpter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tao_bao_skip)
        setStatusBarColor()

        findViewById<ImageButton>(R.id.taobao_skip_back).clickWithTrigger {
            finish()
        }

        val type = intent.getStringExtra("type")!!
        if (type == "1") {
            findViewById<TextView>(R.id.taobao_skip_title).text = "淘宝定时跳转"
        } else {
            findViewById<TextView>(R.id.taobao_skip_title).text = "天猫定时跳转"
        }

        val list = Gson().fromJson(intent.getStringExtra("resultArray"), List::class.java) as List<Map<String, Any>>

        var skipTime = ""
        val publicTime = intent.getStringExtra("public_time")
        if (publicTime != null) {
            skipTime = SimpleDateFormat("yyyy/MM/dd HH:mm").format(SimpleDateFormat("yyyy-MM-dd HH:mm").parse(publicTime))
        }

        adapter = TaoBaoSkipAdpter(type, skipTime, PreferencesUtil.getString(PreferencesUtil.DEVIATIONTIME, ""), list, this)
        val recyclerview = findViewById<RecyclerView>(R.id.taobao_skip_recyclerview)
        recyclerview.layoutManager = LinearLayoutManager(this)
        recyclerview.adapter = adapter
        adapter.setOnItemClick(object : TaoBaoSkipAdpter.OnItemClickListener {
            override fun OnItemClick(view: View, position: Int) {
                // Position 0 is the header: its time cell sets the jump time.
                if (position == 0) {
                    showTimeAlter()
                }
            }
        })
    }

    /**
     * Date, then time; the picker opens on the current jump time, or on now when none is set.
     */
    private fun showTimeAlter() {
        val format = SimpleDateFormat("yyyy/MM/dd HH:mm")
        val cal = Calendar.getInstance()
        if (adapter.skipTime.isNotEmpty()) {
            cal.time = format.parse(adapter.skipTime)
        }
        DatePickerDialog(this, { _, year, month, day ->
            TimePickerDialog(this, { _, hour, minute ->
                cal.set(year, month, day, hour, minute, 0)
                adapter.refreshSkipTime(format.format(cal.time))
            }, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), true).show()
        }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)).show()
    }

    override fun onDestroy() {
        super.onDestroy()
        adapter.timer?.cancel()
    }
}
