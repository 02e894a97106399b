/*
 * Holds an article's id, name, url and text, all required strings.
 */
package com.melvinia.beacon.internal.core.model

data class BeaconSuggestionArticle(
    val id: String,
    val name: String,
    val url: String,
    val text: String
)
