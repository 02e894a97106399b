/*
 * Holds a list of BeaconAgent values under the agents property.
 */
package com.melvinia.beacon.internal.model

internal data class AgentsApi(
    val agents: List<BeaconAgent>
)
