/*
 * Turns article actions into screen states published through LiveData. Opening an article fetches
 * it on the IO context, records a viewed event, appends it to a list of open articles and posts
 * the whole list. A tapped link either opens a linked article by id or is posted as an external
 * link. An Empty action drops the newest article, and any other action posts NotInitialized.
 */
package com.melvinia.beacon.internal.domain.article

import android.arch.lifecycle.LiveData
import android.arch.lifecycle.MutableLiveData

import com.melvinia.beacon.internal.data.RemoteDataSource
import com.melvinia.beacon.internal.core.model.BeaconArticle
import com.melvinia.beacon.internal.domain.timeline.TimelineEventBuffer
import com.melvinia.beacon.internal.extensions.is404
import com.melvinia.beacon.internal.model.TimelineEvent
import com.melvinia.beacon.internal.store.ActionChannel
import com.melvinia.beacon.internal.store.Action
import com.melvinia.beacon.internal.store.ArticleAction
import com.melvinia.beacon.internal.store.ArticleResult
import com.melvinia.beacon.internal.store.ScreenAction
import com.melvinia.beacon.internal.store.State
import com.melvinia.beacon.internal.store.Store

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import retrofit2.HttpException

internal class ArticleViewModel(
    private val repository: RemoteDataSource,
    private val tracker: TimelineEventBuffer,
    private val uiContext: CoroutineContext = Dispatchers.Main,
    private val ioContext: CoroutineContext = Dispatchers.IO
) : Store {

    val stateLiveData: MutableLiveData<State> = MutableLiveData()
    override val actions: ActionChannel<ScreenAction> = ActionChannel()

    fun postState(viewState: State) {
        stateLiveData.postValue(viewState)
    }

    /**
     * Acts as a back stack of opened articles; each result state carries this same list, so later
     * changes to it are visible through earlier states.
     */
    private val articles = mutableListOf<BeaconArticle>()

    private fun loadArticle(action: ArticleAction.OpenArticle) {
        GlobalScope.launch(uiContext) {
            try {
                // Posted before the fetch so observers can show a loading state.
                postState(State.Initialized)

                // Only the network call runs on the IO context; the list and the state updates
                // stay on the UI context.
                val article = withContext(ioContext) { repository.getArticle(action.articleId) }
                tracker.add(TimelineEvent.ArticleViewed(title = article.name))

                articles.add(article)
                postState(ArticleResult.Article(articles))
            } catch (t: Throwable) {
                // A 404 becomes NotFound; any other failure, including one thrown by the tracker,
                // becomes Error carrying the throwable.
                if (t is HttpException && t.is404()) {
                    postState(ArticleResult.NotFound)
                } else {
                    postState(ArticleResult.Error(t))
                }
            }
        }
    }

    private fun openArticleLink(action: ArticleAction.OpenArticleLink) {
        val ids = action.linkedArticleIds
        // If the url maps to a null id, the let does nothing and no state is posted at all.
        if (ids != null && ids.containsKey(action.url)) {
            val articleId = ids[action.url]
            articleId?.let { loadArticle(ArticleAction.OpenArticle(it)) }
        } else {
            postState(ArticleResult.ExternalLink(action.url))
        }
    }

    private fun removeLastArticle() {
        // Pops the newest article without posting a state; on an empty list lastIndex is -1 and
        // removeAt throws.
        articles.removeAt(articles.lastIndex)
    }

    /**
     * previousState is not read; the outcome depends on the action type alone.
     */
    override fun dispatch(action: Action, previousState: State) {
        when {
            action is ArticleAction.OpenArticle -> loadArticle(action)
            action is ArticleAction.OpenArticleLink -> openArticleLink(action)
            action is ArticleAction.Empty -> removeLastArticle()
            else -> postState(State.NotInitialized)
        }
    }

    override val state: LiveData<State>
        get() = stateLiveData
}
