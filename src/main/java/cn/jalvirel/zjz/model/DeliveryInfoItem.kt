/*
 * Pairs a fixed time string with editable content text for one delivery update.
 */
package cn.jalvirel.zjz.model

class DeliveryInfoItem(val time: String, var content: String) {
}
