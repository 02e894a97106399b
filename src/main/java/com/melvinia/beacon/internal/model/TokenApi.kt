/*
 * Carries a single token string as an API model.
 */
package com.melvinia.beacon.internal.model

internal data class TokenApi(val token: String)
