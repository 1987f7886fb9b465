/*
 * Trampoline activity opened by a push link: it reads query parameters from the intent's data URI,
 * starts the matching screen and then finishes itself. If it is the root of its task, MainActivity
 * is started first so that it stays beneath the target screen. The skip_class values 6, 7, 8, 9
 * and 10 pick a screen directly and pass IDs from the URI as extras. Any other value falls through
 * to link_urls, a JSON array of strings that is handed to SkipUtil.skip together with the skip
 * class. The run block with return@run lets each branch stop early while still reaching finish().
 */
package com.example.tanhuos

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.example.tanhuos.ui.banni.BanniClassifyActivity
import com.example.tanhuos.ui.banni.TaskDetailActivity
import com.example.tanhuos.ui.message.MessageRootActivity
import com.example.tanhuos.ui.sms.SmsActivity
import com.example.tanhuos.utils.SkipUtil
import com.google.gson.Gson
import com.google.gson.JsonArray

class PushActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_push)

        val uri= intent.data
        // With nothing under this activity, MainActivity is started so it remains once this one
        // finishes.
        if (isTaskRoot) {
            startActivity(Intent(this, MainActivity::class.java))
        }
        run { if (uri!=null){
            val linkUrls=uri.getQueryParameter("link_urls")
            val skipClass=uri.getQueryParameter("skip_class")
            if (skipClass!=null){
                when(skipClass){
                    "6"->{
                        val smsId=uri.getQueryParameter("_id")
                        val goodId=uri.getQueryParameter("product_id")
                        val i=Intent(this,SmsActivity::class.java)
                        // When both _id and product_id are present only smsId is passed; with
                        // neither, SmsActivity opens without an extra.
                        if (smsId!=null){
                            i.putExtra("smsId",smsId)
                        }else if (goodId!=null){
                            i.putExtra("goodId",goodId)
                        }
                        startActivity(i)
                        return@run
                    }
                    "7"->{
                        val id=uri.getQueryParameter("account_id")
                        val url=uri.getQueryParameter("link_url")
                        val i=Intent(this, MessageRootActivity::class.java)
                        i.putExtra("account_id",id)
                        // An empty link_url is treated like a missing one and not passed on, while
                        // account_id is passed even when it is null.
                        if (url!=null&&url.isNotEmpty()){
                            i.putExtra("link_url",url)
                        }
                        startActivity(i)
                        return@run
                    }
                    "8" ->{
                        startActivity(Intent(this, BanniClassifyActivity::class.java))
                        return@run
                    }
                    "9" ->{
                        startActivity(Intent(this, BanniClassifyActivity::class.java))
                        return@run
                    }
                    "10" ->{
                        val taskId=uri.getQueryParameter("account_bunny_id")
                        val i=Intent(this, TaskDetailActivity::class.java)
                        i.putExtra("taskId",taskId)
                        startActivity(i)
                        return@run
                    }
                }

                // Reached only for skip classes other than 6 to 10; for example skip_class=3 with
                // link_urls=["a","b"] builds the list ["a","b"] and calls SkipUtil.skip("3",
                // ["a","b"], this). Without link_urls nothing more is opened.
                if (linkUrls!=null){
                    val list=Gson().fromJson(linkUrls,JsonArray::class.java)
                    var array=ArrayList<String>()
                    list.forEach{
                        array.add(it.asString)
                    }
                    SkipUtil.skip(skipClass,array,this)
                }
            }
        } }
        // Reached after every branch, including a null URI or a missing skip_class, so this
        // activity closes once any target has been started.
        finish()
    }
}
