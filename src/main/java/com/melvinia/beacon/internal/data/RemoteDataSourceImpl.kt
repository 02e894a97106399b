/*
 * Serves remote data by forwarding each request to BeaconRemoteDataSource, with two exceptions.
 * Config is cached in the datastore: fetchConfig refetches only when the cache is stale and stores
 * only valid configs. On every call it also reapplies the merged config's colour and labels to the
 * shared theme colours and string resolver. Custom fields are requested only when the contact form
 * options enable them.
 */
package com.melvinia.beacon.internal.data

import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.internal.api.BeaconRemoteDataSource
import com.melvinia.beacon.internal.common.BeaconStringResolver
import com.melvinia.beacon.internal.common.ThemeColors
import com.melvinia.beacon.internal.core.model.BeaconArticle
import com.melvinia.beacon.internal.core.model.BeaconArticleSearchApi
import com.melvinia.beacon.internal.core.model.BeaconArticleSuggestion
import com.melvinia.beacon.internal.core.model.BeaconConfig
import com.melvinia.beacon.internal.core.model.Labels
import com.melvinia.beacon.internal.extensions.parseColor
import com.melvinia.beacon.internal.model.BeaconAgent
import com.melvinia.beacon.internal.model.BeaconConversation
import com.melvinia.beacon.internal.model.BeaconConversationThreadsApi
import com.melvinia.beacon.internal.model.BeaconConversationsApi
import com.melvinia.beacon.internal.model.BeaconCustomField
import org.threeten.bp.LocalDateTime

@Suppress("TooManyFunctions")
internal class RemoteDataSourceImpl(
    private val apiClient: BeaconRemoteDataSource,
    private val datastore: BeaconDatastore,
    private val beaconColours: ThemeColors,
    private val stringResolver: BeaconStringResolver
) : RemoteDataSource {

    /**
     * Held only in memory, so a new instance treats config as stale on its first fetchConfig call.
     * It is set only when a valid config is stored.
     */
    private var lastFetchTime: LocalDateTime? = null
    /**
     * Example: with a config stored at 12:00:00, calls up to and including 12:01:00 reuse it, and
     * any later call refetches.
     */
    private val cacheTtlSeconds = 60L

    override suspend fun getConversations(page: Int): BeaconConversationsApi {
        return apiClient.fetchConversations(page)
    }

    override suspend fun searchArticles(search: String, page: Int): BeaconArticleSearchApi {
        return apiClient.searchArticles(search, page)
    }

    override suspend fun getArticle(articleId: String): BeaconArticle {
        return apiClient.fetchArticle(articleId)
    }

    override suspend fun getArticleSuggestions(): List<BeaconArticleSuggestion> {
        return apiClient.fetchArticleSuggestions()
    }

    override suspend fun getConversationThreads(conversationId: String, page: Int): BeaconConversationThreadsApi {
        return apiClient.fetchConversationThreads(conversationId, page)
    }

    override suspend fun getConversation(conversationId: String): BeaconConversation {
        return apiClient.fetchConversation(conversationId)
    }

    override suspend fun fetchConfig(): BeaconConfig {
        if (configIsStale()) {
            // An invalid response is dropped and lastFetchTime is left as it was. The next call
            // then tries again, and this call returns the datastore's earlier config.
            storeConfig(apiClient.fetchConfig())
        }

        // Returns the datastore's view with overrides rather than the raw response. The theme is
        // applied even when the cached copy is used.
        return datastore.configWithOverrides.also {
            applyTheme(it.display.color, it.labels)
        }
    }

    override suspend fun getUnreadCount(): Int {
        return apiClient.fetchUnreadCount()
    }

    override suspend fun getAgents(): List<BeaconAgent> {
        return apiClient.fetchAgents()
    }

    override suspend fun getCustomFields(): List<BeaconCustomField> {
        // When customFieldsEnabled is false, no request is made and an empty list is returned.
        return datastore.contactFormOptions
            .takeIf { it.customFieldsEnabled }
            ?.let { apiClient.fetchCustomFields() }
            ?: emptyList()
    }

    private fun storeConfig(config: BeaconConfig) {
        if (config.isValid) {
            datastore.config = config
            lastFetchTime = LocalDateTime.now()
        }
    }

    private fun applyTheme(color: String, labels: Labels) {
        beaconColours.setPrimaryTextColor(color.parseColor())
        stringResolver.setLabels(labels)
    }

    // Stale when never fetched, when the beacon id changed, or when older than the TTL
    private fun configIsStale(): Boolean {
        return lastFetchTime?.let {
            // The id check makes a config cached for one beaconId count as stale once beaconId is
            // set to another value.
            datastore.beaconId != datastore.configWithOverrides.id ||
                LocalDateTime.now().minusSeconds(cacheTtlSeconds).isAfter(it)
        } ?: true
    }
}
