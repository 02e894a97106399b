/*
 * Carries one conversation together with its agents and its threads.
 */
package com.melvinia.beacon.internal.model

/**
 * firstThread is required here, while lastThread and subject may be null.
 */
internal data class BeaconConversation(
    val id: String,
    val threadCount: Int,
    val subject: String?,
    val firstThread: BeaconConversationThreadPreview,
    val lastThread: BeaconConversationThreadPreview?,
    val agents: List<BeaconConversationParticipant>,
    val threads: List<BeaconConversationThread>
)
