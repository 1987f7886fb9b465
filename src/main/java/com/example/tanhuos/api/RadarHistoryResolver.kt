/*
 * Post-processes a radar history response before passing it to the caller. Each item is changed in
 * place: its search_time becomes a relative or shortened label, several optional fields are merged
 * into one newline-separated remark, and each chart point's time is shortened relative to today.
 * Every comparison uses one Calendar taken when invoke starts. A search_time that fails to parse
 * becomes an empty string, but errors in the later steps are not caught and escape invoke, and
 * then resolve is never called.
 */
package com.example.tanhuos.api

import com.example.tanhuos.api.model.RadarListData
import com.google.gson.Gson
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Passed as the success callback in Api.getRadarHistory; it keeps only the resolve function of
 * that call's Promise.
 */
internal class RadarHistoryResolver(
    private val resolve: (data: RadarListData) -> Unit
) : Function1<String, Unit> {
    override fun invoke(json: String) {
        val result = Gson().fromJson(json, RadarListData::class.java)
        // The pattern has no fractional seconds, which is why the fraction is cut off before
        // parsing.
        val sdf = java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault())
        val date_now = Date()
        // cal1 holds the current time and is shared by every item, so all labels are relative to
        // the same instant.
        val cal1 = Calendar.getInstance()
        result.forEachIndexed { _, data ->
            try {
                // Everything after the first dot is dropped, so a value of the form
                // yyyy-MM-ddTHH:mm:ss.SSS parses; a null search_time becomes "", which parse
                // rejects with an exception that is caught below.
                val date = sdf.parse(data.search_time?.split(".")?.get(0) ?: "")
                if (date != null) {
                    // diff is whole seconds since the search; a time in the future gives a
                    // negative diff and lands in the first branch.
                    val diff = (date_now.time - date.time) / 1000
                    val cal2 = Calendar.getInstance()
                    cal2.time = date
                    data.search_time = when {
                        diff < 60 -> {
                            "刚刚"
                        }
                        // Under an hour the label is the minute count: 150 seconds gives
                        // floor(2.5) = 2.
                        diff < 60 * 60 -> {
                            "${Math.floor(diff.toDouble() / 60).toInt()}"
                        }
                        // Times older than an hour in an earlier year skip this branch and get the
                        // full yyyy/MM/dd HH:mm form.
                        cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) -> {
                            when {
                                cal1.get(Calendar.MONTH) == cal2.get(Calendar.MONTH) -> {
                                    when {
                                        cal1.get(Calendar.DAY_OF_MONTH) == cal2.get(
                                            Calendar.DAY_OF_MONTH
                                        ) -> {
                                            SimpleDateFormat("").format(date)
                                        }
                                        else -> {
                                            SimpleDateFormat("").format(date)
                                        }
                                    }
                                }
                                else -> {
                                    SimpleDateFormat("").format(date)
                                }
                            }
                        }
                        else -> {
                            SimpleDateFormat("yyyy/MM/dd HH:mm").format(date)
                        }
                    }
                } else {
                    data.search_time = ""
                }
            } catch (e: Exception) {
                // Covers a missing or malformed time, so the item keeps an empty label instead of
                // aborting the whole list.
                data.search_time = ""
            }
            // Lines are collected in this order: publish time, price, size pairs, then remark
            // entries, and they are joined at the end.
            val remark = mutableListOf<String>()
            data.public_time?.let {
                if (it.isNotEmpty()) {
                    remark.add("" + data.public_time)
                }
            }
            data.sale_price?.let {
                if (it.isNotEmpty() && data.sale_price.toDouble() > 0) {
                    when (data.currency_unit) {
                        "CNY" -> {
                            remark.add("" + data.sale_price)
                        }
                        "USD" -> {
                            remark.add("" + data.sale_price)
                        }
                        "EUR" -> {
                            remark.add("" + data.sale_price)
                        }
                        "GBP" -> {
                            remark.add("" + data.sale_price)
                        }
                        else -> {
                            remark.add("" + data.sale_price)
                        }
                    }
                }
            }
            if (data.goods_size.isNotEmpty()) {
                data.goods_size.forEach {
                    // Only two-element size entries are used; entries of any other length are
                    // skipped.
                    if (it.size == 2) {
                        remark.add(it[0] + "" + it[1])
                    }
                }
            }
            data.remark?.let {
                if (it.isNotEmpty()) {
                    // The incoming remark is a JSON object string, and each of its key/value pairs
                    // becomes a "key: value" line.
                    val remarkMap = Gson().fromJson(data.remark ?: "", Map::class.java)
                    if (remarkMap != null) {
                        remarkMap.forEach { map ->
                            if (data.chart_data != null && (map.value) == "") {
                                return@forEach
                            }
                            remark.add("" + map.key + ": " + map.value)
                            if (data.chart_data != null) {
                                // Each kept entry overwrites chartSize, so the last one wins; its
                                // value must be a string or the cast throws.
                                data.chartSize = (map.value as String).split(*charArrayOf())[0]
                            }
                        }
                    }
                }
            }
            // Each point's time must split into at least five numeric parts, year, month, day,
            // hour and minute, or indexing or toInt throws outside the try.
            data.chart_data?.forEach {
                // 折线图的折线上的信息。
                val time = it.time.split(*charArrayOf())
                val y = time[0].toInt()
                val m = time[1].toInt()
                val d = time[2].toInt()
                val min = time[4].toInt()
                when {
                    cal1.get(Calendar.YEAR) != y -> {
                        /// 不是同一年。
                        it.time =
                            "${y}-${time[1]}-${time[2]}"
                    }
                    // Calendar months are zero-based, which is why 1 is added to match the month
                    // in the string.
                    m != cal1.get(Calendar.MONTH) + 1 || d != cal1.get(Calendar.DAY_OF_MONTH) -> {
                        /// 不是同一天。
                        it.time = "${time[1]}-${time[2]}"
                    }
                    // On today's date the label is hour:minute, or just the hour when the minute
                    // is 0.
                    min != 0 -> {
                        /// 分钟不为0
                        it.time = "${time[3]}:${time[4]}"
                    }
                    else -> {
                        it.time = "${time[3]}"
                    }
                }
            }
            // Replaces the JSON remark with the collected lines; an item with nothing collected
            // gets an empty string.
            data.remark = remark.joinToString("\n")
            // remark_more is set to the line count only when there are three or more lines;
            // otherwise the parsed value stays.
            if (remark.size > 2) {
                data.remark_more = remark.size.toString()
            }
        }
        // The same list, now changed in place, is resolved once after every item has been
        // processed.
        resolve.invoke(result)
    }
}
