package com.melvinia.beacon.internal.domain.conversation

import android.arch.lifecycle.MutableLiveData
import com.melvinia.beacon.internal.core.data.BeaconDraftsProvider
import com.melvinia.beacon.internal.data.RemoteDataSource
import com.melvinia.beacon.internal.domain.attachment.AttachmentReducer
import com.melvinia.beacon.internal.model.BeaconConversationThread
import com.melvinia.beacon.internal.model.BeaconConversationUI
import com.melvinia.beacon.internal.model.BeaconThreadAuthor
import com.melvinia.beacon.internal.model.BeaconThreadInfo
import com.melvinia.beacon.internal.model.BeaconThreadUI
import com.melvinia.beacon.internal.store.Action
import com.melvinia.beacon.internal.store.ActionChannel
import com.melvinia.beacon.internal.store.AttachmentEvent
import com.melvinia.beacon.internal.store.ConversationRequest
import com.melvinia.beacon.internal.store.ConversationResult
import com.melvinia.beacon.internal.store.ScreenAction
import com.melvinia.beacon.internal.store.State
import com.melvinia.beacon.internal.store.Store
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * One conversation: its subject and first page of threads, further pages on request, and its
 * attachments' downloads.
 */
internal class ConversationScreenStore(
    private val repository: RemoteDataSource,
    private val attachmentReducer: AttachmentReducer,
    private val draftsProvider: BeaconDraftsProvider,
    private val uiContext: CoroutineContext = Dispatchers.Main,
    private val ioContext: CoroutineContext = Dispatchers.IO
) : Store {

    override val state = MutableLiveData<State>()
    override val actions = ActionChannel<ScreenAction>()

    /**
     * Attachment events go to attachmentReducer, and its view state is posted as this store's
     * state. Any action not matched here resets the state to NotInitialized.
     */
    override fun dispatch(action: Action, state: State) {
        when (action) {
            is ConversationRequest.GetConversation -> load { loadConversation(action.conversationId) }
            is ConversationRequest.GetMoreConversatioThreads -> load { loadThreads(action.conversationId, action.page) }
            is AttachmentEvent -> attachmentReducer.dispatch(action) { viewState, _ -> this.state.postValue(viewState) }
            else -> this.state.postValue(State.NotInitialized)
        }
    }

    /**
     * Posts Initializing at once, then runs the block on ioContext. Any Throwable from it,
     * including a failed request, becomes ConversationError and does not escape the coroutine.
     */
    private fun load(block: suspend () -> State) {
        state.postValue(State.Initializing)
        GlobalScope.launch(uiContext) {
            // LiveData.setValue must run on the main thread, so uiContext has to be the main
            // dispatcher wherever a real LiveData is observed.
            state.value = try {
                withContext(ioContext) { block() }
            } catch (e: Throwable) {
                ConversationResult.ConversationError(e)
            }
        }
    }

    /**
     * The conversation and its first page of threads are two requests made one after the other. A
     * failure in either fails the whole load.
     */
    private suspend fun loadConversation(conversationId: String): State {
        val conversation = repository.getConversation(conversationId)
        val threads = repository.getConversationThreads(conversationId, FIRST_PAGE)
        return ConversationResult.Conversation(
            BeaconConversationUI(
                subject = conversation.subject ?: "",
                threadInfo = BeaconThreadInfo(conversation.id, conversation.subject ?: ""),
                threads = threads.items.map { it.toThreadUI() },
                hasDraft = draftsProvider.conversationHasDraft(conversationId),
                hasMoreThreads = threads.paging.hasMore()
            )
        )
    }

    private suspend fun loadThreads(conversationId: String, page: Int): State {
        val threads = repository.getConversationThreads(conversationId, page)
        return ConversationResult.MoreThreads(threads.items.map { it.toThreadUI() }, threads.paging.hasMore())
    }

    /**
     * A thread without createdBy gets Unknown. isSelf takes precedence over any name, initials or
     * image the author carries.
     */
    private fun BeaconConversationThread.toThreadUI(): BeaconThreadUI {
        val author = createdBy?.let {
            if (it.isSelf) BeaconThreadAuthor.Self else BeaconThreadAuthor.Customer(it.initials, it.name, it.image)
        } ?: BeaconThreadAuthor.Unknown
        return BeaconThreadUI(body, author, createdAt, attachments)
    }

    private companion object {
        /**
         * Pages are counted from 1. Later pages come with whatever page number the
         * GetMoreConversatioThreads request carries.
         */
        const val FIRST_PAGE = 1
    }
}
