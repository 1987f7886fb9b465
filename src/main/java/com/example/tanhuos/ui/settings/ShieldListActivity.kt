/*
 * Shows the shield list. onCreate sets up a vertical RecyclerView, fetches /radar/shield as JSON,
 * parses it with Gson into ShieldListData and gives its result to ShieldListAdapter. The back
 * button closes the screen.
 */
package com.example.tanhuos.ui.settings

import android.os.Bundle
import android.widget.ImageView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.tanhuos.R
import com.example.tanhuos.api.HttpHelps
import com.example.tanhuos.api.model.ShieldListData
import com.example.tanhuos.base.BaseActivity
import com.example.tanhuos.ui.view.clickWithTrigger
import com.google.gson.Gson

class ShieldListActivity : BaseActivity() {

    private var isChange = false
    /**
     * 1001 is the result code that SettingsActivity compares in onActivityResult before it
     * refetches the shield count.
     */
    object staic {
        const val RESULT_OK: Int = 1001
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_shield_list)
        val listView = findViewById<RecyclerView>(R.id.shield_list_view)
        listView.layoutManager = LinearLayoutManager(this)
        HttpHelps.get().get_json("/radar/shield").success {
            try {
                // If parsing throws, the exception is caught and no adapter is set, so the list
                // stays empty.
                val data = Gson().fromJson(it,ShieldListData::class.java)
                listView.adapter = ShieldListAdapter(this, data.result)
            } catch (e: Exception) {

            }

        }.setLifecycle(this)
        findViewById<ImageView>(R.id.shield_list_back).clickWithTrigger {
            finish()
        }
    }
}
