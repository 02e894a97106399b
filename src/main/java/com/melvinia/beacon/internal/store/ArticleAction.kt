package com.melvinia.beacon.internal.store

/**
 * Actions raised from an article view: opening an article by id, or a link found inside one.
 */
internal sealed class ArticleAction : Action() {

    object Empty : ArticleAction()

    internal data class OpenArticle(val articleId: String) : ArticleAction()

    /**
     * Carries the URL of the link being opened.
     */
    internal data class OpenArticleLink(
        val url: String,
        val linkedArticleIds: Map<String, String>?
    ) : ArticleAction()

    object Dismiss : ArticleAction()
}
