/*
 * Carries a customer name plus free-form string attributes keyed by string names.
 */
package com.melvinia.beacon.internal.model

internal data class BeaconCustomerBody(
    val name: String,
    val attributes: Map<String, String>
)
