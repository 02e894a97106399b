/*
 * Wraps a single conversation count as an integer.
 */
package com.melvinia.beacon.internal.model

internal data class BeaconConversationsCountApi(
    val count: Int
)
