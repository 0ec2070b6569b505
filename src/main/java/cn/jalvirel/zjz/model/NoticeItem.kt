/*
 * Holds one notice's id, title, text, an interrupt flag and a state string.
 */
package cn.jalvirel.zjz.model

class NoticeItem(
    var id: Long,
    var title: String,
    var content: String,
    var interrupt: Boolean,
    var state: String
) {}
