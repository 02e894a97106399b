/*
 * Attachment metadata with size held as a Long; thumbnail_url is nullable and may be absent.
 */
package com.melvinia.beacon.internal.model

internal data class ChatAttachment(
    val id: String,
    val name: String,
    val url: String,
    val size: Long,
    val mime: String,
    val thumbnail_url: ThumbnailUrl?
)
