/*
 * Holds an article's id, name and url, with an optional preview that defaults to empty.
 */
package com.melvinia.beacon.internal.core.model

data class BeaconRelatedArticle(
    val id: String,
    val name: String,
    val url: String,
    val preview: String = ""
)
