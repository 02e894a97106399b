/*
 * Persists the docs session id and visit values in private shared preferences. The cookie string
 * and the initialized flag are worked out from those two values on each read, and their setters
 * ignore what is assigned.
 */
package com.melvinia.beacon.internal.common.cookies

import android.content.Context
import android.content.SharedPreferences
import com.melvinia.beacon.internal.core.api.cookies.CookieDatastore

internal class SharedPrefsCookieDatastore(context: Context) : CookieDatastore {

  private val prefsName = "com.melvinia.beacon.cookie_prefs"
  private val sessionIdKey = "com.melvinia.beacon.DOCS_SESSION_ID"
  private val visitKey = "com.melvinia.beacon.DOCS_VISIT"
  private val prefs: SharedPreferences = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE)

  /**
   * Always rebuilt from the two stored values; a missing value leaves nothing after its "=".
   */
  override var cookie: String
    get() = "beacon_docs_session_id=$sessionId;beacon_docs_visit=$visit"
    set(_) {}

  override var sessionId: String
    get() = prefs.getString(sessionIdKey, "") ?: ""
    set(value) = prefs.edit().putString(sessionIdKey, value).apply()

  override var visit: String
    get() = prefs.getString(visitKey, "") ?: ""
    set(value) = prefs.edit().putString(visitKey, value).apply()

  /**
   * True once either value is non-empty, so one stored cookie is enough.
   */
  override var initialized: Boolean
    get() = !(visit.isEmpty() && sessionId.isEmpty())
    set(_) {}
}
