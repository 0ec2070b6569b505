// Stand-in for the Alipay SDK's PayTask, a billing service that cannot be had here. It opens no
// payment page and answers every payment as not paid (resultStatus 6001, cancelled by the user).
package com.alipay.sdk.app

import android.app.Activity

class PayTask(val activity: Activity) {

    fun payV2(orderInfo: String?, showLoading: Boolean): Map<String, String> = answer(orderInfo)

    companion object {
        /** How the stand-in answers; unpaid. Only a test replaces it. */
        @JvmStatic
        var answer: (String?) -> Map<String, String> = {
            mapOf("resultStatus" to "6001", "result" to "", "memo" to "用户中途取消")
        }
    }
}
