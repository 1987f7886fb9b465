/*
 * Stand-in for the app's backend, which can't be had: one handler per endpoint the app calls, each
 * answering the shape its caller reads, computed from the seed and from the state the calls change.
 * Purchases are never paid and every CDK code is refused; only test code (BackendServer.setLevel)
 * makes a user a member.
 */
package stubs.server

import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import java.net.URLEncoder
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.Signature
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Date
import java.util.Locale

class Refusal(val status: Int, message: String) : RuntimeException(message)

// The parameters of one request (query, form and JSON body merged) and the user of its token.
class Call(private val params: Map<String, Any?>, val user: User?) {
    val me: User get() = user!!

    fun str(key: String): String? = when (val v = params[key]) {
        null -> null
        is List<*> -> v.joinToString(",")
        else -> v.toString()
    }

    fun text(key: String): String = str(key) ?: ""

    fun list(key: String): List<String> = when (val v = params[key]) {
        null -> listOf()
        is List<*> -> v.map { it.toString() }
        else -> v.toString().split(",").map { it.trim() }.filter { it.isNotEmpty() }
    }

    fun int(key: String): Int = str(key)?.trim()?.toIntOrNull() ?: throw Refusal(400, "参数错误：$key")
}

class Backend(private val seed: Seed) {
    private val gson = GsonBuilder().disableHtmlEscaping().create()
    private val random = SecureRandom()
    private val users get() = seed.users
    private val tokens = HashMap<String, String>()
    private val verCodes = HashMap<String, Pending>()
    private var lastId = 1000
    // Signs the Alipay order string. It is made here and known to no payment service, so no
    // order it signs can be paid.
    private val alipayKey by lazy { KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair() }
    // Signs the WeChat Pay request the same way: a key made here, known to no payment service.
    private val weixinKey by lazy { hex() }

    class Pending(val code: String, val profile: JsonObject?)

    // The only paths that answer without a token.
    val open = setOf("GET /auth/wechat_login", "GET /consumer/getVerCode", "POST /consumer/loginToken")

    val routes: Map<String, (Call) -> Any?> = mapOf(
        "GET /auth/wechat_login" to ::wechatLogin,
        "GET /consumer/getVerCode" to ::getVerCode,
        "POST /consumer/loginToken" to ::loginToken,
        "GET /consumer/userInfo" to ::userInfo,
        "PUT /user/" to ::bindDevice,
        "GET /user/area" to ::areas,
        "PUT /user/area" to ::setAreas,
        "GET /user/customize" to ::customize,
        "GET /user/quick_skip" to { _ -> mapOf("data" to seed.quick_skip) },
        "GET /user/club_cards" to { _ -> seed.club_cards.sortedBy { it.card_type } },
        "GET /user/weixinbuy" to ::weixinBuy,
        "GET /user/alibuy" to ::aliBuy,
        "GET /user/cdkey" to ::cdkey,
        "GET /user/qa" to { _ -> seed.qa },
        "GET /user/draw_sms" to { _ -> seed.draw_sms },
        "GET /user/drawContact" to { c -> c.me.contacts },
        "POST /user/drawContact" to ::addContact,
        "PUT /user/drawContact" to ::editContact,
        "GET /user/bunny_account" to ::bunnyAccount,
        "POST /user/bunny_account" to ::bindBunnyAccount,
        "PUT /user/bunny_account" to ::setBunnyAccount,
        "GET /radar/radar_book" to ::radarBook,
        "POST /radar/radar_book" to ::bookRadar,
        "GET /radar/radar_book_list" to { _ -> seed.radar_classes },
        "GET /radar/list" to ::radarList,
        "GET /radar/history" to ::radarHistory,
        "GET /radar/calendar" to ::calendarDates,
        "GET /radar/shield" to ::shieldList,
        "DELETE /radar/shield" to ::unshield,
        "GET /radar/share" to ::share,
        "GET /calendar/list" to ::calendarList,
        "GET /calendar/cityChannels" to ::cityChannels,
        "GET /calendar/tide_publish_plan" to ::tidePlan,
        "GET /calendar/goods_hot" to ::goodsHot,
        "POST /calendar/focus" to ::focus,
        "GET /calendar/goods_detail" to ::goodsDetail,
        "GET /calendar/brands" to { _ -> seed.brands },
        "GET /calendar/brand_goods" to ::brandGoods,
        "GET /calendar/bp_list" to ::bpList,
        "GET /calendar/bp_list/radar" to { c -> mapOf("data" to seed.bp_radars.filter { it.type == c.text("type") }.map { mapOf("name" to it.name, "radar_id" to it.radar_id) }) },
        "GET /bunny/classify_list" to ::classifyList,
        "GET /bunny/series_list" to ::seriesList,
        "GET /bunny/goods_list" to ::bunnyGoods,
        "GET /bunny/create_task" to ::taskSizes,
        "GET /bunny/create_task_check" to { c -> mapOf("status" to taskStatus(c.me)) },
        "POST /bunny/create_task" to ::createTask,
        "GET /bunny/ticket" to { c -> listOf(mapOf("valid_num" to c.me.tickets_total - c.me.tickets_used, "total_num" to c.me.tickets_total, "used_num" to c.me.tickets_used)) },
        "GET /bunny/task_list" to { c -> mapOf("data" to c.me.tasks) },
        "GET /bunny/task_detail" to ::taskDetail,
        "GET /products/tb_detail" to ::tbDetail
    )

    fun userOfToken(token: String?): User? = tokens[token]?.let { id -> users.find { it.user_id == id } }

    fun userOfPhone(phone: String): User = users.find { it.phone == phone } ?: throw IllegalArgumentException("no user with phone $phone")

    fun verCode(phone: String): String? = verCodes[phone]?.code

    // ---- login

    private fun wechatLogin(c: Call): Any {
        val code = c.text("code")
        if (code.isEmpty()) throw Refusal(400, "缺少code")
        // The code becomes a unionid by cutting the seed's prefix off. No request goes to WeChat,
        // where a real login code is exchanged for the user's identity.
        val unionid = code.removePrefix(seed.wechat.code_prefix)
        val user = users.find { it.unionid == unionid } ?: newUser(null).also {
            it.unionid = unionid
            profile(it, seed.wechat.new_profile)
        }
        val infos = linkedMapOf<String, Any?>("part" to user.part, "head_image" to user.head_image, "name" to user.name, "sex" to user.sex, "unionid" to unionid)
        if (user.phone == null) return mapOf("data" to mapOf("result" to "no phone", "infos" to infos))
        infos.putAll(issue(user))
        return mapOf("data" to mapOf("result" to "success", "infos" to infos))
    }

    private fun getVerCode(c: Call): Any {
        val phone = c.text("userName")
        if (phone.isEmpty()) throw Refusal(400, "请输入手机号")
        val info = c.str("info")?.takeIf { it.isNotBlank() }?.let { gson.fromJson(it, JsonObject::class.java) }
        val code = (1..4 + random.nextInt(3)).joinToString("") { random.nextInt(10).toString() }
        verCodes[phone] = Pending(code, info?.takeIf { it.has("unionid") })
        // No SMS is sent from here: the console shows what it would have said.
        println("SMS to $phone: 验证码 $code")
        return mapOf("result" to "success")
    }

    private fun loginToken(c: Call): Any {
        val phone = c.text("phone")
        val pending = verCodes[phone]
        if (pending == null || pending.code != c.text("code")) throw Refusal(400, "验证码错误")
        val unionid = c.str("unionid")?.takeIf { it.isNotEmpty() }
        val found = users.find { it.phone == phone }
        val user = if (unionid == null) found ?: newUser(phone) else {
            // binds the WeChat user: a phoneless WeChat user is merged into the phone's user
            val wx = users.find { it.unionid == unionid && it !== found }
            if (wx?.phone != null) throw Refusal(400, "该微信已绑定其他手机号")
            if (found?.unionid != null && found.unionid != unionid) throw Refusal(400, "该手机号已绑定其他微信")
            val info = pending.profile?.takeIf { it.s("unionid") == unionid }
            val wxProfile = wx?.let { Profile(it.name, it.head_image, it.sex, it.part) }
                ?: info?.let { Profile(it.s("name"), it.s("head_image"), it.s("sex"), it.s("part")) }
            val bound = found ?: wx ?: newUser(phone)
            if (found != null && wx != null) users.remove(wx)
            bound.unionid = unionid
            wxProfile?.let { profile(bound, it) }
            bound
        }
        user.phone = phone
        verCodes.remove(phone)
        return mapOf("result" to "success") + issue(user)
    }

    private fun JsonObject.s(key: String): String = get(key)?.takeUnless { it.isJsonNull }?.asString ?: ""

    private fun profile(user: User, p: Profile) {
        user.name = p.name
        user.head_image = p.head_image
        user.sex = p.sex
        user.part = p.part
    }

    private fun newUser(phone: String?) = User(user_id = nextId(), phone = phone).also { users.add(it) }

    private fun issue(user: User): Map<String, String> {
        val token = hex()
        tokens[token] = user.user_id
        // The refresh_token is random and recorded nowhere, so no route here can take it back.
        return mapOf("token" to token, "refresh_token" to hex(), "user_id" to user.user_id)
    }

    // ---- user

    private fun userInfo(c: Call): Any = c.me.let {
        mapOf("user_id" to it.user_id, "phone" to it.phone, "name" to it.name, "head_image" to it.head_image, "level" to it.level, "shield_num" to it.shield.size)
    }

    private fun bindDevice(c: Call): Any {
        c.me.device_id = c.text("device_id")
        return mapOf("result" to true)
    }

    private fun areas(c: Call): Any = seed.area_groups.map { group ->
        mapOf(group.name to group.area_ids.mapNotNull { id -> seed.areas.find { it.area_id == id } }.map {
            mapOf("area_id" to it.area_id, "name" to it.name, "focus" to (it.area_id in c.me.areas))
        })
    }

    private fun setAreas(c: Call): Any {
        val ids = c.list("areas").mapNotNull { it.toIntOrNull() }.filter { id -> seed.areas.any { it.area_id == id } }
        c.me.areas.clear()
        c.me.areas.addAll(ids)
        return mapOf("result" to true)
    }

    private fun customize(c: Call): Any = (seed.customize[c.text("key")] ?: listOf()).map { mapOf("value" to gson.toJson(it)) }

    private fun order(c: Call): Pair<Order, ClubCard> {
        val card = seed.club_cards.find { it.card_type == c.int("card_type") } ?: throw Refusal(400, "会员卡不存在")
        return Order(now("yyyyMMddHHmmss") + nextId(), card.sale_price, now("yyyy-MM-dd HH:mm:ss")) to card
    }

    // The fields of the app's WeChat PayReq, signed with weixinKey.
    private fun weixinBuy(c: Call): Any {
        val (order, _) = order(c)
        // The prepayid is made here from the order id. A real one comes from WeChat Pay's unified
        // order call, so WeChat Pay knows none of these.
        val fields = sortedMapOf(
            "appid" to seed.pay.weixin_app_id, "noncestr" to hex(), "package" to "Sign=WXPay", "partnerid" to seed.pay.weixin_mch_id,
            "prepayid" to "wx" + order.order_id, "timestamp" to (System.currentTimeMillis() / 1000).toString()
        )
        val text = fields.entries.joinToString("&") { "${it.key}=${it.value}" } + "&key=" + weixinKey
        return fields + ("sign" to MessageDigest.getInstance("MD5").digest(text.toByteArray()).joinToString("") { "%02X".format(it) })
    }

    private fun aliBuy(c: Call): Any {
        val (order, card) = order(c)
        val biz = gson.toJson(linkedMapOf(
            "out_trade_no" to order.order_id,
            "total_amount" to String.format(Locale.ROOT, "%.2f", order.total_amount),
            "subject" to seed.pay.subject + card.name,
            "product_code" to "QUICK_MSECURITY_PAY"
        ))
        val fields = sortedMapOf(
            "app_id" to seed.pay.alipay_app_id, "biz_content" to biz, "charset" to "utf-8", "format" to "JSON",
            "method" to "alipay.trade.app.pay", "sign_type" to "RSA2", "timestamp" to order.create_time, "version" to "1.0"
        )
        val sign = Signature.getInstance("SHA256withRSA").run {
            initSign(alipayKey.private)
            update(fields.entries.joinToString("&") { "${it.key}=${it.value}" }.toByteArray())
            Base64.getEncoder().encodeToString(sign())
        }
        return mapOf("order_string" to (fields + ("sign" to sign)).entries.joinToString("&") { it.key + "=" + URLEncoder.encode(it.value, "UTF-8") })
    }

    // The key check stays in force: no code is ever accepted.
    private fun cdkey(c: Call): Any {
        if (c.text("code").isBlank()) throw Refusal(400, "请输入兑换码")
        throw Refusal(400, "兑换码无效或已被使用")
    }

    private fun fill(contact: Contact, c: Call) = contact.apply {
        c.str("name")?.let { name = it }
        c.str("phone")?.let { phone = it }
        c.str("id_num")?.let { id_num = it }
        c.str("start_credit4")?.let { start_credit4 = it }
        c.str("end_credit4")?.let { end_credit4 = it }
        c.str("nike_email")?.let { nike_email = it }
        c.str("address")?.let { address = it }
    }

    private fun addContact(c: Call): Any {
        val contact = fill(Contact(id = nextId()), c)
        c.me.contacts.add(contact)
        return mapOf("result" to true, "id" to contact.id)
    }

    private fun editContact(c: Call): Any {
        fill(c.me.contacts.find { it.id == c.text("id") } ?: throw Refusal(404, "联系人不存在"), c)
        return mapOf("result" to true)
    }

    private fun accountRow(a: BunnyAccount) = mapOf("account_id" to a.account_id, "account" to a.account, "status" to a.status)

    private fun bunnyAccount(c: Call): Any {
        val account = c.me.bunny_account ?: return mapOf("status" to false)
        return mapOf("status" to true, "data" to accountRow(account))
    }

    private fun bindBunnyAccount(c: Call): Any {
        if (c.text("account").isEmpty() || c.text("password").isEmpty()) throw Refusal(400, "请输入账号和密码")
        // Any non-empty account and password are bound at once with status 1. The password is
        // checked against nothing and is not kept.
        val account = BunnyAccount(nextId(), c.text("account"), 1)
        c.me.bunny_account = account
        return mapOf("status" to true, "data" to accountRow(account))
    }

    // status 3 unbinds the account.
    private fun setBunnyAccount(c: Call): Any {
        val account = c.me.bunny_account?.takeIf { it.account_id == c.text("account_id") } ?: throw Refusal(404, "账号不存在")
        account.status = c.int("status")
        return mapOf("result" to true)
    }

    // ---- radar

    private fun radarsOf(area: Int?, type: Int?) = seed.radars.filter { (area == null || it.area == area) && (type == null || it.type == type) }

    private fun radarRow(r: Radar) = mapOf("radar_id" to r.radar_id, "radar_name" to r.radar_name, "radar_img_url" to r.radar_img_url)

    // The booked radars, each under the first category of /radar/radar_book_list that covers it
    // (empty groups left out).
    private fun radarBook(c: Call): Any {
        val placed = mutableSetOf<String>()
        return seed.radar_classes
            .map { cls -> mapOf("name" to cls.name, "list" to radarsOf(cls.area, cls.type).filter { it.radar_id in c.me.radar_books && placed.add(it.radar_id) }.map(::radarRow)) }
            .filter { (it["list"] as List<*>).isNotEmpty() }
    }

    private fun bookRadar(c: Call): Any {
        val radar = seed.radars.find { it.radar_id == c.text("radar_id") } ?: throw Refusal(404, "雷达不存在")
        if (c.text("book") == "1") c.me.radar_books.add(radar.radar_id) else c.me.radar_books.remove(radar.radar_id)
        return mapOf("result" to true)
    }

    private fun radarList(c: Call): Any {
        val area = c.str("area")?.toIntOrNull()
        val type = c.str("type")?.toIntOrNull()
        val cls = seed.radar_classes.find { it.area == area && it.type == type }
        return listOf(mapOf(
            "name" to (cls?.name ?: ""), "area" to area, "type" to type,
            "list" to radarsOf(area, type).map { radarRow(it) + ("is_book" to (it.radar_id in c.me.radar_books)) }
        ))
    }

    // Newest first, PAGE_SIZE a page; shielded products are left out.
    private fun radarHistory(c: Call): Any {
        val ids = c.list("radar_id")
        val page = (c.str("page")?.toIntOrNull() ?: 1).coerceAtLeast(1)
        return seed.radar_history.filter { it.radar_id in ids && it.product_id !in c.me.shield }
            .sortedByDescending { it.search_time }
            .drop((page - 1) * PAGE_SIZE).take(PAGE_SIZE)
            .map { h ->
                val radar = seed.radars.find { it.radar_id == h.radar_id }
                linkedMapOf(
                    "area" to (seed.radar_classes.find { it.area != null && it.area == radar?.area }?.name ?: ""),
                    "currency_unit" to h.currency_unit, "detail" to h.detail, "goods_code" to h.goods_code,
                    "goods_name" to h.goods_name, "goods_size" to h.goods_size, "img_url" to h.img_url,
                    "link_url" to (h.link_urls.firstOrNull() ?: ""), "link_urls" to h.link_urls,
                    "monitoring_type" to h.monitoring_type, "product_id" to h.product_id, "public_time" to h.public_time,
                    "radar_id" to h.radar_id, "radar_name" to (radar?.radar_name ?: ""),
                    "remark" to h.remark?.let { gson.toJson(it) }, "rp_id" to h.rp_id, "sale_price" to h.sale_price,
                    "search_time" to h.search_time, "skip_class" to h.skip_class, "skip_type" to h.skip_type,
                    "title" to h.title, "type_name" to h.type_name,
                    // The app's chart reader cannot take any timestamp, so no chart is sent.
                    "chart_data" to null
                )
            }
    }

    private fun goodsOfMonth(year: Int, month: Int) =
        seed.goods.filter { it.public_time.startsWith(String.format(Locale.ROOT, "%04d-%02d-", year, month)) }.sortedBy { it.public_time }

    private fun calendarDates(c: Call): Any {
        val year = c.int("year")
        val month = c.int("month")
        val brands = c.list("brand_ids")
        val hot = c.text("is_hot") == "1"
        val dates = goodsOfMonth(year, month).filter { (brands.isEmpty() || it.brand_id in brands) && (!hot || it.hot) }.map { it.public_time }.distinct()
        return mapOf("year" to year.toString(), "month" to month.toString(), "dates" to dates)
    }

    private fun shieldList(c: Call): Any = mapOf("result" to c.me.shield.mapNotNull { id ->
        seed.radar_history.find { it.product_id == id }?.let {
            mapOf("goods_name" to (it.goods_name ?: ""), "goods_code" to (it.goods_code ?: ""), "img_url" to (it.img_url ?: ""), "product_id" to id)
        }
    })

    private fun unshield(c: Call): Any {
        if (!c.me.shield.remove(c.text("product_id"))) throw Refusal(404, "屏蔽商品不存在")
        return mapOf("result" to true)
    }

    private fun channelOf(id: String) = seed.goods.firstNotNullOfOrNull { g -> g.channels.find { it.channel_map_id == id }?.let { g to it } }

    private fun share(c: Call): Any {
        val id = c.text("rp_id")
        channelOf(id)?.let { (g, ch) ->
            return mapOf("title" to g.goods_name, "description" to ch.channel_name + " " + publicStr(ch.book_time),
                "url" to (ch.link_urls.firstOrNull { it.startsWith("http") } ?: ""), "img_url" to (g.img_urls.firstOrNull() ?: ""))
        }
        val h = seed.radar_history.find { it.rp_id == id } ?: throw Refusal(404, "内容不存在")
        return mapOf("title" to (h.goods_name ?: h.title), "description" to h.title, "url" to (h.link_urls.firstOrNull { it.startsWith("http") } ?: ""), "img_url" to (h.img_url ?: ""))
    }

    // ---- calendar

    private fun calendarList(c: Call): Any = goodsOfMonth(c.int("year"), c.int("month")).groupBy { it.public_time }.map { (day, goods) ->
        mapOf(day to goods.map {
            mapOf("goods_code" to it.goods_code, "product_id" to it.product_id, "goods_name" to it.goods_name,
                "img_url" to (it.img_urls.firstOrNull() ?: ""), "num" to it.channels.size)
        })
    }

    private fun cityChannels(c: Call): Any {
        val areaId = c.int("area_id")
        return seed.goods.mapNotNull { g -> g.channels.filter { it.area_id == areaId }.sortedBy { it.book_time }.takeIf { it.isNotEmpty() }?.let { g to it } }
            .sortedBy { it.second.first().book_time }
            .map { (g, channels) ->
                mapOf("name" to g.goods_name, "img_urls" to g.img_urls, "goods_code" to g.goods_code, "product_id" to g.product_id,
                    // the string "-1" hides the price
                    "price" to (g.sale_price ?: "-1"),
                    "channel_infos" to channels.map { ch ->
                        mapOf("radar_img_url" to ch.channel_img_url, "radar_name" to ch.channel_name, "sale_type" to ch.sale_type,
                            "public_str" to publicStr(ch.book_time), "public_time" to ch.book_time,
                            "is_book" to (ch.channel_map_id in c.me.focus), "radar_product_id" to ch.channel_map_id,
                            "skip_class" to ch.skip_class, "link_urls" to ch.link_urls)
                    })
            }
    }

    private fun tidePlan(c: Call): Any = mapOf("tide_publish_plan" to seed.tide_publish_plan.map { plan ->
        val brand = seed.brands.find { it.brand_id == plan.brand_id } ?: Brand()
        mapOf("img_url" to plan.img_url, "brand" to brand.name, "year" to plan.year, "season" to plan.season, "week" to plan.week,
            "brand_img_url" to brand.img_url, "brand_id" to plan.brand_id, "shell_id" to brand.shell_id)
    })

    private fun goodsRow(g: Goods) = mapOf("goods_code" to g.goods_code, "product_id" to g.product_id, "goods_name" to g.goods_name,
        "img_url" to (g.img_urls.firstOrNull() ?: ""), "public_time" to g.public_time)

    private fun goodsHot(c: Call): Any = mapOf("goods_hot_info" to seed.goods.filter { it.hot }.sortedBy { it.public_time }.map {
        goodsRow(it) + mapOf("num" to it.channels.size, "currency_unit" to it.currency_unit, "sale_price" to it.sale_price)
    })

    // The app sends only the channel, so each call flips the reminder.
    private fun focus(c: Call): Any {
        val id = c.text("channel_map_id")
        channelOf(id) ?: throw Refusal(404, "渠道不存在")
        if (!c.me.focus.remove(id)) c.me.focus.add(id)
        return mapOf("is_book" to (id in c.me.focus))
    }

    private fun goodsDetail(c: Call): Any {
        val code = c.text("goods_code")
        val pid = c.text("product_id")
        val g = seed.goods.find { code.isNotEmpty() && it.goods_code == code || code.isEmpty() && pid.isNotEmpty() && it.product_id == pid }
            ?: throw Refusal(404, "商品不存在")
        val info = linkedMapOf<String, Any?>("goods_name" to g.goods_name, "goods_code" to g.goods_code, "product_id" to g.product_id,
            "public_time" to g.public_time, "currency_unit" to g.currency_unit, "img_urls" to g.img_urls)
        g.sale_price?.let { info["sale_price"] = it }
        val byArea = g.channels.sortedBy { it.book_time }.groupBy { ch -> seed.areas.find { it.area_id == ch.area_id }?.name ?: "" }
        // an area title row has the one key "area"; its channels follow it
        val list = byArea.flatMap { (area, channels) ->
            listOf(mapOf<String, Any?>("area" to area)) + channels.map { ch ->
                mapOf("channel_img_url" to ch.channel_img_url, "channel_name" to ch.channel_name, "sale_type" to ch.sale_type,
                    "price" to ch.price, "currency_unit" to ch.currency_unit, "public_str" to publicStr(ch.book_time),
                    "is_book" to (ch.channel_map_id in c.me.focus), "channel_map_id" to ch.channel_map_id, "book_time" to ch.book_time,
                    "skip_class" to ch.skip_class, "link_urls" to ch.link_urls)
            }
        }
        return mapOf("info" to info, "area_list" to byArea.keys.map { mapOf("area" to it) }, "list" to list)
    }

    private fun brandGoods(c: Call): Any = seed.goods.filter { it.brand_id == c.text("brand_id") }.sortedBy { it.public_time }.map(::goodsRow)

    private fun bpList(c: Call): Any {
        val radarId = c.text("radar_id")
        return mapOf("data" to mapOf("result" to seed.bp_list.filter { radarId.isEmpty() || it.radar_id == radarId }.sortedBy { it.public_time }.map { item ->
            val radar = seed.bp_radars.find { it.radar_id == item.radar_id } ?: BpRadar()
            val row = linkedMapOf<String, Any?>("product_name" to item.product_name, "product_img_url" to item.product_img_url,
                "link_urls" to item.link_urls, "public_time" to item.public_time, "currency_unit" to item.currency_unit,
                "radar_id" to item.radar_id, "radar_name" to radar.name, "radar_img_url" to radar.radar_img_url)
            item.price?.let { row["price"] = it }
            row
        }))
    }

    // ---- bunny

    private fun classifyList(c: Call): Any = mapOf("data" to seed.bunny.classifies.filter { it.platform_id == c.text("platform_id") }
        .map { mapOf("classify_name" to it.classify_name, "classify_id" to it.classify_id) })

    private fun seriesList(c: Call): Any = mapOf("data" to seed.bunny.series.filter { it.classify_id == c.text("classify_id") }
        .map { mapOf("series_id" to it.series_id, "series_name" to it.series_name, "series_img" to it.series_img) })

    private fun bunnyGoods(c: Call): Any = seed.bunny.goods.filter { it.series_id == c.text("series_id") }
        .map { mapOf("bunny_id" to it.bunny_id, "goods_name" to it.goods_name, "goods_code" to it.goods_code, "img_urls" to it.img_urls) }

    private fun taskSizes(c: Call): Any = mapOf("sku" to seed.bunny.sizes.filter { it.bunny_id == c.text("bunny_id") }
        .map { mapOf("bunny_sku_id" to it.bunny_sku_id, "size" to it.size, "select" to false, "first" to it.first) })

    // 0 may create, 1 no valid ticket, 2 task limit reached (3 for members, 1 otherwise)
    private fun taskStatus(user: User): Int = when {
        user.tickets_total - user.tickets_used <= 0 -> 1
        user.tasks.size >= (if (user.level > 0) 3 else 1) -> 2
        else -> 0
    }

    private fun createTask(c: Call): Any {
        val account = c.me.bunny_account?.takeIf { it.status == 1 } ?: throw Refusal(400, "请先登录NIKE账号")
        val goods = seed.bunny.goods.find { it.bunny_id == c.text("bunny_id") } ?: throw Refusal(404, "商品不存在")
        val skus = c.list("bunny_sku_id_list")
        val sizes = seed.bunny.sizes.filter { it.bunny_id == goods.bunny_id && it.bunny_sku_id in skus }
        if (sizes.isEmpty()) throw Refusal(400, "请选择尺码")
        when (taskStatus(c.me)) {
            1 -> throw Refusal(400, "当前抢购券不足")
            2 -> throw Refusal(400, "任务创建已达上限")
        }
        c.me.tickets_used++
        val task = Task(nextId(), goods.bunny_id, goods.goods_name, goods.goods_code, goods.img_urls.firstOrNull() ?: "",
            sizes.joinToString(",") { it.size }, "1", now("yyyy-MM-dd HH:mm"), account.account)
        c.me.tasks.add(task)
        return mapOf("task_id" to task.task_id)
    }

    private fun taskDetail(c: Call): Any =
        mapOf("data" to (c.me.tasks.find { it.task_id == c.text("task_id") } ?: throw Refusal(404, "任务不存在")))

    // ---- products

    private fun tbDetail(c: Call): Any {
        val raw = c.text("item_id")
        // Only items in the seed answer, looked up first through tb_links and then by the raw id.
        // Any other item_id gets 404, and no outside request is made.
        val detail = seed.tb_items[seed.tb_links[raw] ?: raw]?.deepCopy() ?: throw Refusal(404, "商品不存在")
        // The nested details travel as JSON text, which the screens parse a second time.
        detail.getAsJsonArray("apiStack")?.forEach { (it as JsonObject).add("value", JsonPrimitive(it["value"].toString())) }
        detail.get("mockData")?.let { detail.addProperty("mockData", it.toString()) }
        return mapOf("data" to detail)
    }

    // ---- helpers

    private fun publicStr(bookTime: String): String =
        SimpleDateFormat("M月d日 HH:mm", Locale.ROOT).format(SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ROOT).parse(bookTime)!!)

    private fun now(pattern: String): String = SimpleDateFormat(pattern, Locale.ROOT).format(Date())

    private fun nextId(): String = (++lastId).toString()

    private fun hex(): String = ByteArray(16).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }

    companion object {
        const val PAGE_SIZE = 5
    }
}
