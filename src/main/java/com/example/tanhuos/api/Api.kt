/*
 * Wraps each backend endpoint in a Promise. The executor sends a GET or JSON POST through the
 * HttpHelps singleton and hands the success body to Gson to build the declared return type. Any
 * ResponseError is passed to reject unchanged. Radar history and user info use resolver objects as
 * the success callback instead of an inline lambda, and the history resolver rewrites its items
 * before resolving.
 */
package com.example.tanhuos.api

import com.example.tanhuos.api.model.CalendarData
import com.example.tanhuos.api.model.ChannelClassData
import com.example.tanhuos.api.model.ChannelClassList
import com.example.tanhuos.api.model.RadarChannelListData
import com.example.tanhuos.api.model.RadarListData
import com.example.tanhuos.api.model.UserInfoData
import com.google.gson.Gson
import com.google.gson.JsonObject

object Api {
    @Suppress("MemberVisibilityCanBePrivate")
    const val BASE_API = "https://203.0.113.10:8001"


    /**
     * Sends userName and info as query parameters and resolves with the response body read as a
     * flat map.
     */
    @Suppress("MemberVisibilityCanBePrivate")
    fun getVerCode(
        userName: String,
        info: String
    ): Promise<Map<String, String>, ResponseError> {
        return Promise { resolve, reject ->
            HttpHelps.get()
                .get_json(
                    "/consumer/getVerCode", mutableMapOf(
                        "userName" to userName,
                        "info" to info
                    )
                )
                .success(
                    {
                        // The cast is unchecked: Gson reads a JSON object into a map whose values
                        // may be numbers, booleans or nested maps, and that only shows when a
                        // caller uses such a value as a String.
                        val res = Gson().fromJson(it, Map::class.java) as Map<String, String>
                        resolve(res)
                    }
                )
                .error {
                    reject(it)
                }
        }
    }

    // 登录
    fun loginToken(
        phone: String,
        code: String,
        user_id: String?,
        unionid: String?
    ): Promise<JsonObject, ResponseError> {
        return Promise { resolve, reject ->
            val json = JsonObject()
            json.addProperty("phone", phone)
            json.addProperty("code", code)
            // A null user_id or unionid is still written, as JSON null, so every key is present in
            // the posted body.
            json.addProperty("user_id", user_id)
            json.addProperty("unionid", unionid)
            HttpHelps.get().post_json("/consumer/loginToken", jsonObject = json)
                .success {

                    resolve(Gson().fromJson(it, JsonObject::class.java))

                }
                .error {
                    reject(it)
                }

        }
    }

    // 获取雷达列表
    fun getRadarChannelsBook(): Promise<RadarChannelListData, ResponseError> {
        return Promise { resolve, reject ->
            HttpHelps.get()
                .get_json("/radar/radar_book")
                .success {
                    resolve(Gson().fromJson(it, RadarChannelListData::class.java))
                }
                .error {
                    reject(it)
                }
        }
    }

    // 获取雷达全类别列表
    fun getRadarChannelClass(): Promise<ChannelClassData, ResponseError> {
        return Promise { resolve, reject ->
            HttpHelps.get()
                .get_json("/radar/radar_book_list")
                .success {
                    resolve(Gson().fromJson(it, ChannelClassData::class.java))
                }
                .error {
                    reject(it)
                }
        }
    }

    /**
     * Either filter may be null; a null one is left out of the query, so passing both as null
     * requests the list without filters.
     */
    fun getChannelList(
        areaId: Double?,
        typeId: Double?
    ): Promise<ChannelClassList, ResponseError> {
        return Promise { resolve, reject ->
            val params = hashMapOf<String, String>()
            if (areaId != null) {
                // The id is truncated, not rounded, so 3.9 is sent as "3".
                params["area"] = areaId.toInt().toString()
            }
            if (typeId != null) {
                params["type"] = typeId.toInt().toString()
            }
            HttpHelps.get()
                .get_json("/radar/list", map = params)
                .success {
                    resolve(Gson().fromJson(it, ChannelClassList::class.java))
                }
                .error {
                    reject(it)
                }
        }
    }

    // 获取历史记录
    fun getRadarHistory(
        radar_id: List<String>,
        pageNum: String = "1",
        preview: String = "0"
    ): Promise<RadarListData, ResponseError> {
        // Ids are joined with commas, so [a, b] is sent as radar_id=a,b and an empty list sends an
        // empty value; page and preview default to "1" and "0".
        return Promise { resolve, reject ->
            HttpHelps.get()
                .get_json(
                    "/radar/history", hashMapOf(
                        "radar_id" to radar_id.joinToString(","),
                        "page" to pageNum,
                        "preview" to preview
                    )
                )
                .success(RadarHistoryResolver(resolve))
                .error {
                    reject(it)
                }
        }
    }

    /**
     * Resolves with UserInfoData parsed by UserInfoResolver; this call sends no query parameters.
     */
    fun getUserInfo(): Promise<UserInfoData, ResponseError> {
        return Promise { resolve, reject ->
            HttpHelps.get()
                .get_json("/consumer/userInfo")
                .success(UserInfoResolver(resolve))
                .error {
                    reject(it)
                }
        }
    }


    // 获取日历上的标记信息,也就是被标记日期
    fun getCalendarData(year: String, month: String, brand_ids: List<String>, isHot: Boolean): Promise<CalendarData, ResponseError> {
        // Brand ids are comma-joined the same way as radar_id in getRadarHistory, and isHot is
        // sent as "1" or "0".
        return Promise { resolve, reject ->
            HttpHelps.get()
                .get_json(
                    "/radar/calendar", hashMapOf(
                        "year" to year,
                        "month" to month,
                        "brand_ids" to brand_ids.joinToString(","),
                        "is_hot" to if (isHot) "1" else "0"
                    )
                )
                .success {
                    resolve(Gson().fromJson(it, CalendarData::class.java))
                }
                .error {
                    reject(it)
                }
        }
    }

}
