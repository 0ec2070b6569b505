package cn.jalvirel.zjz.model

/**
 * Ids the server assigns at check-in, with the hashes that tell when device or app info changed.
 * null means never assigned.
 */
class ClientItem {
    var clientId: Long? = null
    var clientSecret: String? = null
    var deviceId: Long? = null
    var deviceHash: String? = null
    var appId: Long? = null
    var appHash: String? = null
}
