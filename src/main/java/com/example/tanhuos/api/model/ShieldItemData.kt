/*
 * A single shielded product from the reply; any field may be null.
 */
package com.example.tanhuos.api.model

data class ShieldItemData(
    var goods_name: String? = null,
    var goods_code: String? = null,
    var img_url: String? = null,
    var product_id: String? = null
)
