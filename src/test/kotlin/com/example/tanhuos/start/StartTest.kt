/*
 * Covers start-up and login: LaunchActivity's agreement gate, phone login with a code, WeChat
 * login replies, the area-code list, and logout from settings. The tap helper clicks and then runs
 * whatever is due on the main looper within 600 ms, and assertStarted takes the next started
 * intent and checks its class and flags. Phone login is built from two steps, askCode and
 * enterCode: askCode fills the number and returns the code dialog, and enterCode types into that
 * dialog and confirms. Logged-in state is read from PreferencesUtil, while the server fixture
 * supplies codes and records push device ids per phone.
 */
package com.example.tanhuos.start

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.example.tanhuos.AppTest
import com.example.tanhuos.LaunchActivity
import com.example.tanhuos.MainActivity
import com.example.tanhuos.MainApplication
import com.example.tanhuos.R
import com.example.tanhuos.ui.Login.LoginActivity
import com.example.tanhuos.ui.settings.SettingsActivity
import com.example.tanhuos.utils.PreferencesUtil
import com.example.tanhuos.wxapi.WXEntryActivity
import com.tencent.mm.opensdk.channel.MMessageActV2
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

class StartTest : AppTest() {
    /**
     * Eleven digits, which is the +86 length; server.deviceId looks up push bindings by this
     * number.
     */
    private val phone = "13800000000"
    /**
     * The flags expected when a screen is opened as a fresh task that replaces the old one.
     */
    private val mainTask = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK

    private fun tap(v: View) {
        v.performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
    }

    /**
     * Flattens the tree depth-first, with each parent listed before its children.
     */
    private fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: listOf())

    /**
     * Takes the last match in that order, so a dialog button added later in the tree wins over an
     * earlier view with the same text.
     */
    private fun text(root: View, s: String) = views(root).last { it is TextView && it.text.toString() == s }

    private fun assertStarted(cls: Class<*>, flags: Int = 0): Intent {
        val intent = nextStarted()!!
        assertEquals(cls.name, intent.component!!.className)
        // Masking checks only that the requested bits are set and allows extra flags; with the
        // default 0 the flags are not checked at all.
        assertEquals(flags, intent.flags and flags)
        return intent
    }

    // Types the phone and asks for the code; returns the dialog that takes it.
    private fun askCode(login: LoginActivity, number: String): AlertDialog {
        login.findViewById<EditText>(R.id.login_login_text).setText(number)
        tap(login.findViewById(R.id.login_vercode_btn))
        // The dialog opens only after the code request is answered, so the test waits for it to
        // show.
        settle { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        return ShadowAlertDialog.getLatestAlertDialog()
    }

    private fun enterCode(dialog: AlertDialog, code: String) {
        // The code dialog must hold exactly one EditText; single() fails otherwise.
        views(dialog.window!!.decorView).filterIsInstance<EditText>().single().setText(code)
        tap(dialog.getButton(AlertDialog.BUTTON_POSITIVE))
    }

    @Test
    fun launchGatesTheLoginChoicesAndOpensMainWithAToken() {
        val launch = Robolectric.buildActivity(LaunchActivity::class.java).setup().get()
        val phoneLogin = launch.findViewById<TextView>(R.id.phone_login)
        val wxLogin = launch.findViewById<TextView>(R.id.wx_login)
        val agree = launch.findViewById<View>(R.id.launch_agreement_button)
        // Before the agreement is ticked, neither login choice opens anything.
        tap(phoneLogin)
        tap(wxLogin)
        assertNull(nextStarted())
        tap(agree)
        // Ticking the agreement shows both choices at full alpha.
        assertEquals(1.0f, phoneLogin.alpha)
        assertEquals(1.0f, wxLogin.alpha)
        // The WeChat choice is now enabled, but the request is dropped because the client is
        // missing.
        tap(wxLogin) // WeChat is not installed: the SDK drops the request and nothing opens
        assertNull(nextStarted())
        tap(phoneLogin)
        assertStarted(LoginActivity::class.java)
        // A second tick withdraws the agreement and dims the choices back to 0.5.
        tap(agree)
        assertEquals(0.5f, wxLogin.alpha)

        login()
        val again = Robolectric.buildActivity(LaunchActivity::class.java).setup().get()
        // With a stored login, the launch screen hides its login choices.
        assertEquals(View.GONE, again.findViewById<View>(R.id.login_view).visibility)
        // The push device is bound asynchronously, so the test waits for the preference before
        // comparing it with the server's record.
        settle { PreferencesUtil.getString(PreferencesUtil.PUSH_DEVICE_ID) != "" }
        val device = server.deviceId(phone)
        assertEquals(device, PreferencesUtil.getString(PreferencesUtil.PUSH_DEVICE_ID))
        // The launch screen opens MainActivity after a delay, so the looper is advanced by a
        // second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertStarted(MainActivity::class.java, mainTask)
        // a stored device is not bound again: the launch goes on to MainActivity alone
        Robolectric.buildActivity(LaunchActivity::class.java).setup()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertStarted(MainActivity::class.java, mainTask)
        // The server still has the same device id, which shows the second launch did not bind
        // again.
        assertEquals(device, server.deviceId(phone))
    }

    // Delivers WeChat's reply to the login request the way WeChat does, then returns to the launch screen.
    private fun wechatReplies(launch: ActivityController<LaunchActivity>, errCode: Int, code: String) {
        // Pausing the launch screen stands in for leaving the app while WeChat is in front.
        launch.pause()
        val bundle = Bundle()
        // The response is written into the bundle in the SDK's own format.
        SendAuth.Resp().apply { this.errCode = errCode; this.code = code }.toBundle(bundle)
        // The SDK checks this token key when it receives the message.
        bundle.putString("wx_token_key", "com.tencent.mm.openapi.token")
        // Sends the message to this app's package; the intent it starts is then used to build
        // WXEntryActivity.
        MMessageActV2.send(launch.get(), MMessageActV2.Args().apply { targetPkgName = app.packageName; this.bundle = bundle; content = "weixin" })
        val entry = Robolectric.buildActivity(WXEntryActivity::class.java, nextStarted()).setup().get()
        // The entry activity handles the reply and finishes at once.
        assertTrue(entry.isFinishing)
        launch.resume()
    }

    @Test
    fun wechatReplyLogsInOrAsksForAPhone() {
        val launch = Robolectric.buildActivity(LaunchActivity::class.java).setup()
        // A cancelled reply stores no WeChat code.
        wechatReplies(launch, BaseResp.ErrCode.ERR_USER_CANCEL, "wx-union-alice")
        assertEquals("", PreferencesUtil.getString(PreferencesUtil.WX_CODE))
        wechatReplies(launch, BaseResp.ErrCode.ERR_OK, "wx-union-alice")
        // The union id the server knows logs in as user 1.
        settle { PreferencesUtil.getString(PreferencesUtil.TOKEN) != "" }
        assertEquals("1", PreferencesUtil.getString(PreferencesUtil.USER_ID))
        assertStarted(MainActivity::class.java, mainTask)

        // Clears the stored login so the next reply starts logged out.
        PreferencesUtil.clear()
        // An unknown union id does not log in; it opens phone login with the WeChat name and
        // avatar shown.
        wechatReplies(launch, BaseResp.ErrCode.ERR_OK, "wx-union-bob")
        settle { shadowOf(app).peekNextStartedActivity() != null }
        val login = start<LoginActivity>(assertStarted(LoginActivity::class.java))
        assertEquals("欢迎你, Bob", login.findViewById<TextView>(R.id.login_user_name).text.toString())
        assertEquals(View.VISIBLE, login.findViewById<View>(R.id.login_user_header).visibility)
        // the new phone is bound to the WeChat user
        enterCode(askCode(login, "13900000001"), server.verCode("13900000001")!!)
        // After the code is accepted, the phone is bound to the WeChat user, who becomes user 2.
        settle { PreferencesUtil.getString(PreferencesUtil.TOKEN) != "" }
        assertEquals("2", PreferencesUtil.getString(PreferencesUtil.USER_ID))
    }

    @Test
    fun phoneLoginAsksForACodeAtFullLengthAndRefusesAWrongOne() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        val number = login.findViewById<EditText>(R.id.login_login_text)
        val button = login.findViewById<TextView>(R.id.login_vercode_btn)
        // Ten digits, one short, keep the code button grey.
        number.setText(phone.dropLast(1))
        assertEquals(R.drawable.shape_grey_22dp, shadowOf(button.background).createdFromResId)
        tap(button)
        // A tap at that length starts no progress indicator and opens no dialog.
        assertEquals(View.GONE, login.findViewById<View>(R.id.login_progress).visibility)
        assertNull(ShadowAlertDialog.getLatestAlertDialog())

        val dialog = askCode(login, phone + "9")
        // The twelfth digit is cut off, so the field holds the 11-digit number.
        assertEquals(phone, number.text.toString())
        assertEquals(R.drawable.shape_red_22dp, shadowOf(button.background).createdFromResId)
        // Appending 0 makes a code the server refuses.
        enterCode(dialog, server.verCode(phone) + "0")
        settle { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("验证码错误", ShadowToast.getTextOfLatestToast())
        assertEquals("", PreferencesUtil.getString(PreferencesUtil.TOKEN))
        // After the refusal the dialog stays open so the code can be entered again.
        assertTrue(dialog.isShowing)
        enterCode(dialog, server.verCode(phone)!!)
        settle { PreferencesUtil.getString(PreferencesUtil.TOKEN) != "" }
        assertEquals("1", PreferencesUtil.getString(PreferencesUtil.USER_ID))
        assertStarted(MainActivity::class.java, mainTask)
    }

    @Test
    fun areaListSetsCodeFlagAndLength() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        val number = login.findViewById<EditText>(R.id.login_login_text)
        // Each entry's position in this list is the item index clicked in the area dialog.
        listOf(
            Triple("+86", R.mipmap.rader_icon_cn_nor, 11), Triple("+852", R.mipmap.hongkong, 8),
            Triple("+853", R.mipmap.aomen, 8), Triple("+886", R.mipmap.taiwan, 8), Triple("+1", R.mipmap.rader_icon_us_nor, 11),
            Triple("+44", R.mipmap.english, 10), Triple("+81", R.mipmap.rader_icon_jp_nor, 10)
        ).forEachIndexed { i, (code, flag, length) ->
            tap(login.findViewById(R.id.login_area))
            // Clicks item i of the dialog opened just above.
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(i)
            assertEquals(code, login.findViewById<TextView>(R.id.login_phone_code).text.toString())
            assertEquals(flag, shadowOf(login.findViewById<ImageView>(R.id.login_img_flag).drawable).createdFromResId)
            // Typing 13 digits shows the cap for each area; for example, +852 keeps 8 of them.
            number.setText("1234567890123")
            assertEquals(length, number.length())
        }
    }

    @Test
    fun logoutClearsTheLoginAndUnbindsPush() {
        login()
        (app as MainApplication).bindPush()
        settle { PreferencesUtil.getString(PreferencesUtil.PUSH_DEVICE_ID) != "" }
        val device = server.deviceId(phone)
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        val root = settings.window.decorView
        tap(settings.findViewById(R.id.settings_home_out))
        // Cancelling the confirm dialog keeps the token and the server binding, and opens nothing.
        tap(text(root, "取消"))
        assertEquals(device, server.deviceId(phone))
        assertTrue(PreferencesUtil.getString(PreferencesUtil.TOKEN) != "")
        assertNull(nextStarted())

        tap(settings.findViewById(R.id.settings_home_out))
        // Confirming clears the token and the push id in the same tap.
        tap(text(root, "确定"))
        assertEquals("", PreferencesUtil.getString(PreferencesUtil.TOKEN))
        assertEquals("", PreferencesUtil.getString(PreferencesUtil.PUSH_DEVICE_ID))
        // The server unbinds asynchronously, so the test waits for the id to go empty.
        settle { server.deviceId(phone) == "" }
        assertEquals("", server.deviceId(phone))
        // Logout reopens LaunchActivity as a fresh task with its login choices visible.
        val launch = start<LaunchActivity>(assertStarted(LaunchActivity::class.java, mainTask))
        assertEquals(View.VISIBLE, launch.findViewById<View>(R.id.login_view).visibility)
    }
}
