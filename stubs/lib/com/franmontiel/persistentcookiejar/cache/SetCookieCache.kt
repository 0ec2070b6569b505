// Stand-in for the PersistentCookieJar library, which no registry serves: the in-memory cookie
// set. A cookie replaces an earlier one with the same name, domain and path.
package com.franmontiel.persistentcookiejar.cache

import okhttp3.Cookie

class SetCookieCache : Iterable<Cookie> {
    private val cookies = LinkedHashMap<String, Cookie>()

    fun addAll(newCookies: Collection<Cookie>) {
        newCookies.forEach { cookies["${it.name}|${it.domain}|${it.path}"] = it }
    }

    override fun iterator(): MutableIterator<Cookie> = cookies.values.iterator()
}
