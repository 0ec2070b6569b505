/*
 * Captures the device's Android ID and build properties once, at construction. It can then hash
 * all seven values into one MD5 hex string, so the result changes whenever any of them differs.
 */
package cn.jalvirel.zjz.model

import android.os.Build
import android.provider.Settings

import cn.jalvirel.zjz.MyApplication
import cn.jalvirel.zjz.common.toHex

import java.security.MessageDigest

class DeviceInfo {
    var androidId: String
    var androidModel: String
    var androidSdk: Int
    var androidVersion: String
    var brand: String
    var manuf: String
    var fingerprint: String

    init {
        val contentResolver = MyApplication.context.contentResolver
        @Suppress("DEPRECATION")
        androidId = Settings.System.getString(contentResolver, Settings.Secure.ANDROID_ID)
        androidModel = Build.MODEL
        androidSdk = Build.VERSION.SDK_INT
        androidVersion = Build.VERSION.RELEASE
        brand = Build.BRAND
        manuf = Build.MANUFACTURER
        fingerprint = Build.FINGERPRINT
    }

    fun hash(): String {
        // The field order fixes the hash text, for example "abc,ModelX,33,13,brand,maker,fp", with
        // the SDK level written as a decimal.
        val text = String.format("%s,%s,%d,%s,%s,%s,%s",
            androidId, androidModel, androidSdk, androidVersion, brand, manuf, fingerprint)
        val bytes = MessageDigest.getInstance("MD5").digest(text.toByteArray())
        println("result" + bytes.size)
        // MD5 always yields 16 bytes, so the log line prints "result16" before the bytes are
        // converted to hex.
        return bytes.toHex()
    }
}
