/*
 * Describes an agent; only initials is non-nullable, and title defaults to empty.
 */
package com.melvinia.beacon.internal.model

internal data class BeaconAgent(
    val id: Int?,
    val name: String?,
    val initials: String,
    val image: String?,
    val title: String? = ""
)
