/*
 * Names a participant by name and initials, with an optional image string.
 */
package com.melvinia.beacon.internal.model

internal data class BeaconConversationParticipant(
    val name: String,
    val initials: String,
    val image: String?
)
