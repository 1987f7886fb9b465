/*
 * Takes the task id from the "taskId" extra, asks /bunny/task_detail for it, and fills the screen
 * from the reply's data object. A failure shows the server's message as a toast. The lifecycle
 * binding keeps the reply from touching views after the activity is destroyed.
 */
package com.example.tanhuos.ui.banni

import android.annotation.SuppressLint
import android.os.Bundle
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.example.tanhuos.R
import com.example.tanhuos.api.HttpHelps
import com.example.tanhuos.base.BaseActivity
import com.example.tanhuos.ui.view.clickWithTrigger
import com.example.tanhuos.utils.ToolUtil
import com.google.gson.Gson
import com.google.gson.JsonObject

/**
 * One purchase task (extra "taskId"): goods, sizes, status and the Nike account it runs on.
 */
class TaskDetailActivity : BaseActivity() {
    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_task_detail)
        findViewById<ImageButton>(R.id.task_detail_back).clickWithTrigger {
            finish()
        }
        // A missing extra becomes a null value, which send encodes as "task_id=".
        HttpHelps.get().get_json("/bunny/task_detail", hashMapOf("task_id" to intent.getStringExtra("taskId")))
            .success {
                // The reply looks like {"data":{...}}. Every field used below is read as a string,
                // so each must be present and non-null.
                val task = Gson().fromJson(it, JsonObject::class.java).get("data").asJsonObject
                Glide.with(this).load(task.get("img_url").asString).into(findViewById<ImageView>(R.id.task_detail_img))
                findViewById<TextView>(R.id.task_detail_name).text = task.get("goods_name").asString
                findViewById<TextView>(R.id.task_detail_code).text = task.get("goods_code").asString
                // Sizes, status, time and account get fixed Chinese labels; name and code are
                // shown bare.
                findViewById<TextView>(R.id.task_detail_sizes).text = "尺码：${task.get("sizes").asString}"
                findViewById<TextView>(R.id.task_detail_status).text = "状态：${task.get("status").asString}"
                findViewById<TextView>(R.id.task_detail_time).text = "创建时间：${task.get("create_time").asString}"
                findViewById<TextView>(R.id.task_detail_account).text = "NIKE账号：${task.get("account").asString}"
            }.error {
                ToolUtil.makeToast(this, it.message).show()
            }.setLifecycle(this)
    }
}
