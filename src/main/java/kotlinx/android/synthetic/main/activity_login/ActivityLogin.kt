// The Kotlin synthetic plugin (kotlin-android-extensions) is gone from Kotlin 2.x. This file gives
// LoginActivity the same names its import expects, each looked up by id in activity_login.
package kotlinx.android.synthetic.main.activity_login

import android.app.Activity
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.example.tanhuos.R

val Activity.login_login_text: EditText get() = findViewById(R.id.login_login_text)

val Activity.login_vercode_btn: TextView get() = findViewById(R.id.login_vercode_btn)

val Activity.login_phone_code: TextView get() = findViewById(R.id.login_phone_code)

val Activity.login_img_flag: ImageView get() = findViewById(R.id.login_img_flag)

val Activity.login_area: View get() = findViewById(R.id.login_area)

val Activity.login_progress: View get() = findViewById(R.id.login_progress)
