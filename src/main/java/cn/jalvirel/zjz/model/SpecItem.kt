/*
 * Photo spec with millimetre and pixel sizes, dpi, background colours and ids; index, dpi and ids
 * can change.
 */
package cn.jalvirel.zjz.model

class SpecItem(
    val type: String,
    val key: String,
    var index: Int,
    val spec_name: String,
    val width_mm: Int,
    val height_mm: Int,
    val width_px: Int,
    val height_px: Int,
    var dpi: Int,
    val bg_colors: Array<String>,
    var spec_id: Int?,
    var spec_ids: Array<Int?>?
)
