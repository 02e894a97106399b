/*
 * Search outcomes held as state: a first page of articles with the messaging flag, a further page
 * of articles, or an empty result.
 */
package com.melvinia.beacon.internal.store

import com.melvinia.beacon.internal.core.model.BeaconArticleSearch

internal sealed class SearchResult : State() {

    data class Articles(
        val articles: List<BeaconArticleSearch>,
        val hasMorePages: Boolean,
        val messagingEnabled: Boolean
    ) : SearchResult()

    /**
     * Carries no messaging flag, unlike the first-page and empty results.
     */
    data class MoreArticles(
        val articles: List<BeaconArticleSearch>,
        val hasMorePages: Boolean
    ) : SearchResult()

    data class NoArticlesFound(
        val messagingEnabled: Boolean
    ) : SearchResult()

}
