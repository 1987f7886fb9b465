package com.example.tanhuos.ui.taobao

import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import com.example.tanhuos.R
import com.example.tanhuos.base.BaseActivity
import com.example.tanhuos.ui.view.clickWithTrigger

/**
 * Offers the link found on the clipboard (extra "desc"). Confirm hands the text back to
 * TaoBaoInputActivity with result code 1; cancel just closes.
 */
class TaoBaoCopyActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tao_bao_copy)

        val desc = intent.getCharSequenceExtra("desc").toString()
        findViewById<TextView>(R.id.taobao_copy_desc).text = desc

        findViewById<TextView>(R.id.taobao_copy_commit).clickWithTrigger {
            setResult(1, Intent().putExtra("desc", desc))
            finish()
        }
        findViewById<TextView>(R.id.taobao_copy_cancel).clickWithTrigger {
            finish()
        }
    }
}
