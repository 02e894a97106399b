/*
 * Loads the beacon's available agents from the chat API, sending the beacon and install ids read
 * from the datastore on each call.
 */
package com.melvinia.beacon.internal.api

import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.internal.domain.chat.ChatDatastore
import com.melvinia.beacon.internal.model.BeaconAgent
import ru.gildor.coroutines.retrofit.awaitResult
import ru.gildor.coroutines.retrofit.getOrThrow

internal class BeaconAgentRepository(
  private val datastore: BeaconDatastore,
  private val chatApiService: BeaconChatApiService,
  private val chatDatastore: ChatDatastore
) : BeaconAgentSource {

  override suspend fun getAgents(): List<BeaconAgent> {

    val response =
      chatApiService
        .availableAgents(datastore.beaconId, datastore.installId)
        .awaitResult()

    // getOrThrow throws on an HTTP error or a network failure rather than returning an empty list.
    return response.getOrThrow().agents
  }
}
