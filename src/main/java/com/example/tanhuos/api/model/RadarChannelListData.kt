package com.example.tanhuos.api.model

// 响应结构：已订阅的雷达，按分类分组（与 /radar/list 的分类同形，radars 只含已订阅的）
class RadarChannelListData : ArrayList<ChannelClassListItem>()
