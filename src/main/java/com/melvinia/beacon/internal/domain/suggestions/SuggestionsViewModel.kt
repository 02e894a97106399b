package com.melvinia.beacon.internal.domain.suggestions

import android.arch.lifecycle.MutableLiveData
import com.melvinia.beacon.internal.store.Action
import com.melvinia.beacon.internal.store.ActionChannel
import com.melvinia.beacon.internal.store.ArticleAction
import com.melvinia.beacon.internal.store.ScreenAction
import com.melvinia.beacon.internal.store.State
import com.melvinia.beacon.internal.store.Store
import com.melvinia.beacon.internal.store.SuggestionState
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Loads the help home's suggestions; a suggestion that is a plain link is posted as an external
 * link to open.
 */
internal class SuggestionsViewModel(
    private val suggestionsUseCase: SuggestionsUseCase,
    private val uiContext: CoroutineContext = Dispatchers.Main,
    private val ioContext: CoroutineContext = Dispatchers.IO
) : Store {

    override val state = MutableLiveData<State>()
    override val actions = ActionChannel<ScreenAction>()

    /**
     * A link only posts ExternalLink for the screen to open; every other action reloads the
     * suggestions.
     */
    override fun dispatch(action: Action, state: State) {
        when (action) {
            is ArticleAction.OpenArticleLink -> this.state.postValue(SuggestionState.ExternalLink(action.url))
            else -> load()
        }
    }

    private fun load() {
        // postValue works from any thread; the result is then set on uiContext.
        state.postValue(State.Initializing)
        GlobalScope.launch(uiContext) {
            // Loading runs on ioContext; any throwable becomes InitFailure, which the screen shows
            // with a retry.
            state.value = try {
                withContext(ioContext) { suggestionsUseCase.loadSuggestions() }
            } catch (e: Throwable) {
                State.InitFailure(e)
            }
        }
    }
}
