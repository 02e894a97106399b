package com.melvinia.beacon.internal.core.model

/**
 * A help article as the docs API returns it; text is its HTML body and url its public page.
 */
data class BeaconArticle(
    val id: String,
    val name: String,
    val text: String,
    val url: String,
    val related: List<BeaconRelatedArticle> = emptyList()
)
