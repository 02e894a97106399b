/*
 * Picks a chat State from the remote config and, only when chat is enabled, the agent list;
 * fetchConfig runs first and decides whether getAgents is called.
 */
package com.melvinia.beacon.internal.domain.send

import com.melvinia.beacon.internal.api.BeaconAgentSource
import com.melvinia.beacon.internal.data.RemoteDataSource
import com.melvinia.beacon.internal.store.LoadState
import com.melvinia.beacon.internal.store.State

internal class ChatAvailabilityChecker(
    private val repository: RemoteDataSource,
    private val chatApiClient: BeaconAgentSource
) {

    suspend fun checkAvailability(): State {
        val config = repository.fetchConfig()

        return if (config.messaging.chatEnabled) {
            val agents = chatApiClient.getAgents()

            // Any agents give LoadState.Loading, while an empty list gives Loaded, the same result
            // as disabled chat.
            if (agents.isNotEmpty()) {
                LoadState.Loading
            } else {
                LoadState.Loaded
            }
        } else {
            LoadState.Loaded
        }
    }
}
