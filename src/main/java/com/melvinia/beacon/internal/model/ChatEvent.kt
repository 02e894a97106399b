/*
 * Immutable chat event compared by value; only attachments may be null, so a missing list differs
 * from an empty one.
 */
package com.melvinia.beacon.internal.model

internal data class ChatEvent(
    val id: String,
    val type: String,
    val body: String,
    val createdAt: String,
    val author: Author,
    val attachments: List<ChatAttachment>?
)
