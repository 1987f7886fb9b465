package com.example.tanhuos.api.model

// 响应结构：雷达历史记录
class RadarListData : ArrayList<RadarListItem>()
