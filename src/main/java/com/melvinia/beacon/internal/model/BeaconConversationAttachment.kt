/*
 * Describes one attachment by numeric id, filename and an optional mimeTypeAt.
 */
package com.melvinia.beacon.internal.model

internal data class BeaconConversationAttachment(
    val id: Int,
    val mimeTypeAt: String?,
    val filename: String
)
