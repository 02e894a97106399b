package com.melvinia.beacon.internal.store

/**
 * Actions raised from an article view.
 */
internal sealed class ArticleAction : Action() {

    /**
     * Carries the URL of the link being opened.
     */
    data class OpenArticleLink(val url: String) : ArticleAction()
    object Dismiss : ArticleAction()
}
