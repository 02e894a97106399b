/*
 * Pairs a conversation id with its title for one thread.
 */
package com.melvinia.beacon.internal.model

internal data class BeaconThreadInfo(
    val conversationId: String,
    val title: String
)
