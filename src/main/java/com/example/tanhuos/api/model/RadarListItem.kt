/*
 * Holds one radar list entry: goods, price, links and chart data, with remark, remark_more,
 * search_time, showMore and chartSize declared var so callers can update them in place.
 */
package com.example.tanhuos.api.model

/**
 * Numeric codes such as monitoring_type and skip_type are typed Double.
 */
data class RadarListItem(
    val area: String,
    val currency_unit: String,
    val detail: Boolean,
    val goods_code: String?,
    val goods_name: String?,
    val goods_size: List<List<String>>,
    val img_url: String?,
    val link_url: String,
    val link_urls: List<String>,
    val monitoring_type: Double,
    val product_id: String,
    val public_time: String?,
    val radar_id: String,
    val radar_name: String,
    var remark: String?,
    val rp_id: String,
    val sale_price: String,
    var search_time: String,
    val skip_class: String,
    val skip_type: Double,
    val title: String,
    val type_name: String,
    var remark_more: String?,
    val chart_data: List<ChartData>?,
    // 展开与图表尺寸状态
    var showMore: Boolean?,
    var chartSize: String?
)
