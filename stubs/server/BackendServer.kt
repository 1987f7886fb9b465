/*
 * Stand-in for the app's backend, which can't be had: a small HTTP server on the JDK's own
 * com.sun.net.httpserver, bound to 127.0.0.1, seeded from seed.json (on the classpath) and keeping its
 * state while it runs. Parameters are read from the query string, a form body and a JSON body alike;
 * every path but the three login ones needs the "token" header. A failure answers a non-2xx status
 * with {"message": "..."}. The seed's pictures (/img/...) are served here too, as plain colour blocks.
 * Run it alone with `main` (port in args[0], 8001 by default).
 */
package stubs.server

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.imageio.ImageIO

class BackendServer {
    private val gson: Gson = GsonBuilder().serializeNulls().disableHtmlEscaping().create()
    // seed.json was written for its "seed_day": every yyyy-MM-dd in it moves by the days from then to today, so
    // each date keeps its distance from today on whatever day this runs (times of day stay as written).
    private val seedText = BackendServer::class.java.getResource("/seed.json")!!.readText()
    val shift = ChronoUnit.DAYS.between(LocalDate.parse(Regex("\"seed_day\": \"(.{10})").find(seedText)!!.groupValues[1]), LocalDate.now())
    private lateinit var backend: Backend
    private var server: HttpServer? = null
    private var pool: ExecutorService? = null

    val port: Int get() = server!!.address.port
    val baseUrl: String get() = "http://127.0.0.1:$port"

    fun start(port: Int = 0): BackendServer {
        pool = Executors.newFixedThreadPool(4)
        server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        // the seed's pictures are served by this server, on whatever port it runs
        val seed = Regex("\\d{4}-\\d\\d-\\d\\d").replace(seedText) { LocalDate.parse(it.value).plusDays(shift).toString() }
            .replace("//127.0.0.1/img/", "//127.0.0.1:${this.port}/img/")
        backend = Backend(gson.fromJson(seed, Seed::class.java))
        server!!.apply {
            createContext("/") { exchange -> answer(exchange) }
            executor = pool
            start()
        }
        return this
    }

    fun stop() {
        server?.stop(0)
        pool?.shutdownNow()
        server = null
    }

    // ---- for the tests only: no endpoint makes a user a member

    fun setLevel(phone: String, level: Double) = synchronized(backend) { backend.userOfPhone(phone).level = level }

    // The code last issued for this phone by /consumer/getVerCode (what the SMS would have said).
    fun verCode(phone: String): String? = synchronized(backend) { backend.verCode(phone) }

    // The push device the app last bound for this phone's user (PUT /user/).
    fun deviceId(phone: String): String = synchronized(backend) { backend.userOfPhone(phone).device_id }

    private fun answer(exchange: HttpExchange) {
        if (exchange.requestMethod == "GET" && exchange.requestURI.path.startsWith("/img/")) return picture(exchange)
        val (status, body) = try {
            val key = exchange.requestMethod + " " + exchange.requestURI.path
            val route = backend.routes[key] ?: throw Refusal(404, "接口不存在")
            val params = params(exchange)
            synchronized(backend) {
                val user = backend.userOfToken(exchange.requestHeaders.getFirst("token"))
                if (user == null && key !in backend.open) throw Refusal(401, "请先登录")
                200 to route(Call(params, user))
            }
        } catch (e: Refusal) {
            e.status to mapOf("message" to e.message)
        } catch (e: Exception) {
            e.printStackTrace()
            500 to mapOf("message" to e.toString())
        }
        val bytes = gson.toJson(body).toByteArray(Charsets.UTF_8)
        send(exchange, status, "application/json; charset=utf-8", bytes)
    }

    // A picture the seed names: a small PNG of one solid colour, taken from its name so that pictures tell apart
    // (dark enough for the white text some screens put on them).
    private fun picture(exchange: HttpExchange) {
        // the name's hash, spread by the golden ratio so that like names get far apart colours
        val hue = ((exchange.requestURI.path.hashCode() * -0x61c88647) ushr 16) % 360 / 360f
        val image = BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB)
        image.createGraphics().run {
            color = Color.getHSBColor(hue, 0.6f, 0.65f)
            fillRect(0, 0, 16, 16)
            dispose()
        }
        send(exchange, 200, "image/png", ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray())
    }

    private fun send(exchange: HttpExchange, status: Int, type: String, bytes: ByteArray) {
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    // query string, then the body: JSON when it holds an object, a form otherwise
    private fun params(exchange: HttpExchange): Map<String, Any?> {
        val params = LinkedHashMap<String, Any?>()
        form(exchange.requestURI.rawQuery, params)
        val body = exchange.requestBody.use { it.readBytes() }.toString(Charsets.UTF_8).trim()
        if (body.startsWith("{")) {
            JsonParser.parseString(body).asJsonObject.entrySet().forEach { (k, v) -> params[k] = plain(v) }
        } else {
            form(body, params)
        }
        return params
    }

    private fun form(text: String?, into: MutableMap<String, Any?>) {
        text?.split("&")?.filter { it.isNotEmpty() }?.forEach {
            val pair = it.split("=", limit = 2)
            into[URLDecoder.decode(pair[0], "UTF-8")] = URLDecoder.decode(pair.getOrElse(1) { "" }, "UTF-8")
        }
    }

    private fun plain(v: JsonElement): Any? = when {
        v.isJsonNull -> null
        v.isJsonArray -> v.asJsonArray.map { if (it.isJsonPrimitive) it.asString else it.toString() }
        v.isJsonPrimitive -> v.asString
        else -> (v as JsonObject).toString()
    }
}

fun main(args: Array<String>) {
    val server = BackendServer().start(args.getOrNull(0)?.toInt() ?: 8001)
    println(server.baseUrl)
}
