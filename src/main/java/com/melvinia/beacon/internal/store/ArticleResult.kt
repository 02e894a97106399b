package com.melvinia.beacon.internal.store

import com.melvinia.beacon.internal.core.model.BeaconArticle

internal sealed class ArticleResult : State() {
    /**
     * Extends InitFailure rather than ArticleResult, so an error is carried as a failure state.
     */
    class Error(error: Throwable) : InitFailure(error)

    data class ExternalLink(val url: String) : ArticleResult()

    /**
     * The article asked for doesn't exist (the docs API answered 404).
     */
    object NotFound : ArticleResult()

    data class Article(val articles: List<BeaconArticle>) : ArticleResult()
}
