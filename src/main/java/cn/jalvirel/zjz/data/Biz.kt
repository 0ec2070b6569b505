package cn.jalvirel.zjz.data

/**
 * One priced product, as the server hands it out at check-in under one of the Key names.
 */
class Biz(var name: String?, var price: Float?) {
    enum class Key {
        ELEC, ELEC_CLOTH, PRINT, PRINT_SF
    }
}
