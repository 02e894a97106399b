/*
 * Describes an author; id and photo may be null, the rest are required.
 */
package com.melvinia.beacon.internal.model

internal data class Author(
    val id: Int?,
    val displayName: String,
    val type: String,
    val photo: String?,
    val title: String,
)
