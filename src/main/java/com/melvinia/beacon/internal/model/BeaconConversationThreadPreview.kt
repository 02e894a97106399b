/*
 * Summarizes a thread as preview text; its viewed flag, author and attachments may each be null.
 */
package com.melvinia.beacon.internal.model

internal data class BeaconConversationThreadPreview(
    val preview: String,
    val createdAt: String,
    val customerViewed: Boolean?,
    val type: String,
    val createdBy: BeaconPreviousMessageCreatedBy?,
    val attachments: List<BeaconConversationAttachment>?
)
