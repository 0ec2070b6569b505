/*
 * Serializable order record whose nullable fields are filled in as an order moves on; the nested
 * enums pair each order state and order type with display text in value. The state and order_type
 * fields are plain strings, so nothing here ties them to the enums.
 */
package cn.jalvirel.zjz.model

import java.io.Serializable
import java.util.Date

class OrderItem: Serializable {
    enum class State(val value: String) {
        CREATED("已创建，待支付"),
        PAYING("支付确认中"),
        PAID("已支付"),
        SHIPPED("已发货")
    }
    enum class Type(val value: String) {
        ELEC("电子证照"),
        PRINT("冲印"),
    }
    var address_id: String? = null
    var address: AddressModel? = null
    var delivery_id: Long? = null
    var state: String? = null
    var id: Long? = null
    var subject: String? = null
    var date: Date? = null
    var made_print_url: String? = null
    var made_elec_url: String? = null
    var marked_print_url: String? = null
    var marked_elec_url: String? = null
    var cost: Float? = null
    var work_id: String? = null
    var spec_key: String? = null
    var order_type: String? = null
    var trade_no: String? = null
    var plus_print: Int? = 0
    var bgcolor_index: Int? = 0
    var is_cloth: Boolean? = false
    var is_sf_express: Boolean? = false

}
