/*
 * Shows a help sheet whose title comes from "name" and whose text comes from "desc". Each phrase
 * in the JSON array "bold" is wrapped in bold black HTML, and the result is rendered with
 * Html.fromHtml. Closing plays a slide-out animation toward the bottom.
 */
package com.example.tanhuos.ui.sms

import android.os.Bundle
import android.text.Html
import android.widget.ImageView
import android.widget.TextView

import com.example.tanhuos.R
import com.example.tanhuos.base.BaseActivity
import com.example.tanhuos.ui.view.clickWithTrigger
import com.google.gson.Gson

class SmsQuestionActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sms_question)
        findViewById<ImageView>(R.id.sms_question_close).clickWithTrigger {
            finish()
        }
        findViewById<TextView>(R.id.sms_question_title).text=intent.getStringExtra("name")
        val view=findViewById<TextView>(R.id.sms_question_desc)
        val boldJson=intent.getStringExtra("bold")
        val gson=Gson()
        val boldText=gson.fromJson(boldJson,List::class.java)
        var str:String?=intent.getStringExtra("desc")
        // highlight the first occurrence of each bold phrase in the description
        for (phrase in boldText){
            // Only the first case-sensitive match is wrapped; for desc "fee and fee" with bold
            // ["fee"], only the first "fee" becomes bold.
            str=str!!.replaceFirst(phrase.toString(),"<strong><font color=#000000>$phrase</font></strong>",false)
        }
        view.setText(Html.fromHtml(str))
    }
    /**
     * The exit animation is applied here, so it runs whenever finish is called, including from the
     * close button.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.bottom_silent,R.anim.bottom_out)
    }
}
