/*
 * Wraps a single device identifier string.
 */
package com.melvinia.beacon.internal.core.model

data class BeaconPushDevice(
    val deviceId: String
)
