/*
 * Suggested articles given by title and URL or by id; isValid checks that the required fields are
 * filled.
 */
package com.melvinia.beacon.model

sealed class SuggestedArticle {
    abstract val isValid: Boolean

    data class SuggestedArticleJson(
        val id: String? = null,
        val url: String? = null,
        val title: String? = null
    ) : SuggestedArticle() {
        /**
         * Always false, whatever fields it holds.
         */
        override val isValid: Boolean
            get() = false
    }

    data class SuggestedArticleWithUrl(
        val title: String,
        val url: String
    ) : SuggestedArticle() {
        /**
         * Both fields need non-whitespace text, so a title of only spaces fails.
         */
        override val isValid: Boolean
            get() = title.isNotBlank() &&
                url.isNotBlank()
    }

    data class SuggestedArticleWithId(
        val id: String
    ) : SuggestedArticle() {
        override val isValid: Boolean
            get() = id.isNotBlank()
    }
}
