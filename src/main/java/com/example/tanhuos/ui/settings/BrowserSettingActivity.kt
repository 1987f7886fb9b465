package com.example.tanhuos.ui.settings

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ImageButton
import android.widget.ListView
import com.example.tanhuos.R
import com.example.tanhuos.base.BaseActivity
import com.example.tanhuos.ui.view.clickWithTrigger
import com.example.tanhuos.utils.PreferencesUtil

/**
 * Lists the system default and every app that opens http links. The choice is what
 * SkipUtil.skipBrowser reads ("system" or "package_activity"); its name is what SettingsActivity shows.
 */
class BrowserSettingActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_browser_setting)
        findViewById<ImageButton>(R.id.browser_setting_back).clickWithTrigger {
            finish()
        }

        val browsers = packageManager.queryIntentActivities(Intent(Intent.ACTION_VIEW, Uri.parse("http://")), 0)
        // Row 0 is the system default, so browser i sits at row i + 1.
        val names = listOf("系统默认") + browsers.map { it.loadLabel(packageManager).toString() }
        val listView = findViewById<ListView>(R.id.browser_setting_list)
        listView.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, names)
        listView.setOnItemClickListener { _, _, position, _ ->
            if (position == 0) {
                PreferencesUtil.saveValue(PreferencesUtil.BROWSER, "system")
            } else {
                val info = browsers[position - 1].activityInfo
                PreferencesUtil.saveValue(PreferencesUtil.BROWSER, info.packageName + "_" + info.name)
            }
            PreferencesUtil.saveValue(PreferencesUtil.BROWSER_NAME, names[position])
            finish()
        }
    }
}
