/*
 * Loads conversation lists through a ConversationListLoader, running each fetch on an injectable
 * coroutine context that defaults to Dispatchers.IO. loadConversations handles the first page and
 * first checks the datastore's login flag. loadPage wraps later pages as MoreConversations, so
 * callers can tell appended pages from the initial load.
 */
package com.melvinia.beacon.internal.domain.conversations.fetch

import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.internal.store.ConversationListResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.coroutines.CoroutineContext

internal class ConversationsPager(
    private val dataStore: BeaconDatastore,
    private val getConversationsUseCase: ConversationListLoader,
    private val ioContext: CoroutineContext = Dispatchers.IO
) {

    suspend fun loadConversations(): ConversationListResult {
        // Without a login no fetch runs and Loading is returned, so the caller gets no list yet.
        return if (dataStore.isLoggedIn) {
            withContext(ioContext) {
                // The initial load always asks for page 1, and the loader's result is returned
                // unchanged, whatever its kind.
                getConversationsUseCase.fetchConversations(1)
            }
        } else {
            ConversationListResult.Loading
        }
    }

    suspend fun loadPage(page: Int): ConversationListResult {
        // Any result other than Conversations, including errors, becomes an empty
        // MoreConversations with hasMorePages false.
        return when (val result = withContext(ioContext) {
            // The page number is passed through as given, and any check on its range is left to
            // the loader.
            getConversationsUseCase.fetchConversations(page)
        }) {
            is ConversationListResult.Conversations -> ConversationListResult.MoreConversations(
                convos = result.convos,
                hasMorePages = result.hasMorePages
            )
            else -> ConversationListResult.MoreConversations(
                convos = emptyList(),
                hasMorePages = false
            )
        }
    }

    companion object
}
