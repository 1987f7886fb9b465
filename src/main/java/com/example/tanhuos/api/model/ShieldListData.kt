package com.example.tanhuos.api.model

// 响应结构：屏蔽的商品
data class ShieldListData(
    var result: ArrayList<ShieldItemData> = ArrayList()
)
