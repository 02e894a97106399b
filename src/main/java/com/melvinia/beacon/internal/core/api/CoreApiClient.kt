/*
 * Fetches article suggestions, search results and single articles for the datastore's beacon id
 * through the Retrofit service. Each call runs synchronously on the calling thread and throws
 * HttpException for a non-success response.
 */
package com.melvinia.beacon.internal.core.api

import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.internal.core.model.BeaconArticle
import com.melvinia.beacon.internal.core.model.BeaconArticleSearch
import com.melvinia.beacon.internal.core.model.BeaconArticleSuggestion
import retrofit2.HttpException

internal class CoreApiClient(
    val datastore: BeaconDatastore,
    private val coreApiService: BeaconApiService
) {

    private val SUGGESTIONS_URL = "https://cdn.example/v1/%s/docs/suggestions"

    fun getSuggestions(): List<BeaconArticleSuggestion> {
        val url = datastore.beaconId.let { beaconId ->
            String.format(SUGGESTIONS_URL, beaconId)
        }

        val response = coreApiService
            .suggestions(url)
            .execute()

        // A success response with no body yields an empty list rather than null.
        if (!response.isSuccessful)
            throw HttpException(response)
        else
            return response.body()?.items ?: emptyList<BeaconArticleSuggestion>()
    }

    fun searchArticles(query: String): List<BeaconArticleSearch>? {
        val beaconId = datastore.beaconId
        val response = coreApiService
            .search(beaconId, query, FIRST_PAGE)
            .execute()

        if (!response.isSuccessful)
            throw HttpException(response)
        else
            return response.body()?.items ?: emptyList<BeaconArticleSearch>()
    }

    fun getArticleById(articleId: String): BeaconArticle? {
        val beaconId = datastore.beaconId
        val response = coreApiService
            .article(beaconId, articleId)
            .execute()

        // Unlike the list calls, a success response with no body returns null here.
        return if (!response.isSuccessful)
            throw HttpException(response)
        else
            response.body()
    }

    companion object {
        const val FIRST_PAGE = 1
    }
}
