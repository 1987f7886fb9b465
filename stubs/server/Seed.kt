/*
 * Stand-in for the app's backend, which can't be had: the shapes of the seed data (seed.json) and of
 * the per-user state the replacement server keeps while it runs. The classes read from the seed have
 * defaults for all fields, so Gson fills them through the no-argument constructor.
 */
package stubs.server

import com.google.gson.JsonArray
import com.google.gson.JsonObject

class Seed(
    val users: MutableList<User> = mutableListOf(),
    val wechat: WechatSeed = WechatSeed(),
    val pay: PaySeed = PaySeed(),
    val areas: List<Area> = listOf(),
    val area_groups: List<AreaGroup> = listOf(),
    val customize: Map<String, List<JsonObject>> = mapOf(),
    val quick_skip: List<JsonObject> = listOf(),
    val club_cards: List<ClubCard> = listOf(),
    val qa: List<JsonObject> = listOf(),
    val draw_sms: JsonArray = JsonArray(),
    val brands: List<Brand> = listOf(),
    val goods: List<Goods> = listOf(),
    val tide_publish_plan: List<TidePlan> = listOf(),
    val radar_classes: List<RadarClass> = listOf(),
    val radars: List<Radar> = listOf(),
    val radar_history: List<HistoryEntry> = listOf(),
    val bp_radars: List<BpRadar> = listOf(),
    val bp_list: List<BpItem> = listOf(),
    val bunny: BunnySeed = BunnySeed(),
    val tb_links: Map<String, String> = mapOf(),
    val tb_items: Map<String, JsonObject> = mapOf()
)

// A WeChat code maps to the WeChat user whose unionid is the code without code_prefix; an unknown
// unionid becomes a new WeChat user with new_profile and no phone.
class WechatSeed(val code_prefix: String = "wx-", val new_profile: Profile = Profile())

class Profile(val name: String = "", val head_image: String = "", val sex: String = "", val part: String = "")

class PaySeed(val alipay_app_id: String = "", val weixin_app_id: String = "", val weixin_mch_id: String = "", val subject: String = "")

class User(
    val user_id: String = "",
    var phone: String? = null,
    var unionid: String? = null,
    var name: String = "",
    var head_image: String = "",
    var sex: String = "",
    var part: String = "",
    var level: Double = 0.0,
    var device_id: String = "",
    val areas: MutableSet<Int> = linkedSetOf(),
    val radar_books: MutableSet<String> = linkedSetOf(),
    val focus: MutableSet<String> = linkedSetOf(),
    val shield: MutableList<String> = mutableListOf(),
    val contacts: MutableList<Contact> = mutableListOf(),
    var bunny_account: BunnyAccount? = null,
    var tickets_total: Int = 0,
    var tickets_used: Int = 0,
    val tasks: MutableList<Task> = mutableListOf()
)

class Contact(
    val id: String = "",
    var name: String = "",
    var phone: String = "",
    var id_num: String = "",
    var start_credit4: String = "",
    var end_credit4: String = "",
    var nike_email: String = "",
    var address: String = ""
)

class BunnyAccount(val account_id: String = "", val account: String = "", var status: Int = 1)

class Task(
    val task_id: String = "",
    val bunny_id: String = "",
    val goods_name: String = "",
    val goods_code: String = "",
    val img_url: String = "",
    val sizes: String = "",
    val status: String = "",
    val create_time: String = "",
    val account: String = ""
)

class Order(val order_id: String, val total_amount: Double, val create_time: String)

class Area(val area_id: Int = 0, val name: String = "")

class AreaGroup(val name: String = "", val area_ids: List<Int> = listOf())

class ClubCard(val card_type: Int = 0, val name: String = "", val sale_price: Double = 0.0)

class Brand(val brand_id: String = "", val shell_id: String = "", val name: String = "", val img_url: String = "")

class TidePlan(val brand_id: String = "", val img_url: String = "", val year: String = "", val season: String = "", val week: String = "")

class Goods(
    val product_id: String = "",
    val goods_code: String = "",
    val goods_name: String = "",
    val img_urls: List<String> = listOf(),
    val public_time: String = "",
    val brand_id: String = "",
    val hot: Boolean = false,
    val sale_price: Double? = null,
    val currency_unit: String = "CNY",
    val channels: List<Channel> = listOf()
)

class Channel(
    val channel_map_id: String = "",
    val area_id: Int = 0,
    val channel_name: String = "",
    val channel_img_url: String = "",
    val sale_type: String = "",
    val price: Double = 0.0,
    val currency_unit: String = "CNY",
    val book_time: String = "",
    val skip_class: String = "",
    val link_urls: List<String> = listOf()
)

class RadarClass(val area: Int? = null, val name: String = "", val type: Int? = null)

class Radar(val radar_id: String = "", val radar_name: String = "", val radar_img_url: String = "", val area: Int? = null, val type: Int? = null)

class HistoryEntry(
    val rp_id: String = "",
    val radar_id: String = "",
    val product_id: String = "",
    val title: String = "",
    val type_name: String = "",
    val goods_name: String? = null,
    val goods_code: String? = null,
    val img_url: String? = null,
    val sale_price: String = "",
    val currency_unit: String = "CNY",
    val public_time: String? = null,
    val search_time: String = "",
    val remark: Map<String, String>? = null,
    val goods_size: List<List<String>> = listOf(),
    val monitoring_type: Int = 0,
    val skip_class: String = "",
    val skip_type: Int = 0,
    val detail: Boolean = false,
    val link_urls: List<String> = listOf()
)

class BpRadar(val radar_id: String = "", val name: String = "", val radar_img_url: String = "", val type: String = "")

class BpItem(
    val radar_id: String = "",
    val product_name: String = "",
    val product_img_url: String = "",
    val link_urls: List<String> = listOf(),
    val public_time: String = "",
    val price: Double? = null,
    val currency_unit: String = "CNY"
)

class BunnySeed(
    val classifies: List<BunnyClassify> = listOf(),
    val series: List<BunnySeries> = listOf(),
    val goods: List<BunnyGoods> = listOf(),
    val sizes: List<BunnySize> = listOf()
)

class BunnyClassify(val classify_id: String = "", val classify_name: String = "", val platform_id: String = "")

class BunnySeries(val series_id: String = "", val series_name: String = "", val series_img: String = "", val classify_id: String = "")

class BunnyGoods(val bunny_id: String = "", val series_id: String = "", val goods_name: String = "", val goods_code: String = "", val img_urls: List<String> = listOf())

class BunnySize(val bunny_sku_id: String = "", val bunny_id: String = "", val size: String = "", val first: Boolean = false)
