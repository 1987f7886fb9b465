// Stand-in for com.rayhahah.library.core.EHttp (not served by Maven Central): a small HTTP request DSL.
// EHttp { baseUrl = ...; src = ...; type = "GET" }.go<ResponseBody>(success) sends the request on a
// worker thread with HttpURLConnection and posts any HTTP answer to success on the main looper; a request
// that gets no answer calls nothing.
package com.rayhahah.library.core

import android.os.Handler
import android.os.Looper
import com.example.tanhuos.api.ResponseBody
import java.net.HttpURLConnection
import java.net.URL

class EHttp(init: EHttp.() -> Unit) {
    var baseUrl = ""
    var src = ""
    var type = "GET"

    init {
        init()
    }

    /** T is the reply's type; this stand-in answers with ResponseBody. */
    inline fun <reified T : Any> go(noinline success: (T) -> Unit) {
        send { success(T::class.java.cast(it)) }
    }

    @PublishedApi
    internal fun send(success: (ResponseBody) -> Unit) {
        val mainHandler = Handler(Looper.getMainLooper())
        Thread {
            try {
                val connection = URL(baseUrl + src).openConnection() as HttpURLConnection
                connection.requestMethod = type
                connection.connectTimeout = 10000
                connection.readTimeout = 20000
                connection.responseCode
                connection.disconnect()
                mainHandler.post { success(ResponseBody()) }
            } catch (e: Exception) {
                // no answer: nothing is called
            }
        }.start()
    }
}
