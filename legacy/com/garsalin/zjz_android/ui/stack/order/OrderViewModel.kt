/*
 * Keeps tradeNo, sfExpress and plusPrint as LiveData that observers can watch; each setter assigns
 * value directly, which LiveData allows only on the main thread, and each getter reads the current
 * value.
 */
package com.garsalin.zjz_android.ui.stack.order

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

class OrderViewModel : ViewModel() {
    val tradeNo = MutableLiveData<String>()
    fun setTradeNo(v: String) {
        this.tradeNo.value = v
    }
    /**
     * Null until setTradeNo is called.
     */
    val tradeNoValue: String?
        get() = this.tradeNo.value

    /**
     * Starts at false, so observers see false before setSfExpress runs.
     */
    val sfExpress = MutableLiveData<Boolean>(false)
    fun setSfExpress(v: Boolean) {
        this.sfExpress.value = v
    }
    /**
     * Reads false when unset.
     */
    val sfExpressValue: Boolean
        get() = this.sfExpress.value ?: false

    /**
     * Starts at 0, so observers see 0 before setPlusPrint runs.
     */
    val plusPrint = MutableLiveData<Int>(0)
    fun setPlusPrint(v: Int) {
        this.plusPrint.value = v
    }
    /**
     * Reads 0 when unset.
     */
    val plusPrintValue: Int
        get() = this.plusPrint.value ?: 0
}
