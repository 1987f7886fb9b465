package com.example.tanhuos.api.model

// 响应结构：用户信息；level > 0 为会员
data class UserInfoData(
    var level: Double = 0.0,
    var shield_num: Int = 0,
    var name: String? = null,
    var head_image: String? = null,
    var phone: String? = null
)
