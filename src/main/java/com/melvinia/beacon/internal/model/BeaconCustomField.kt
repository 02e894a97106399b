/*
 * Describes one custom field by id, type and name; a field with no choices may have null options.
 */
package com.melvinia.beacon.internal.model

internal data class BeaconCustomField(
    val id: Int,
    val required: Boolean,
    val type: BeaconCustomFieldType,
    val name: String,
    val options: List<BeaconCustomFieldOption>?
)
