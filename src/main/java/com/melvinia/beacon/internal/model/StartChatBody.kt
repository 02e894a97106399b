/*
 * Immutable pairing of a subject with a non-null list of timeline events.
 */
package com.melvinia.beacon.internal.model

internal data class StartChatBody(
    val subject: String,
    val timeline: List<ApiTimelineEvent>
)
