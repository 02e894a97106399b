/*
 * Describes who created a previous message by type, name, initials and an optional image.
 */
package com.melvinia.beacon.internal.model

internal data class BeaconPreviousMessageCreatedBy(
    val type: String,
    val name: String,
    val initials: String,
    val image: String?
) {
    /**
     * Case-sensitive match, so any other spelling such as Self gives false.
     */
    val isSelf: Boolean
        get() = "self" == type
}
