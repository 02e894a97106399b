/*
 * Declares the suspending calls the Beacon internals use to load conversations, articles, agents,
 * custom fields, the unread count and config, each of which may fail with IOException.
 * RemoteDataSourceImpl forwards most calls straight to BeaconRemoteDataSource, but caches config
 * for sixty seconds.
 */
package com.melvinia.beacon.internal.data

import com.melvinia.beacon.internal.core.model.BeaconArticle
import com.melvinia.beacon.internal.core.model.BeaconArticleSearchApi
import com.melvinia.beacon.internal.core.model.BeaconArticleSuggestion
import com.melvinia.beacon.internal.core.model.BeaconConfig
import com.melvinia.beacon.internal.model.BeaconAgent
import com.melvinia.beacon.internal.model.BeaconConversation
import com.melvinia.beacon.internal.model.BeaconConversationThreadsApi
import com.melvinia.beacon.internal.model.BeaconConversationsApi
import com.melvinia.beacon.internal.model.BeaconCustomField
import java.io.IOException

@Suppress("TooManyFunctions")
internal interface RemoteDataSource {
    @Throws(IOException::class)
    suspend fun getConversations(page: Int): BeaconConversationsApi
    @Throws(IOException::class)
    suspend fun searchArticles(search: String, page: Int): BeaconArticleSearchApi
    @Throws(IOException::class)
    suspend fun getArticle(articleId: String): BeaconArticle
    @Throws(IOException::class)
    suspend fun getArticleSuggestions(): List<BeaconArticleSuggestion>
    @Throws(IOException::class)
    suspend fun getConversationThreads(conversationId: String, page: Int): BeaconConversationThreadsApi
    @Throws(IOException::class)
    suspend fun getConversation(conversationId: String): BeaconConversation
    /**
     * The shown implementation may return a cached config without a request, and it also pushes
     * that config's colour and labels into the theme on every call.
     */
    @Throws(IOException::class)
    suspend fun fetchConfig(): BeaconConfig
    @Throws(IOException::class)
    suspend fun getUnreadCount(): Int
    @Throws(IOException::class)
    suspend fun getAgents(): List<BeaconAgent>
    /**
     * The shown implementation returns an empty list without any request when the contact form
     * disables custom fields.
     */
    @Throws(IOException::class)
    suspend fun getCustomFields(): List<BeaconCustomField>
}
