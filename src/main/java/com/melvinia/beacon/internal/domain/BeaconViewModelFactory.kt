/*
 * Builds the view model for one Beacon screen. The factory is constructed with a Screen and a set
 * of dependencies, and each call to create picks the matching store, wraps it in a BeaconViewModel
 * and returns it. The private helpers assemble each store's use cases on demand, so nothing beyond
 * the constructor arguments is kept between calls. Constructor dependencies such as datastore,
 * repository and draftsProvider are the same instances in every store this factory builds, while
 * objects built by the helpers are new on each call.
 */
package com.melvinia.beacon.internal.domain

import android.arch.lifecycle.ViewModel
import android.arch.lifecycle.ViewModelProvider
import android.content.Context
import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.internal.data.RemoteDataSource
import com.melvinia.beacon.internal.api.BeaconAgentSource
import com.melvinia.beacon.internal.api.BeaconRemoteDataSource
import com.melvinia.beacon.internal.core.data.BeaconDraftsProvider
import com.melvinia.beacon.internal.domain.timeline.TimelineEventBuffer
import com.melvinia.beacon.internal.domain.attachment.AttachmentDownloader
import com.melvinia.beacon.internal.domain.attachment.AttachmentReducer
import com.melvinia.beacon.internal.domain.attachment.AttachmentUploader
import com.melvinia.beacon.internal.domain.attachment.AttachmentUriResolver
import com.melvinia.beacon.internal.domain.chat.ChatDatastore
import com.melvinia.beacon.internal.domain.config.ConfigScreenStore
import com.melvinia.beacon.internal.domain.config.LaunchStateUseCase
import com.melvinia.beacon.internal.domain.conversation.ConversationScreenStore
import com.melvinia.beacon.internal.domain.conversation.reply.ConversationReplySender
import com.melvinia.beacon.internal.domain.conversation.reply.ReplyViewModel
import com.melvinia.beacon.internal.domain.conversations.ConversationsViewModel
import com.melvinia.beacon.internal.domain.conversations.fetch.ConversationListLoader
import com.melvinia.beacon.internal.domain.conversations.fetch.ConversationsPager
import com.melvinia.beacon.internal.domain.conversations.fetch.EmailSubmitter
import com.melvinia.beacon.internal.domain.message.ContactFormStore
import com.melvinia.beacon.internal.domain.message.MessageSender
import com.melvinia.beacon.internal.domain.article.ArticleViewModel
import com.melvinia.beacon.internal.domain.search.SearchViewModel
import com.melvinia.beacon.internal.domain.send.ChatAvailabilityChecker
import com.melvinia.beacon.internal.domain.send.ChooserScreenStore
import com.melvinia.beacon.internal.domain.suggestions.SuggestionsUseCase
import com.melvinia.beacon.internal.domain.suggestions.SuggestionsViewModel
import com.melvinia.beacon.internal.push.PushSubscriber
import com.melvinia.beacon.internal.store.BeaconViewModel

/**
 * The screen is fixed at construction, so one factory instance only produces view models for that
 * screen, and a different screen needs a new factory. The type of tracker is the
 * TimelineEventBuffer object, so every factory holds the same single buffer.
 */
internal class BeaconViewModelFactory(
    private val screen: Screen,
    private val datastore: BeaconDatastore,
    private val apiClient: BeaconRemoteDataSource,
    private val repository: RemoteDataSource,
    private val tracker: TimelineEventBuffer,
    private val attachmentsService: AttachmentDownloader,
    private val draftsProvider: BeaconDraftsProvider,
    private val pushSubscriptionDelegate: PushSubscriber,
    private val chatApiClient: BeaconAgentSource,
    private val chatDatastore: ChatDatastore,
    private val appContext: Context
) : ViewModelProvider.Factory {

    /**
     * create switches on this enum in a when expression with no else branch, so a new value will
     * not compile until create gets a matching branch.
     */
    enum class Screen {
        CONFIG,
        SUGGESTIONS,
        SEARCH,
        SEND_MESSAGE,
        ARTICLE,
        CONVERSATIONS,
        CONVERSATION,
        COMPOSE_REPLY,
        CHOOSER
    }

    /**
     * attachmentUploader() constructs a new AttachmentUploader on each call, so the reply sender
     * never shares its uploader with another store.
     */
    private fun replyUseCase() =
        ConversationReplySender(
            apiClient,
            attachmentUploader(),
            datastore,
            draftsProvider
        )

    private fun messageUseCase() =
        MessageSender(
            apiClient,
            pushSubscriptionDelegate,
            datastore,
            tracker
        )

    private fun attachmentUploader() =
        AttachmentUploader(apiClient)

    private fun attachmentUriResolver() =
        AttachmentUriResolver(appContext)

    private fun configUseCase() =
        LaunchStateUseCase(datastore, repository, apiClient)

    private fun suggestionsUseCase() =
        SuggestionsUseCase(datastore, repository)

    private fun chatAvailabilityUseCase() =
        ChatAvailabilityChecker(repository, chatApiClient)

    private fun conversationListUseCase() =
        ConversationListLoader(datastore, repository)

    /**
     * Each call also creates a new ConversationListLoader through conversationListUseCase, so two
     * pagers built here never share a loader.
     */
    private fun conversationsPagingUseCase() =
        ConversationsPager(datastore, conversationListUseCase())

    /**
     * Builds its own ConversationsPager, so the conversations screen holds two separate
     * paging instances, one direct and one inside EmailSubmitter.
     */
    private fun emailSubmitUseCase() =
        EmailSubmitter(datastore, conversationsPagingUseCase())

    /**
     * The suppression covers the cast of the built view model to the requested type T on return.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel?> create(modelClass: Class<T>): T {
        // Only screen chooses the branch and modelClass is never read, so a factory built with
        // Screen.SEARCH returns a BeaconViewModel around a SearchViewModel whatever class is
        // requested.
        val store = when (screen) {
            Screen.CONFIG -> BeaconViewModel(
                createConfigStore()
            )
            Screen.SUGGESTIONS -> BeaconViewModel(
                createSuggestionsStore()
            )
            Screen.SEARCH -> BeaconViewModel(createSearchStore())
            Screen.SEND_MESSAGE -> BeaconViewModel(
                createMessageStore()
            )
            Screen.ARTICLE -> BeaconViewModel(createArticleStore())
            Screen.CONVERSATIONS -> BeaconViewModel(
                createConversationsStore()
            )
            Screen.CONVERSATION -> BeaconViewModel(
                createConversationStore()
            )
            Screen.COMPOSE_REPLY -> BeaconViewModel(
                createReplyStore()
            )
            Screen.CHOOSER -> BeaconViewModel(createChooserStore())
        }
        return store as T
    }

    private fun createConfigStore() =
        ConfigScreenStore(configUseCase(), datastore)

    private fun createSuggestionsStore() =
        SuggestionsViewModel(suggestionsUseCase())

    /**
     * Two separate objects built on apiClient reach this store: the MessageSender from
     * messageUseCase() and a new AttachmentUploader. The resolver is built on the Context passed
     * to the factory.
     */
    private fun createMessageStore() =
        ContactFormStore(
            datastore,
            repository,
            messageUseCase(),
            attachmentUploader(),
            attachmentUriResolver()
        )

    private fun createSearchStore() =
        SearchViewModel(repository, tracker)

    private fun createArticleStore() =
        ArticleViewModel(repository, tracker)

    private fun createConversationsStore() =
        ConversationsViewModel(
            conversationsPagingUseCase(),
            emailSubmitUseCase()
        )

    /**
     * The attachments use case wraps the attachmentsService downloader given at construction, so
     * every conversation store from this factory downloads through that one instance.
     */
    private fun createConversationStore() =
        ConversationScreenStore(
            repository,
            attachmentsUseCase(),
            draftsProvider
        )

    private fun createReplyStore() =
        ReplyViewModel(replyUseCase(), datastore, draftsProvider)

    private fun attachmentsUseCase(): AttachmentReducer =
        AttachmentReducer(attachmentsService)

    /**
     * This is the only store that uses chatApiClient, which reaches it through the availability
     * checker together with repository.
     */
    private fun createChooserStore() = ChooserScreenStore(chatAvailabilityUseCase())

}
