/*
 * Holds one conversation thread: its body, attachments, viewed flag and type, plus an author and
 * transcript that may be null.
 */
package com.melvinia.beacon.internal.model

internal data class BeaconConversationThread(
    val id: String,
    val createdAt: String,
    val customerViewed: Boolean,
    val body: String,
    val createdBy: BeaconPreviousMessageCreatedBy?,
    val attachments: List<BeaconAttachment>,
    val type: BeaconConversationType,
    val transcript: BeaconTranscript?
)
