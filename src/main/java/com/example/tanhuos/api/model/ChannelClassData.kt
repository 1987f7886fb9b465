package com.example.tanhuos.api.model

// 响应结构：频道分类列表
class ChannelClassData : ArrayList<ChannelClassItem>()
