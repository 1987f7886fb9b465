/*
 * Wraps one private SharedPreferences file, opened lazily from MainApplication, and holds the key
 * names stored in it. Reads go through getValue, which picks the SharedPreferences getter from the
 * runtime type of the default; the typed getters cast its result back. Writes go through
 * saveValue, which picks the putter from the value's type and commits with apply, so the disk
 * write happens in the background.
 */
package com.example.tanhuos.utils

import android.content.Context
import android.content.SharedPreferences
import com.example.tanhuos.MainApplication

object PreferencesUtil {

    private val name = "APP_Config"

    /**
     * Opened on first access, so MainApplication.instance() must already be set by then.
     */
    private val prefs: SharedPreferences by lazy {
        MainApplication.instance().getSharedPreferences(name, Context.MODE_PRIVATE)
    }

    const val WX_CODE = "wx_code"

    const val SKIPCART = "skip_cart"
    const val TOKEN = "TOKEN"
    const val REFRESH_TOKEN = "REFRESH_TOKEN"
    const val USER_ID = "user_id"
    const val SHIELD_FIRST = "shield_first"

    const val UUID = "uuid"

    const val DEVIATIONTIME = "deviation_time"
    const val BPCART = "bp_cart"
    const val PUSH_DEVICE_ID = "device_id"

    //耐克账号相关
    const val NIKE_ACCOUNT = "nike_account"
    const val NIKE_ACCOUNT_ID = "nike_account_id"

    //用于跳转时的浏览器
    const val BROWSER = "browser"
    const val BROWSER_NAME = "系统默认"

    //用于记录推送的时间段
    const val BEGIN_PUSH = "begin_push"
    const val END_PUSH = "end_push"

    //速运时间
    const val EXPRESS_TIME = "express_time"

    /**
     * The default's type decides which getter runs. Reading a key stored under another type fails
     * inside SharedPreferences with ClassCastException; for example, getInt(UUID) on a
     * String-stored uuid throws. A default of any other type throws IllegalArgumentException.
     */
    fun getValue(key: String, default: Any): Any =
        with(prefs) {
            return@with when (default) {
                is String -> getString(key, default)!!
                is Int -> getInt(key, default)
                is Long -> getLong(key, default)
                is Float -> getFloat(key, default)
                is Boolean -> getBoolean(key, default)
                else -> throw IllegalArgumentException("SharedPreferences 类型错误")
            }
        }

    fun getString(key: String, default: String = ""): String = getValue(key, default) as String
    fun getInt(key: String, default: Int = 0): Int = getValue(key, default) as Int
    fun getLong(key: String, default: Long = 0L): Long = getValue(key, default) as Long
    fun getBoolean(key: String, default: Boolean = false): Boolean = getValue(key, default) as Boolean
    fun getFloat(key: String, default: Float = 0f): Float = getValue(key, default) as Float

    /**
     * A Double is narrowed and stored as a Float, so it must be read back with getFloat. Null or
     * any other type throws before anything is written.
     */
    fun saveValue(key: String, value: Any?) {
        with(prefs.edit()) {
            when (value) {
                is String -> putString(key, value)
                is Int -> putInt(key, value)
                is Long -> putLong(key, value)
                is Float -> putFloat(key, value)
                is Boolean -> putBoolean(key, value)
                is Double -> putFloat(key, value.toFloat())
                else -> throw IllegalArgumentException("SharedPreferences 类型错误")
            }
            apply()
        }
    }

    /**
     * Removes every key in this file, including tokens and user id, not just one group.
     */
    fun clear() {
        prefs.edit().clear().apply()
    }

    fun remove(key: String) {
        prefs.edit().remove(key).apply()
    }

}
