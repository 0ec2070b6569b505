// Stand-in for the PersistentCookieJar library, which no registry serves: the cookie jar type
// that ZjzNetworkClient names. Written for this project from its callers.
package com.franmontiel.persistentcookiejar

import okhttp3.CookieJar

interface ClearableCookieJar : CookieJar
