/*
 * Reads the app name, issue channel, analytics key and analytics channel from the manifest's
 * application meta-data once, when the object is first accessed, and keeps them in mutable
 * properties.
 */
package cn.jalvirel.zjz.data

import android.content.pm.PackageManager
import cn.jalvirel.zjz.MyApplication

object AppMetaData {
  var appName: String
  var appIssueChannel: String

  var umengAppkey: String
  var umengChannel: String

  init {
    val context = MyApplication.context
    val appInfo =
      context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
    val metaData = appInfo.metaData
    // Missing name or key entries fall back to an empty string, and missing channel entries fall
    // back to "DEFAULT".
    appName = metaData.getString("APP_NAME") ?: ""

    appIssueChannel = metaData.getString("APP_CHANNEL") ?: "DEFAULT"

    umengAppkey = metaData.getString("UMENG_APPKEY") ?: ""
    umengChannel = metaData.getString("UMENG_CHANNEL") ?: "DEFAULT"
  }
}
