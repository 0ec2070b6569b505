// Stand-in for the PersistentCookieJar library, which no registry serves: keeps cookies in
// SharedPreferences, one entry per cookie, stored as its Set-Cookie text.
package com.franmontiel.persistentcookiejar.persistence

import android.content.Context
import okhttp3.Cookie
import okhttp3.HttpUrl.Companion.toHttpUrl

class SharedPrefsCookiePersistor(context: Context) {
    private val prefs = context.getSharedPreferences("CookiePersistence", Context.MODE_PRIVATE)

    fun loadAll(): List<Cookie> = prefs.all.mapNotNull { (key, value) ->
        val (scheme, domainAndPath) = key.split('|')
        Cookie.parse("$scheme://$domainAndPath".toHttpUrl(), value as String)
    }

    fun saveAll(cookies: Collection<Cookie>) {
        val editor = prefs.edit()
        cookies.forEach { editor.putString(key(it), it.toString()) }
        editor.apply()
    }

    fun removeAll(cookies: Collection<Cookie>) {
        val editor = prefs.edit()
        cookies.forEach { editor.remove(key(it)) }
        editor.apply()
    }

    private fun key(cookie: Cookie) =
        "${if (cookie.secure) "https" else "http"}|${cookie.domain}${cookie.path}|${cookie.name}"
}
