package com.example.tanhuos.utils

//总事件通知
enum class EventCode {

    //通知雷达频道变更、刷新
    CHANGE_RADAR_CHANNEL,
    //频道列表变更
    CHANNEL_LIST_CHANGE,
    //BP弹出输入框
    BP_POP_INPUT,
    //首页刷新城市
    HOME_UPDATE_CITY,
    //nike登录成功
    NIKE_LOGIN_SUCCESS

}
