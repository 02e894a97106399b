/*
 * Same shape as AgentsApi, but the BeaconAgent list sits under items.
 */
package com.melvinia.beacon.internal.model

internal data class BeaconAgentsApi(
    val items: List<BeaconAgent>
)
