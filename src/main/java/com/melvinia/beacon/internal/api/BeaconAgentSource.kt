/*
 * Supplies the agent list through a suspending call that callers await.
 */
package com.melvinia.beacon.internal.api

import com.melvinia.beacon.internal.model.BeaconAgent

internal interface BeaconAgentSource {

  suspend fun getAgents(): List<BeaconAgent>
}
