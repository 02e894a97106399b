package com.melvinia.beacon.internal.core.model

/**
 * An article the docs API suggests on the help home.
 */
data class BeaconArticleSuggestion(
    val id: String,
    val name: String,
    val url: String
)

/**
 * The suggestions response.
 */
data class BeaconArticleSuggestionsApi(val items: List<BeaconArticleSuggestion>)
