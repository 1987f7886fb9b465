/*
 * Runs a phone-number login screen: the user picks an area code from a dialog, types a number
 * whose required length depends on that code, then taps a button that requests a verification
 * code. The login_phone_code text is the shared state: showListDialog writes it, and both the text
 * watcher and the request button read it to work out the required length. onResume fills wxInfo
 * from intent extras when a unionid is present. The request sends wxInfo as JSON along with the
 * phone number, and a success opens the verification-code dialog.
 */
package com.example.tanhuos.ui.Login

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.ViewModelProviders
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.bumptech.glide.request.RequestOptions
import com.example.tanhuos.R
import com.example.tanhuos.api.Api
import com.example.tanhuos.base.BaseActivity
import com.example.tanhuos.ui.view.clickWithTrigger
import com.google.gson.Gson
import kotlinx.android.synthetic.main.activity_login.*

class LoginActivity : BaseActivity() {
    private lateinit var loginViewModel: LoginViewModel
    // Gets entries only in onResume, and only when the intent has a non-empty unionid and all four
    // other extras. Otherwise it stays empty, and Gson serializes it as "{}".
    var wxInfo = HashMap<String, String>()
    private lateinit var userHeaderView: ImageView
    private lateinit var userNameView: TextView
    private lateinit var tipView: TextView



    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        loginViewModel = ViewModelProviders.of(this).get(LoginViewModel::class.java)
        userHeaderView = findViewById(R.id.login_user_header)
        userNameView = findViewById(R.id.login_user_name)
        tipView = findViewById(R.id.login_tip)

        login_login_text.setFocusable(true)
        login_login_text.setFocusableInTouchMode(true)
        login_login_text.requestFocus()
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
        // expected phone number length for the selected area code
        var length = 11
        // The click handler and the text watcher both recompute length from login_phone_code
        // before reading it, so the starting value of 11 is never used for a check.
        login_vercode_btn.clickWithTrigger {
            // For example, "+852" gives 8, while "+81", which has no branch of its own, falls
            // through to the default of 10.
            length = if (login_phone_code.text == "+86") 11 else if (login_phone_code.text == "+852"
                ||login_phone_code.text == "+853"||login_phone_code.text == "+886") 8 else if (login_phone_code.text == "+1") 11 else if (login_phone_code.text == "+44") 10 else 10
            // Only an exact match sends a request; a shorter number makes the tap do nothing.
            if (login_login_text.text.length == length) {
                // Stays unclickable until finally_ runs on success or error, so a second request
                // cannot start while one is in flight.
                login_vercode_btn.isClickable = false
                val phone = login_login_text.text.toString()
                val wxInfoJson = Gson().toJson(wxInfo)
                Api.getVerCode(phone, wxInfoJson).success { showVerCodeDialog(this, phone) }
                    .error {
                        // Failures are only logged and nothing is shown to the user; finally_
                        // still restores the button and hides the progress bar.
                        Log.i("error", it.message)
                    }.finally_ {
                        login_vercode_btn.isClickable = true
                        login_progress.visibility = View.GONE
                    }.setLifecycle(this)
                login_vercode_btn.text = ""
                login_progress.visibility = View.VISIBLE
            }
        }

        login_area.clickWithTrigger { showListDialog() }

        login_login_text.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            // With "+852" selected, typing a ninth digit cuts the text back to 8 characters.
            // Calling setText here fires this watcher again, and that second pass sees length == 8
            // and only sets the red background, so the recursion stops.
            override fun afterTextChanged(s: Editable?) {
                length = if (login_phone_code.text == "+86") 11 else if (login_phone_code.text == "+852")
                    8 else if (login_phone_code.text == "+853") 8 else if (login_phone_code.text == "+886") 8 else if (login_phone_code.text == "+1") 11 else if (login_phone_code.text == "+44") 10 else 10

                if (login_login_text.text.length > length) {
                    login_login_text.setText(login_login_text.text.subSequence(0, length).toString())
                    login_vercode_btn.setBackgroundResource(R.drawable.shape_red_22dp)
                } else if (login_login_text.text.length == length) {
                    login_vercode_btn.setBackgroundResource(R.drawable.shape_red_22dp)
                } else {
                    login_vercode_btn.setBackgroundResource(R.drawable.shape_grey_22dp)
                }
            }
        })

    }

    @SuppressLint("SetTextI18n")
    override fun onResume() {
        super.onResume()
        // Reads the launching intent on every resume, so returning to the screen rewrites the same
        // wxInfo entries and labels each time.
        val unionid = intent.getStringExtra("unionid")
        if (!unionid.isNullOrEmpty()) {
            val part = intent.getStringExtra("part")
            val imgurl = intent.getStringExtra("head_image")
            val name = intent.getStringExtra("name")
            val gender = intent.getStringExtra("sex")
            // If a unionid is present but any other extra is missing, neither branch changes the
            // views, so they keep their layout defaults.
            if (part != null && imgurl != null && name != null && gender != null) {
                wxInfo["part"] = part
                wxInfo["head_image"] = imgurl
                wxInfo["name"] = name
                wxInfo["sex"] = gender
                wxInfo["unionid"] = unionid
                userHeaderView.visibility = View.VISIBLE
                userNameView.visibility = View.VISIBLE
                tipView.text = "绑定手机号码"
                Glide.with(this).load(imgurl).apply(RequestOptions.bitmapTransform(CircleCrop())).into(userHeaderView)
                userNameView.text = "欢迎你, $name"
            }
        } else {
            userHeaderView.visibility = View.GONE
            userNameView.visibility = View.GONE
            tipView.text = "请输入手机号码"
        }
    }

    private fun showListDialog() {
        val arr = arrayOf("中国 +86", "中国香港 +852", "中国澳门 +853", "中国台湾 +886", "美国 +1", "英国 +44", "日本 +81")
        val listDialog = AlertDialog.Builder(this)
        // which is the index into arr, and the branches below map indexes 0 to 6 in the same
        // order.
        listDialog.setItems(arr) { _, which ->
            login_login_text.setText("")
            if (which == 0) {
                login_phone_code.text = "+86"
                login_img_flag.setImageResource(R.mipmap.rader_icon_cn_nor)
            } else if (which == 1) {
                login_phone_code.text = "+852"
                login_img_flag.setImageResource(R.mipmap.hongkong)
            } else if (which == 2) {
                login_phone_code.text = "+853"
                login_img_flag.setImageResource(R.mipmap.aomen)
            } else if (which == 3) {
                login_phone_code.text = "+886"
                login_img_flag.setImageResource(R.mipmap.taiwan)
            } else if (which == 4) {
                login_phone_code.text = "+1"
                login_img_flag.setImageResource(R.mipmap.rader_icon_us_nor)
            } else if (which == 5) {
                login_phone_code.text = "+44"
                login_img_flag.setImageResource(R.mipmap.english)
            } else {
                // Index 6 is "+81", which has no case in either length check, so its numbers must
                // have the default 10 digits.
                login_phone_code.text = "+81"
                login_img_flag.setImageResource(R.mipmap.rader_icon_jp_nor)
            }
        }
        listDialog.create().show()
    }

}
