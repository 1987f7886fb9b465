package com.example.tanhuos.api.model

// 响应结构：某年某月被标记的日期（yyyy-MM-dd）
data class CalendarData(
    var dates: List<String>? = null
)
