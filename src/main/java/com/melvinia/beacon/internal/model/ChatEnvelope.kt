/*
 * Chat record with id, update time string, agent list, one customer and a list of pusher strings.
 */
package com.melvinia.beacon.internal.model

internal data class ChatEnvelope(
    val id: String,
    val updatedAt: String,
    val agent: List<BeaconAgent>,
    val customer: Customer,
    val pusher: List<String>
)
