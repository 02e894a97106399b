package com.melvinia.beacon.internal.domain.suggestions

import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.internal.core.model.BeaconArticleSuggestion
import com.melvinia.beacon.internal.data.RemoteDataSource
import com.melvinia.beacon.internal.store.State
import com.melvinia.beacon.internal.store.SuggestionState
import com.melvinia.beacon.model.SuggestedArticle

/**
 * The help home: the articles set through Beacon's overrides, or else the server's suggestions,
 * with "get in touch" and previous messages as the config allows.
 */
internal class SuggestionsUseCase(
    private val datastore: BeaconDatastore,
    private val repository: RemoteDataSource
) {

    /**
     * Config is fetched first, so a failed fetch fails the load even with overrides; valid
     * overrides win even when docs are off.
     */
    suspend fun loadSuggestions(): State {
        val config = repository.fetchConfig()
        val overrides = datastore.suggestionArticles.filter { it.isValid }
        val suggestions = if (overrides.isNotEmpty()) {
            // One getArticle call per override with an id, in order; any failure fails the whole
            // load.
            overrides.map { toSuggestion(it) }
        } else if (config.docsEnabled) {
            repository.getArticleSuggestions()
        } else {
            emptyList()
        }
        val showGetInTouch = config.messagingEnabled && config.messaging.contactForm.showGetInTouch
        // A visitor is asked for an e-mail when opening them.
        val previousMessages = config.messagingEnabled

        // Empty only with no articles and neither button.
        return if (suggestions.isEmpty() && !showGetInTouch && !previousMessages) {
            SuggestionState.Empty
        } else {
            SuggestionState.Suggestions(suggestions, showGetInTouch, previousMessages)
        }
    }

    /**
     * Link overrides get an empty id, which the home screen opens as an external link.
     */
    private suspend fun toSuggestion(article: SuggestedArticle): BeaconArticleSuggestion =
        when (article) {
            is SuggestedArticle.SuggestedArticleWithId ->
                repository.getArticle(article.id).let { BeaconArticleSuggestion(it.id, it.name, it.url) }
            is SuggestedArticle.SuggestedArticleWithUrl ->
                BeaconArticleSuggestion("", article.title, article.url)
            is SuggestedArticle.SuggestedArticleJson ->
                BeaconArticleSuggestion(article.id ?: "", article.title ?: "", article.url ?: "")
        }
}
