/*
 * Summarizes a conversation without a thread list; both thread previews may be null.
 */
package com.melvinia.beacon.internal.model

internal data class BeaconConversationPreview(
    val id: String,
    val threadCount: Int,
    val subject: String?,
    val firstThread: BeaconConversationThreadPreview?,
    val lastThread: BeaconConversationThreadPreview?,
    val agents: List<BeaconConversationParticipant>
)
