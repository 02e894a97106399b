package com.melvinia.beacon.internal.common.cookies

import com.melvinia.beacon.internal.core.api.cookies.CookieDatastore
import okhttp3.Response

internal class SessionCookieHandler(private val cookieDatastore: CookieDatastore) {

  fun storeSessionCookies(response: Response) {
    // Each Set-Cookie header is read separately; only the first name=value pair before ";" is used
    // and attributes are ignored.
    val sessionCookies = response.headers("Set-Cookie")
    sessionCookies.forEach {
      val cookiesNamesAndValues = it.split(";")
      // The name ends at the first "="; the value keeps any "=" after it, and a pair with no "="
      // has an empty value.
      val nameAndValue = cookiesNamesAndValues[0].split("=", limit = 2)
      val name = nameAndValue[0]
      val value = nameAndValue.getOrElse(1) { "" }

      if (name == "beacon_docs_session_id") {
        cookieDatastore.sessionId = value
      }
      if (name == "beacon_docs_visit") {
        cookieDatastore.visit = value
      }
    }
  }
}
