/*
 * Transcript author given by a numeric id and a type string.
 */
package com.melvinia.beacon.internal.model

internal data class BeaconTranscriptAuthor(
    val id: Int,
    val type: String
) {
    /**
     * True only when type is exactly "self", since the comparison is case-sensitive.
     */
    val isSelf: Boolean
        get() = "self" == type
}
