/*
 * Pairs one numeric option id with its text label for a custom field.
 */
package com.melvinia.beacon.internal.model

internal data class BeaconCustomFieldOption(val id: Int, val label: String)
