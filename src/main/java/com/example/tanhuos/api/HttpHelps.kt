/*
 * Sends every backend call through one private send method and hands back a Promise that settles
 * on the main thread. Each public verb only picks the HTTP method, where the parameters go (query
 * string, form body or JSON body) and how the reply text is parsed. send reads the token and
 * builds the query on the caller's thread, then does the blocking connection on the worker pool.
 * It builds the resolve or reject step there and posts it to the main handler. loginSuccess and
 * loginout write and clear the stored token that send reads on later calls.
 */
package com.example.tanhuos.api

import android.content.Intent
import android.os.Handler
import android.os.Looper
import com.example.tanhuos.LaunchActivity
import com.example.tanhuos.MainApplication
import com.example.tanhuos.utils.PreferencesUtil
import com.google.gson.Gson
import com.google.gson.JsonObject
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.Executors

/**
 * Talks to the backend. Each request runs on a worker thread and its outcome is handed to the
 * callbacks on the main thread. The stored token goes with every request as the "token" header.
 * The server is Api.BASE_API unless the system property "tanhuos.api" names another.
 */
class HttpHelps private constructor() {

    /**
     * Lazy singleton, so Gson, the handler and the pool exist once and are shared by all callers.
     */
    companion object {
        private val helps by lazy { HttpHelps() }

        fun get(): HttpHelps = helps

        /**
         * Read again on every request, so changing the property affects only requests started
         * afterwards.
         */
        fun baseUrl(): String = System.getProperty("tanhuos.api") ?: Api.BASE_API
    }

    private val gson = Gson()
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * A cached pool runs concurrent requests side by side and reuses idle threads.
     */
    private val workers = Executors.newCachedThreadPool()

    /** GET; the body parsed by Gson into maps, lists, strings, doubles and booleans. */
    fun get(path: String, data: Map<String, Any?>? = null): Promise<Any, ResponseError> =
        send("GET", path, data, null, true) { gson.fromJson(it, Any::class.java) ?: "" }

    /**
     * map goes as a form-urlencoded body, e.g. {"a" to 1} becomes "a=1". A null map still sends an
     * empty body.
     */
    fun post(path: String, map: Map<String, Any?>? = null): Promise<Any, ResponseError> =
        send("POST", path, map, null, true) { gson.fromJson(it, Any::class.java) ?: "" }

    fun put(path: String, map: Map<String, Any?>? = null): Promise<Any, ResponseError> =
        send("PUT", path, map, null, true) { gson.fromJson(it, Any::class.java) ?: "" }

    /**
     * Like GET, DELETE puts its parameters in the query string.
     */
    fun delete(path: String, map: Map<String, Any?>? = null): Promise<Any, ResponseError> =
        send("DELETE", path, map, null, true) { gson.fromJson(it, Any::class.java) ?: "" }

    /** GET; the body as its JSON text. */
    fun get_json(path: String, map: Map<String, Any?>? = null): Promise<String, ResponseError> =
        send("GET", path, map, null, true) { it }

    /** POST of a JSON body: jsonObject when given, otherwise map. */
    fun post_json(path: String, map: Map<String, Any?>? = null, jsonObject: JsonObject? = null): Promise<String, ResponseError> =
        send("POST", path, null, jsonObject?.toString() ?: gson.toJson(map ?: emptyMap<String, Any?>()), true) { it }

    /**
     * A null map is sent as the JSON text "{}".
     */
    fun put_json(path: String, map: Map<String, Any?>? = null): Promise<String, ResponseError> =
        send("PUT", path, null, gson.toJson(map ?: emptyMap<String, Any?>()), true) { it }

    /** GET; the body as a JsonObject. Without withToken the request goes without the login. */
    fun getJsonObject(path: String, map: Map<String, Any?>? = null, withToken: Boolean = true): Promise<JsonObject, ResponseError> =
        send("GET", path, map, null, withToken) { gson.fromJson(it, JsonObject::class.java) }

    /**
     * Stores the login that the server handed out: token, refresh_token and user_id.
     */
    fun loginSuccess(info: JsonObject) {
        // token is read without a null check, so info must carry it. The other two keys are stored
        // only when present and not JSON null; otherwise the earlier stored value stays.
        PreferencesUtil.saveValue(PreferencesUtil.TOKEN, info.get("token").asString)
        info.get("refresh_token")?.takeUnless { it.isJsonNull }?.let {
            PreferencesUtil.saveValue(PreferencesUtil.REFRESH_TOKEN, it.asString)
        }
        info.get("user_id")?.takeUnless { it.isJsonNull }?.let {
            PreferencesUtil.saveValue(PreferencesUtil.USER_ID, it.asString)
        }
    }

    /**
     * Unbinds push while the token still counts, forgets the login and the bound device, and
     * starts over at LaunchActivity.
     */
    fun loginout() {
        val app = MainApplication.instance()
        app.unBindPush()
        listOf(PreferencesUtil.TOKEN, PreferencesUtil.REFRESH_TOKEN, PreferencesUtil.USER_ID, PreferencesUtil.PUSH_DEVICE_ID)
            .forEach { PreferencesUtil.remove(it) }
        // NEW_TASK is needed because the activity is started from the application context.
        // CLEAR_TASK drops every screen of the logged-in session.
        app.startActivity(
            Intent(app, LaunchActivity::class.java)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        )
    }

    private fun <T> send(
        method: String,
        path: String,
        params: Map<String, Any?>?,
        json: String?,
        withToken: Boolean,
        parse: (String) -> T
    ): Promise<T, ResponseError> {
        // The token is taken when the call is made, not when the worker runs. When withToken is
        // false it is "", and the header is skipped.
        val token = if (withToken) PreferencesUtil.getString(PreferencesUtil.TOKEN) else ""
        // Example: {"id" to 5, "q" to "a b"} gives "id=5&q=a+b". A null value gives "key=", and
        // null params give "".
        val query = params?.entries?.joinToString("&") {
            URLEncoder.encode(it.key, "UTF-8") + "=" + URLEncoder.encode(it.value?.toString() ?: "", "UTF-8")
        } ?: ""
        val inUrl = method == "GET" || method == "DELETE"
        return Promise { resolve, reject ->
            workers.execute {
                // Parsing happens inside the try on the worker, so a parse failure also ends as a
                // reject carrying the exception's message.
                val outcome: () -> Unit = try {
                    val url = baseUrl() + path + if (inUrl && query.isNotEmpty()) "?$query" else ""
                    val connection = URL(url).openConnection() as HttpURLConnection
                    connection.requestMethod = method
                    // A connect or read timeout throws and is turned into a reject by the catch
                    // below.
                    connection.connectTimeout = 10000
                    connection.readTimeout = 20000
                    if (token.isNotEmpty()) connection.setRequestProperty("token", token)
                    // json wins. GET and DELETE otherwise send no body. POST and PUT send the form
                    // query, even when it is "".
                    val body = json ?: if (inUrl) null else query
                    if (body != null) {
                        connection.doOutput = true
                        connection.setRequestProperty(
                            "Content-Type",
                            if (json != null) "application/json; charset=utf-8" else "application/x-www-form-urlencoded"
                        )
                        connection.outputStream.use { it.write(body.toByteArray()) }
                    }
                    // Reading responseCode is what actually performs the request.
                    val code = connection.responseCode
                    // For status 400 and up the body is on errorStream, which can be null; the
                    // line below turns that into "".
                    val stream = if (code < 400) connection.inputStream else connection.errorStream
                    val text = stream?.bufferedReader()?.use { it.readText() } ?: ""
                    connection.disconnect()
                    // Only 2xx resolves. A 404 whose body is {"message":"not found"} rejects with
                    // "not found"; without a message it rejects with "HTTP 404".
                    if (code in 200..299) {
                        val result = parse(text);
                        { resolve(result) }
                    } else {
                        val error = ResponseError(serverMessage(text) ?: "HTTP $code");
                        { reject(error) }
                    }
                } catch (e: Exception) {
                    // Falls back to toString so the error text is never null.
                    val error = ResponseError(e.message ?: e.toString());
                    { reject(error) }
                }
                // Every path reaches this post once, so each Promise is settled once and on the
                // main thread.
                mainHandler.post(outcome)
            }
        }
    }

    /**
     * Returns null for non-JSON text, a non-object, or an absent or non-string message; Gson gives
     * null for empty text.
     */
    private fun serverMessage(text: String): String? = try {
        gson.fromJson(text, JsonObject::class.java)?.get("message")?.asString
    } catch (e: Exception) {
        null
    }
}
