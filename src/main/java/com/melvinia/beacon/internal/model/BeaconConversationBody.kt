/*
 * Bundles a conversation's name, subject, text, custom field values and timeline activity.
 */
package com.melvinia.beacon.internal.model

import com.melvinia.beacon.internal.core.model.BeaconCustomFieldValue

/**
 * attachmentIds holds strings, unlike the Int id of BeaconConversationAttachment.
 */
internal data class BeaconConversationBody(
    val name: String,
    val subject: String,
    val text: String,
    val fields: List<BeaconCustomFieldValue>,
    val attachmentIds: List<String>,
    val activity: List<ApiTimelineEvent>
)
