/*
 * Holds mutable cookie session state; the cookie interceptor sends cookie only once initialized is
 * true.
 */
package com.melvinia.beacon.internal.core.api.cookies

interface CookieDatastore {
    var initialized: Boolean
    var cookie: String
    var sessionId: String
    var visit: String
}
