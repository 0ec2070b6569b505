package cn.jalvirel.zjz.update

import androidx.preference.PreferenceManager

import cn.jalvirel.zjz.MyApplication

object Version000301 {

    fun update() {
        val preferences = PreferenceManager.getDefaultSharedPreferences(MyApplication.context)
        try {
            // getLong throws only when client_id holds another type; a missing key returns 0 and
            // nothing is rewritten.
            preferences.getLong("client_id", 0L)
        } catch (classCastException: ClassCastException) {
            // Older versions stored the client id as an int; migrate it to a long
            preferences.edit().putLong("client_id", (preferences.getInt("client_id", 0)).toLong()).apply()
        }
    }

}
