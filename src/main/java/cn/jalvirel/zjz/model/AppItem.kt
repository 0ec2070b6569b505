/*
 * Gathers the app's label, issue channel, platform name and version numbers from the application
 * context when it is created. It can then hash the name and version into a hex MD5 string.
 */
package cn.jalvirel.zjz.model

import cn.jalvirel.zjz.MyApplication
import cn.jalvirel.zjz.common.toHex
import cn.jalvirel.zjz.data.AppMetaData

import java.security.MessageDigest

class AppItem {
    var appName: String
    var appVersionName: String
    var appVersionCode: Int
    var appType: String
    var appIssueChannel: String

    init {
        val context = MyApplication.context
        val packageManager = context.packageManager

        appIssueChannel = AppMetaData.appIssueChannel
        val applicationInfo = context.applicationInfo
        appName = "${packageManager.getApplicationLabel(applicationInfo)}"
        appType = "Android"
        appVersionName = "1.1.8"
        appVersionCode = 10108
    }

    fun hash(): String {
        // Only the name and version go into the hash, for example "Demo,1.1.8,10108". The type and
        // channel are left out.
        val text = String.format("%s,%s,%d", appName, appVersionName, appVersionCode)
        val bytes = MessageDigest.getInstance("MD5").digest(text.toByteArray())
        println("result" + bytes.size)
        return bytes.toHex()
    }
}
