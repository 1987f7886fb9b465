/*
 * Fetches the user's purchase tasks from /bunny/task_list into taskList and redraws the list. The
 * inner adapter reads that same array for its count and rows. The adapter is attached before the
 * reply, so the list starts empty. A row tap passes the task's id to TaskDetailActivity under the
 * "taskId" key that screen reads.
 */
package com.example.tanhuos.ui.banni

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.example.tanhuos.R
import com.example.tanhuos.api.HttpHelps
import com.example.tanhuos.base.BaseActivity
import com.example.tanhuos.ui.view.clickWithTrigger
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject

/**
 * The user's purchase tasks; a tap opens the task's detail.
 */
class TaskListActivity : BaseActivity() {
    /**
     * Shared by the activity, which fills it once, and the inner adapter, which only reads it.
     */
    private val taskList = JsonArray()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_task_list)
        findViewById<ImageButton>(R.id.task_list_back).clickWithTrigger {
            finish()
        }
        val recyclerView = findViewById<RecyclerView>(R.id.task_list_recyclerview)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = TaskAdpter()
        HttpHelps.get().get_json("/bunny/task_list").success {
            // The reply looks like {"data":[...]}. The entries are appended, not replaced.
            taskList.addAll(Gson().fromJson(it, JsonObject::class.java).getAsJsonArray("data"))
            recyclerView.adapter?.notifyDataSetChanged()
        }.setLifecycle(this)
    }

    /**
     * An inner class, so it reads taskList and uses the activity as its context directly.
     */
    inner class TaskAdpter : RecyclerView.Adapter<TaskAdpter.Holder>() {
        inner class Holder(itemView: View) : RecyclerView.ViewHolder(itemView)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
            return Holder(LayoutInflater.from(this@TaskListActivity).inflate(R.layout.task_list_item_layout, parent, false))
        }

        override fun getItemCount(): Int {
            return taskList.size()
        }

        @SuppressLint("SetTextI18n")
        override fun onBindViewHolder(holder: Holder, position: Int) {
            val task = taskList.get(position).asJsonObject
            Glide.with(this@TaskListActivity).load(task.get("img_url").asString)
                .into(holder.itemView.findViewById<ImageView>(R.id.task_item_img))
            holder.itemView.findViewById<TextView>(R.id.task_item_name).text = task.get("goods_name").asString
            holder.itemView.findViewById<TextView>(R.id.task_item_code).text = task.get("goods_code").asString
            holder.itemView.findViewById<TextView>(R.id.task_item_sizes).text = "尺码：${task.get("sizes").asString}"
            holder.itemView.findViewById<TextView>(R.id.task_item_status).text = "状态：${task.get("status").asString}"
            // Unlike the detail screen, the creation time is shown without a label.
            holder.itemView.findViewById<TextView>(R.id.task_item_time).text = task.get("create_time").asString
            holder.itemView.clickWithTrigger {
                val intent = Intent(this@TaskListActivity, TaskDetailActivity::class.java)
                // task_id must be a string field of the entry. The "taskId" key must match what
                // TaskDetailActivity reads.
                intent.putExtra("taskId", task.get("task_id").asString)
                startActivity(intent)
            }
        }
    }
}
