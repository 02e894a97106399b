package com.melvinia.beacon.internal.core.model

/**
 * One search hit: the article's id (to open it), its name and a plain-text preview.
 */
data class BeaconArticleSearch(
    val id: String,
    val name: String,
    val preview: String,
    val url: String
)
