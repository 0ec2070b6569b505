package cn.jalvirel.zjz.model

import java.io.Serializable

/**
 * A delivery address; id is the one the server returns after it is posted.
 */
class AddressModel : Serializable {
    var id: String? = null
    var name: String? = null
    var mobile: String? = null
    var province: String? = null
    var provinceCode: String? = null
    var city: String? = null
    var cityCode: String? = null
    var area: String? = null
    var areaCode: String? = null
    var address: String? = null
}
