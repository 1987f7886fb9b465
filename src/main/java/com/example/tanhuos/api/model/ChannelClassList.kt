package com.example.tanhuos.api.model

// 响应结构：某一分类下的雷达列表
class ChannelClassList : ArrayList<ChannelClassListItem>()
