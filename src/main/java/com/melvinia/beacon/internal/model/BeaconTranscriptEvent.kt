/*
 * One transcript message: body text, attachments, creation time as a string, and its author.
 */
package com.melvinia.beacon.internal.model

internal data class BeaconTranscriptEvent(
    val body: String,
    val attachments: List<BeaconAttachment>,
    val createdAt: String,
    val author: BeaconTranscriptAuthor
)
