/*
 * Holds one timeline entry; url and query are optional constructor arguments.
 */
package com.melvinia.beacon.internal.model

internal data class ApiTimelineEvent(
    val type: String,
    val timestamp: String,
    val title: String,
    val url: String = "",
    val query: String = ""
)
