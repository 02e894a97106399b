/*
 * Moshi adapter that maps the SuggestedArticle variants to and from the flat SuggestedArticleJson
 * shape; BeaconPreferences registers it on its Moshi instance.
 */
package com.melvinia.beacon.internal.core.data

import com.melvinia.beacon.model.SuggestedArticle

class SuggestedArticleAdapter {
    @com.squareup.moshi.FromJson
    fun fromJson(jsonPojo: SuggestedArticle.SuggestedArticleJson): SuggestedArticle {
        // A null or empty id selects the URL variant, and a missing title or url becomes an empty
        // string. For example, {"id":"","title":"Setup"} gives SuggestedArticleWithUrl("Setup",
        // "").
        return if (jsonPojo.id.isNullOrEmpty()) {
            SuggestedArticle.SuggestedArticleWithUrl(jsonPojo.title.orEmpty(), jsonPojo.url.orEmpty())
        } else {
            SuggestedArticle.SuggestedArticleWithId(jsonPojo.id)
        }
    }

    @com.squareup.moshi.ToJson
    fun toJson(suggestedArticle: SuggestedArticle): SuggestedArticle.SuggestedArticleJson {
        // Each variant fills only its own fields and nulls the rest, which lets fromJson choose
        // the same variant again. Any other subtype throws.
        return when (suggestedArticle) {
            is SuggestedArticle.SuggestedArticleWithUrl -> SuggestedArticle.SuggestedArticleJson(
                id = null, title = suggestedArticle.title, url = suggestedArticle.url
            )
            is SuggestedArticle.SuggestedArticleWithId -> SuggestedArticle.SuggestedArticleJson(
                id = suggestedArticle.id, title = null, url = null
            )
            else -> {
                throw RuntimeException("Not support data type")
            }
        }

    }
}
