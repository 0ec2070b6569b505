/*
 * Holds an order id in memory only; it is lost when the process ends.
 */
package cn.jalvirel.zjz.data

object SessionData {
    var orderId: Long? = null
}
