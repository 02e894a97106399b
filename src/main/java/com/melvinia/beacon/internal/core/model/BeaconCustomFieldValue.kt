/*
 * Pairs a custom field's numeric id with a string value.
 */
package com.melvinia.beacon.internal.core.model

internal data class BeaconCustomFieldValue (
    val id: Int,
    val value: String
)
