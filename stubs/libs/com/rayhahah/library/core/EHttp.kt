// Stand-in for com.rayhahah.library.core.EHttp (not served by Maven Central): a small HTTP request DSL.
// EHttp { baseUrl = ...; src = ...; type = "GET" }.go<ResponseBody>(success, error) sends the request on a
// worker thread with HttpURLConnection and posts the outcome to the main looper: any HTTP answer goes to
// success as ResponseBody(status code, body text), a request that gets no answer goes to error.
package com.rayhahah.library.core

import android.os.Handler
import android.os.Looper
import com.example.tanhuos.api.ResponseBody
import com.example.tanhuos.api.ResponseError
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
    inline fun <reified T : Any> go(noinline success: (T) -> Unit, noinline error: ((ResponseError) -> Unit)? = null) {
        send({ success(T::class.java.cast(it)) }, error)
    }

    @PublishedApi
    internal fun send(success: (ResponseBody) -> Unit, error: ((ResponseError) -> Unit)?) {
        val mainHandler = Handler(Looper.getMainLooper())
        Thread {
            try {
                val connection = URL(baseUrl + src).openConnection() as HttpURLConnection
                connection.requestMethod = type
                connection.connectTimeout = 10000
                connection.readTimeout = 20000
                val code = connection.responseCode
                val stream = if (code < 400) connection.inputStream else connection.errorStream
                val body = stream?.bufferedReader()?.use { it.readText() } ?: ""
                connection.disconnect()
                mainHandler.post { success(ResponseBody(code, body)) }
            } catch (e: Exception) {
                mainHandler.post { error?.invoke(ResponseError(e.message ?: e.toString())) }
            }
        }.start()
    }
}
