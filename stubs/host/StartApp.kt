/*
 * The host's part of starting the app on this machine (a phone would do it): starts the replacement
 * backend, points the app at it, starts the manifest's launcher activity with its Application under
 * Robolectric, prints the texts on the screen and saves a screenshot. Run it with
 * `mvn -B test -Dtest=StartApp` (add -Dstart.login=true to start logged in).
 */
package stubs.host

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import com.example.tanhuos.utils.PreferencesUtil
import com.google.gson.Gson
import com.google.gson.JsonObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import stubs.server.BackendServer
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {

    @Test
    fun start() {
        val server = BackendServer().start(0)
        System.setProperty("tanhuos.api", server.baseUrl)
        try {
            if (System.getProperty("start.login") == "true") {
                PreferencesUtil.saveValue(PreferencesUtil.TOKEN, login(server, "13800000000"))
            }
            val app = RuntimeEnvironment.getApplication()
            // Installed with its permissions granted, as `adb install -g` would.
            shadowOf(app).grantPermissions(*app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions!!)
            val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
            var activity: Activity = Robolectric.buildActivity(
                Class.forName(launch.component!!.className).asSubclass(Activity::class.java), launch
            ).setup().get()
            settle()
            show(activity, "launch")
            // Only one further screen is followed: the one started at once, or else the one
            // started within 1.1 s of looper time. A phone would go on to any screens started
            // later.
            val next: Intent? = shadowOf(app).nextStartedActivity.let {
                if (it == null) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100)); shadowOf(activity).nextStartedActivity } else it
            }
            if (next != null) {
                activity = Robolectric.buildActivity(
                    Class.forName(next.component!!.className).asSubclass(Activity::class.java), next
                ).setup().get()
                settle()
                show(activity, next.component!!.shortClassName.trim('.'))
            }
        } finally {
            server.stop()
        }
    }

    /** Lets the app's requests come back and their callbacks run. */
    private fun settle() {
        // A phone keeps its main looper running. Here it runs only in these 40 rounds of 50 ms,
        // about 2 s, so a reply or callback that arrives later does not appear on the screen
        // shown.
        repeat(40) {
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    private fun login(server: BackendServer, phone: String): String {
        val base = server.baseUrl
        request("$base/consumer/getVerCode?userName=$phone&info=%7B%7D", null)
        val reply = request("$base/consumer/loginToken", "{\"phone\":\"$phone\",\"code\":\"${server.verCode(phone)}\"}")
        return Gson().fromJson(reply, JsonObject::class.java).get("token").asString
    }

    private fun request(url: String, json: String?): String {
        val connection = URL(url).openConnection() as HttpURLConnection
        if (json != null) {
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.outputStream.use { it.write(json.toByteArray()) }
        }
        return connection.inputStream.bufferedReader().use { it.readText() }
    }

    private fun show(activity: Activity, name: String) {
        val root = activity.window.decorView
        println("== ${activity.javaClass.simpleName}: texts on the screen ==")
        texts(root).forEach { println("  $it") }
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File("target/start/$name.png")
        file.parentFile.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: ${file.absolutePath}")
    }

    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
