package com.example.tanhuos.api.model

// 折线图上的一个点；time 由 RadarHistoryResolver 改写成显示用的文字
data class ChartData(
    var time: String = ""
)
