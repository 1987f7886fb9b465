/*
 * Builds the settings hub. onCreate runs initView, then initEvent, then initShieldNum, and that
 * order is needed because the click handlers and the count callback read lateinit fields that
 * throw if used before initView assigns them. Most buttons start another screen. The shield list
 * is opened for a result so that a changed list refetches the count.
 */
package com.example.tanhuos.ui.settings

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Environment
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import com.example.tanhuos.R
import com.example.tanhuos.api.Api
import com.example.tanhuos.api.HttpHelps
import com.example.tanhuos.base.BaseActivity
import com.example.tanhuos.ui.view.IosBottomListWindow
import com.example.tanhuos.ui.view.clickWithTrigger
import com.example.tanhuos.utils.PreferencesUtil
import com.example.tanhuos.utils.ToolUtil
import java.io.File

class SettingsActivity : BaseActivity() {

    private lateinit var backView: ImageButton

    private lateinit var settings_home_browser_name: TextView

    private lateinit var messageButton: Button
    private lateinit var shieldButton: Button

    private lateinit var browserButton: Button

    private lateinit var clearButton: Button

    private lateinit var aboutButton: Button

    private lateinit var uploadButton: Button

    private lateinit var shieldNumView: TextView

    private lateinit var logoutButton: Button


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        initView()
        initEvent()
        initShieldNum()
    }

    private fun initView() {
        backView = findViewById(R.id.settings_home_back)
        messageButton = findViewById(R.id.settings_home_message)
        shieldButton = findViewById(R.id.settings_home_shield)
        browserButton = findViewById(R.id.settings_home_browser)
        clearButton = findViewById(R.id.settings_home_clear)
        aboutButton = findViewById(R.id.settings_home_about)
        uploadButton = findViewById(R.id.settings_home_upload)

        logoutButton = findViewById(R.id.settings_home_out)

        settings_home_browser_name = findViewById(R.id.settings_home_browser_name)
        shieldNumView = findViewById(R.id.settings_home_shield_num)


        findViewById<TextView>(R.id.settings_home_about_num).text = ToolUtil.getVersionName()
    }

    private fun initEvent() {
        backView.clickWithTrigger {
            finish()
        }
        logoutButton.clickWithTrigger {
            // Logout is sent only from the confirm item's callback, so tapping the logout button
            // alone just opens the sheet.
            IosBottomListWindow(this).setTitle("退出后不会删除任何数据，确定退出？")
                .setItem("确定", resources.getColor(R.color.RedColor)) {
                    HttpHelps.get().loginout()
                }.setCancelButton("取消", resources.getColor(R.color.BlackColor)).show()
        }

        clearButton.clickWithTrigger {
            clearAllCache()
        }
        aboutButton.clickWithTrigger {
            startActivity(Intent(this, AboutActivity::class.java))
        }

        browserButton.clickWithTrigger {
            startActivity(Intent(this, BrowserSettingActivity::class.java))
        }

        shieldButton.clickWithTrigger {
            // Request code 1 is never checked in onActivityResult, so only the result code decides
            // whether the count reloads.
            startActivityForResult(Intent(this, ShieldListActivity::class.java), 1)
        }

        messageButton.clickWithTrigger {
            startActivity(Intent(this, MessageActivity::class.java))
        }

        uploadButton.clickWithTrigger {
        }
    }

    /**
     * The internal cache directory is always passed to deleteDir, and the external one only when
     * shared storage reports MEDIA_MOUNTED. The cache roots themselves are deleted too, because
     * deleteDir removes the directory it is given.
     */
    private fun clearAllCache(context: Context = this) {
        deleteDir(context.getCacheDir())
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            deleteDir(context.getExternalCacheDir())
        }
    }

    // Deletes the directory and everything below it; stops at the first failure.
    private fun deleteDir(dir: File?): Boolean {
        // Recursion is depth-first, so children are removed before delete() is tried on their
        // parent, since a non-empty directory cannot be deleted. A plain file skips the loop and
        // is deleted directly, and a null dir counts as success.
        if (dir != null && dir.isDirectory()) {
            for (child in dir.list()) {
                val success = deleteDir(File(dir, child))
                if (!success) {
                    return false
                }
            }
        }
        return dir?.delete() ?: true
    }

    private fun initShieldNum() {
        // Runs from onCreate and again when the shield list returns its custom result code. The
        // label changes only in the success callback, so a failed request leaves the previous
        // count on screen.
        Api.getUserInfo().success { res  ->
            shieldNumView.text = res.shield_num.toString()
        }.setLifecycle(this)
    }

    override fun onResume() {
        super.onResume()
        // Reading this on every resume, not in onCreate, makes a browser picked in
        // BrowserSettingActivity appear on return. The fallback text is shown when no name is
        // stored.
        settings_home_browser_name.text = PreferencesUtil.getString(PreferencesUtil.BROWSER_NAME, "系统默认")
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The check is against ShieldListActivity.staic.RESULT_OK (1001), not Activity.RESULT_OK
        // (-1), so a plain RESULT_OK does not trigger a reload.
        if (resultCode == ShieldListActivity.staic.RESULT_OK) {
            initShieldNum()
        }
    }
}
