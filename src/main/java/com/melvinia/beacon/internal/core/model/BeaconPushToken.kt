/*
 * Holds a token string with a platform that defaults to "android".
 */
package com.melvinia.beacon.internal.core.model

data class BeaconPushToken(
    val token: String,
    val platform: String = "android"
)
