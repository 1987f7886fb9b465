/*
 * A channel category and its radars, filled from JSON by Gson. Defaults apply to absent fields.
 */
package com.example.tanhuos.api.model

// 响应结构：一个分类及其雷达；is_book 是当前用户是否订阅，订阅开关会改写它
data class ChannelClassListItem(
    var name: String? = null,
    var list: List<Radar> = ArrayList()
) {
    /**
     * A single radar; radar_id is "" when the reply omits it.
     */
    data class Radar(
        var radar_id: String = "",
        var radar_name: String? = null,
        var radar_img_url: String? = null,
        var is_book: Boolean = false
    )
}
