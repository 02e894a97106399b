/*
 * Turns paging and login actions into coroutine calls on two use cases and publishes the resulting
 * State through a LiveData. dispatch routes each of three action types to a method that posts an
 * interim state, awaits the use case and posts its returned State. Each call runs through
 * launchCatching, which posts an error state if the use case throws an Exception.
 */
package com.melvinia.beacon.internal.domain.conversations

import android.arch.lifecycle.MutableLiveData
import com.melvinia.beacon.internal.domain.conversations.fetch.ConversationsPager
import com.melvinia.beacon.internal.domain.conversations.fetch.EmailSubmitter
import com.melvinia.beacon.internal.store.Action
import com.melvinia.beacon.internal.store.ActionChannel
import com.melvinia.beacon.internal.store.AuthAction
import com.melvinia.beacon.internal.store.PageRequest
import com.melvinia.beacon.internal.store.ScreenAction
import com.melvinia.beacon.internal.store.State
import com.melvinia.beacon.internal.store.Store
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

internal class ConversationsViewModel(
    private val showPreviousMessagesUseCase: ConversationsPager,
    private val setEmailForConversationsUseCase: EmailSubmitter,
    private val uiContext: CoroutineContext = Dispatchers.Main
) : Store {

    override val state = MutableLiveData<State>()

    override val actions = ActionChannel<ScreenAction>()

    override fun dispatch(action: Action, previousState: State) {
        // Actions other than these three match no branch and are ignored.
        when (action) {
            is PageRequest.Reset -> loadConversations()
            is PageRequest.LoadPage -> loadPage(action.page)
            is AuthAction.Login -> setEmail(action.email)
        }
    }

    fun setViewState(viewState: State) {
        // postValue can be called from any thread, but values posted before the main thread
        // handles them may coalesce, so observers may see only the latest.
        state.postValue(viewState)
    }

    private fun loadPage(page: Int) =
        launchCatching(
            {
                // Page loads post Ready first and report failures as InitError, while the other
                // two paths use Initialized and InitFailure.
                setViewState(State.Ready)
                val result = showPreviousMessagesUseCase.loadPage(page)
                setViewState(result)
            },
            { setViewState(State.InitError(it)) }
        )

    private fun setEmail(email: String) = launchCatching(
        {
            setViewState(State.Initialized)
            val result = setEmailForConversationsUseCase.submitEmail(email)
            setViewState(result)
        }, { setViewState(State.InitFailure(it)) }
    )

    // Runs the block on the UI context and hands any exception to onError.
    private fun launchCatching(block: suspend () -> Unit, onError: (Exception) -> Unit) {
        GlobalScope.launch(uiContext) {
            try {
                block()
            } catch (e: Exception) {
                // Only Exception subclasses reach onError; other Throwables propagate out of the
                // coroutine.
                onError(e)
            }
        }
    }

    private fun loadConversations() = launchCatching({
        setViewState(State.Initialized)
        // Reset reloads through loadConversations instead of requesting a numbered page.
        val result = showPreviousMessagesUseCase.loadConversations()
        setViewState(result)
    }, { setViewState(State.InitFailure(it)) })
}
