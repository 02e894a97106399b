package com.melvinia.beacon.internal.store

/**
 * Actions for opening a help article, either by id or through a link found inside an article.
 */
internal sealed class ArticleAction2 : Action() {

    object Empty : ArticleAction2()

    internal data class OpenArticle(val articleId: String) : ArticleAction2()

    internal data class OpenArticleLink(
        val url: String,
        val linkedArticleIds: Map<String, String>?
    ) : ArticleAction2()
}
