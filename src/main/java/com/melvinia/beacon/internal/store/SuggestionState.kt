/*
 * Models the article suggestion screen: nothing to show, a list of suggestions with flags for the
 * contact option and earlier messages, or a link to open.
 */
package com.melvinia.beacon.internal.store

import com.melvinia.beacon.internal.core.model.BeaconArticleSuggestion

internal sealed class SuggestionState : State() {

    object Empty : SuggestionState()

    data class Suggestions(
        val suggestions: List<BeaconArticleSuggestion>,
        val showGetInTouch: Boolean,
        val previousMessages: Boolean
    ) : SuggestionState()

    data class ExternalLink(val url: String) : SuggestionState()
}
