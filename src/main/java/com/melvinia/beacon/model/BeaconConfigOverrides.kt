package com.melvinia.beacon.model

import com.melvinia.beacon.internal.core.model.BeaconContactForm

/**
 * Local overrides of the Beacon's server config; a null field keeps the server's value.
 */
data class BeaconConfigOverrides(
    val docsEnabled: Boolean? = null,
    val messagingEnabled: Boolean? = null,
    val chatEnabled: Boolean? = null,
    val color: String? = null,
    val contactForm: BeaconContactForm? = null
)

/**
 * All fields are null, so every setting comes from the server config.
 */
fun emptyBeaconConfigOverrides() = BeaconConfigOverrides()
