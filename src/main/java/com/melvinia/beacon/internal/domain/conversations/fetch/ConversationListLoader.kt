/*
 * Loads one page of conversation previews from the remote source and turns it into a list result
 * carrying the datastore's docsEnabled flag, with hasMore taken from the response paging.
 */
package com.melvinia.beacon.internal.domain.conversations.fetch

import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.internal.data.RemoteDataSource
import com.melvinia.beacon.internal.model.BeaconConversationPreview
import com.melvinia.beacon.internal.store.ConversationListResult

internal class ConversationListLoader(
    private val datastore: BeaconDatastore,
    private val repository: RemoteDataSource
) {

    suspend fun fetchConversations(page: Int): ConversationListResult {
        val response = repository.getConversations(page)

        val conversations = response.items

        // Emptiness is checked before filtering, so a page whose previews all have zero threads
        // yields Conversations with an empty list rather than Empty.
        return if (conversations.isEmpty()) {
            ConversationListResult.Empty(datastore.docsEnabled)
        } else {
            ConversationListResult.Conversations(
                conversations.filterThreaded(),
                datastore.docsEnabled,
                response.paging.hasMore()
            )
        }
    }

    private fun List<BeaconConversationPreview>.filterThreaded(): List<BeaconConversationPreview> {
        return filter { it.threadCount > 0 }
    }
}
