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
      // A pair with no "=" throws here because destructuring needs two parts; a value containing
      // "=" keeps only the part before it.
      val (name, value) = cookiesNamesAndValues[0].split("=")

      if (name == "beacon_docs_session_id") {
        cookieDatastore.sessionId = value
      }
      if (name == "beacon_docs_visit") {
        cookieDatastore.visit = value
      }
    }
  }
}
