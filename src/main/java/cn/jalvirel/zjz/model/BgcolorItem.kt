/*
 * Holds a named background colour pair with a key and a position index.
 */
package cn.jalvirel.zjz.model

@Suppress("PropertyName")
class BgcolorItem constructor(val start_color: Int, val enc_color: Int, val color_name: String, var key: String, var index: Int) {}
