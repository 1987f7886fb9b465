package com.example.tanhuos.utils

/**
 * What EventBusUtils posts: the event and whatever goes with it.
 */
class EventMessage(val code: EventCode, val data: Any? = null)
