/*
 * Turns search actions into states posted to LiveData. dispatch sends a first query to search and
 * a page request to loadPage. Each of these launches a coroutine on uiContext, runs the article
 * request on ioContext, and posts a loading state followed by either a result state or an error
 * state.
 */
package com.melvinia.beacon.internal.domain.search

import android.arch.lifecycle.MutableLiveData
import com.melvinia.beacon.internal.data.RemoteDataSource
import com.melvinia.beacon.internal.domain.timeline.TimelineEventBuffer
import com.melvinia.beacon.internal.model.TimelineEvent
import com.melvinia.beacon.internal.store.ActionChannel
import com.melvinia.beacon.internal.store.Action
import com.melvinia.beacon.internal.store.ScreenAction
import com.melvinia.beacon.internal.store.SearchAction
import com.melvinia.beacon.internal.store.SearchResult
import com.melvinia.beacon.internal.store.State
import com.melvinia.beacon.internal.store.Store
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.coroutines.CoroutineContext

/**
 * The two coroutine contexts default to Main and IO, and other contexts can be passed in to run
 * both parts elsewhere.
 */
internal class SearchViewModel(
    private val repository: RemoteDataSource,
    private val tracker: TimelineEventBuffer,
    private val uiContext: CoroutineContext = Dispatchers.Main,
    private val ioContext: CoroutineContext = Dispatchers.IO
) : Store {

  private val viewState = MutableLiveData<State>()
  private val effects = ActionChannel<ScreenAction>()

  override val state get() = viewState
  override val actions get() = effects

  /**
   * Any action other than the two search actions matches no branch and is ignored.
   */
  override fun dispatch(action: Action, previousState: State) {
    when (action) {
      is SearchAction.InitialSearch -> search(action.query)
      is SearchAction.Search -> loadPage(action.query, action.page)
    }
  }

  /**
   * postValue hands the value over to the main thread, so this can be called from any thread. If
   * two values are posted before the main thread runs, observers see only the later one; for
   * example, Initialized can be skipped.
   */
  fun postState(viewState: State) {
    this.viewState.postValue(viewState)
  }

  private fun search(query: String) {
    GlobalScope.launch(uiContext) {
      try {
        postState(State.Initialized)
        // Always asks for page 1. The Search event is recorded only after this request succeeds,
        // and fetchConfig runs in the launching context rather than ioContext. Any exception in
        // these steps posts InitFailure.
        val response = withContext(ioContext) { repository.searchArticles(query, 1) }
        tracker.add(TimelineEvent.Search(query = query))
        val config = repository.fetchConfig()
        val messagingEnabled = config.messagingEnabled
        // An empty first page gives NoArticlesFound. Both outcomes carry the messagingEnabled flag
        // read from config.
        if (response.items.isEmpty()) {
          postState(SearchResult.NoArticlesFound(messagingEnabled))
        } else {
          postState(
              SearchResult.Articles(response.items, response.paging.hasMore(), messagingEnabled)
          )
        }
      } catch (e: Exception) {
        postState(State.InitFailure(e))
      }
    }
  }

  private fun loadPage(query: String, page: Int) {
    GlobalScope.launch(uiContext) {
      try {
        postState(State.Ready)
        // The page number comes from the action, e.g. 2 after the first page reported hasMore. A
        // failure here posts InitError rather than InitFailure, and no timeline event is recorded.
        val response = withContext(ioContext) { repository.searchArticles(query, page) }
        postState(SearchResult.MoreArticles(response.items, response.paging.hasMore()))
      } catch (e: Exception) {
        postState(State.InitError(e))
      }
    }
  }
}
