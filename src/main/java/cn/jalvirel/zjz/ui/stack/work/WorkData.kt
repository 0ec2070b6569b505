/*
 * Holds three nullable URL lists for a work; clear sets all three back to null.
 */
package cn.jalvirel.zjz.ui.stack.work

class WorkData {
    var markedElecUrls_: List<String>? = null
    var markedElecUrls: List<String>? = null
    var markedPrintUrls: List<String>? = null

    fun clear() {
        markedElecUrls_ = null
        markedElecUrls = null
        markedPrintUrls = null
    }
}
