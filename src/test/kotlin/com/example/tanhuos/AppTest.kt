package com.example.tanhuos

import android.app.Activity
import android.content.Intent
import android.os.Looper
import com.example.tanhuos.api.Api
import com.example.tanhuos.api.HttpHelps
import com.example.tanhuos.utils.PreferencesUtil
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import org.greenrobot.eventbus.EventBus
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.server.BackendServer

/**
 * Each test gets a fresh backend (seeded from stubs/server/seed.json) on a loopback port, the app
 * pointed at it, empty preferences and the manifest's permissions granted.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    lateinit var server: BackendServer

    val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun startBackend() {
        server = BackendServer().start(0)
        System.setProperty("tanhuos.api", server.baseUrl)
        PreferencesUtil.clear()
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION)
    }

    @After
    fun stopBackend() {
        server.stop()
        // Screens of earlier tests stay registered on the default bus: a new one leaves them behind.
        EventBus::class.java.getDeclaredField("defaultInstance").apply { isAccessible = true }.set(null, null)
    }

    /** A seed.json date as the server serves it today (moved by its shift), in a java.time [pattern]. */
    fun seedDay(date: String, pattern: String): String = LocalDate.parse(date).plusDays(server.shift).format(DateTimeFormatter.ofPattern(pattern))

    /** Runs the main looper until [done] holds (or about 5 s pass): requests answer on other threads. */
    fun settle(done: () -> Boolean = { false }) {
        val deadline = System.currentTimeMillis() + 5000
        do {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(20)
        } while (System.currentTimeMillis() < deadline)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Logs the seeded phone user in through the app's own Api and HttpHelps. */
    fun login(phone: String = "13800000000") {
        Api.getVerCode(phone, "{}").success { }
        settle { server.verCode(phone) != null }
        Api.loginToken(phone, server.verCode(phone)!!, null, null).success { HttpHelps.get().loginSuccess(it) }
        settle { PreferencesUtil.getString(PreferencesUtil.TOKEN) != "" }
    }

    inline fun <reified T : Activity> start(intent: Intent = Intent(RuntimeEnvironment.getApplication(), T::class.java)): T {
        val activity = Robolectric.buildActivity(T::class.java, intent).setup().get()
        settle()
        return activity
    }

    fun nextStarted(): Intent? = shadowOf(app).nextStartedActivity
}
