/*
 * Immutable holder for a paid order's trade number, image URLs, subject and date string.
 */
package cn.jalvirel.zjz.model

class OrderPaidItem(
    val trade_no: String,
    val made_photo_url: String,
    val made_print_url: String,
    val made_photo_url_: String,
    val made_print_url_: String,
    val subject: String,
    val date: String,
)
