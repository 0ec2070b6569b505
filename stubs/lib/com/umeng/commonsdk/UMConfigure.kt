// Stand-in for the Umeng analytics SDK, a service that cannot be had here: pre-initialising only
// logs the key and channel it was given; nothing is collected or sent.
package com.umeng.commonsdk

import android.content.Context
import android.util.Log

object UMConfigure {
    @JvmStatic
    fun preInit(context: Context, appkey: String, channel: String) {
        Log.i("UMConfigure", "preInit $appkey/$channel for ${context.packageName}")
    }
}
