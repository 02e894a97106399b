package com.melvinia.beacon.model

/**
 * The logged-in customer as the help API identifies them.
 */
data class BeaconUser(
    val name: String,
    val email: String,
    val signature: String,
    val attributes: Map<String, String>
)
