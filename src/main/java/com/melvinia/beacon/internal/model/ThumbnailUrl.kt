/*
 * Three non-null strings, small, med and large, held as one immutable record compared by value.
 */
package com.melvinia.beacon.internal.model

internal data class ThumbnailUrl(
    val small: String,
    val med: String,
    val large: String
)
