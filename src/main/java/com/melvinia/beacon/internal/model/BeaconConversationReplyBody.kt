/*
 * Pairs a reply's text with a list of attachment ids.
 */
package com.melvinia.beacon.internal.model

internal data class BeaconConversationReplyBody(
    val text: String,
    val attachmentIds: List<String>
)
