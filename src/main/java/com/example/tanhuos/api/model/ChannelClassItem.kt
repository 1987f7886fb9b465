package com.example.tanhuos.api.model

// 响应结构：频道分类
data class ChannelClassItem(
    val area: Double?,
    val name: String,
    val type: Double?,

)
