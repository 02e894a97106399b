package com.melvinia.beacon.internal.domain.conversation

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.widget.Button
import android.widget.Toast
import com.melvinia.beacon.internal.common.BaseBeaconActivity
import com.melvinia.beacon.internal.common.pagination.EndlessScrollListener
import com.melvinia.beacon.internal.common.widget.BeaconDataView
import com.melvinia.beacon.internal.core.model.BeaconNotification
import com.melvinia.beacon.internal.domain.BeaconViewModelFactory
import com.melvinia.beacon.internal.domain.attachment.AttachmentOpener
import com.melvinia.beacon.internal.domain.conversation.reply.ReplyActivity
import com.melvinia.beacon.internal.store.AttachmentEvent
import com.melvinia.beacon.internal.store.AttachmentsViewState
import com.melvinia.beacon.internal.store.BeaconViewModel
import com.melvinia.beacon.internal.store.ConversationRequest
import com.melvinia.beacon.internal.store.ConversationResult
import com.melvinia.beacon.internal.store.State
import com.melvinia.beacon.ui.R

/**
 * One conversation, opened from the conversation list or from a push notification of a reply:
 * its threads page by page, their attachments (downloaded, then opened through the SDK's
 * FileProvider), and a reply.
 */
internal class BeaconConversationActivity : BaseBeaconActivity() {

    private lateinit var dataView: BeaconDataView
    private lateinit var viewModel: BeaconViewModel
    private lateinit var scrollListener: EndlessScrollListener
    /**
     * A missing extra becomes "" and is still used for every request.
     */
    private val conversationId: String by lazy { intent.getStringExtra(EXTRA_CONVERSATION_ID) ?: "" }
    /**
     * Built at construction, but the lambda reads viewModel only when tapped, after onCreate has
     * set it.
     */
    private val adapter = ThreadsAdapter { attachment ->
        viewModel.dispatch(AttachmentEvent.DownloadThreadAttachment(conversationId, attachment, cacheDir))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.hs_beacon_activity_conversation)
        initFullToolbar()

        viewModel = model(BeaconViewModelFactory.Screen.CONVERSATION) { render(it) }
        load()
    }

    override fun initViews() {
        dataView = findViewById(R.id.beacon_root)
        // Shown until the loaded conversation's subject replaces it.
        intent.getStringExtra(EXTRA_TITLE)?.let { title = it }
        findViewById<Button>(R.id.beacon_reply).apply {
            text = stringResolver.getAddReplyText()
            setOnClickListener {
                startActivityForResult(ReplyActivity.createIntent(this@BeaconConversationActivity, conversationId), REQUEST_REPLY)
            }
        }
        // Throws ClassCastException unless the recycler uses a LinearLayoutManager.
        scrollListener = object : EndlessScrollListener(dataView.recyclerView.layoutManager as LinearLayoutManager) {
            override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView) {
                viewModel.dispatch(ConversationRequest.GetMoreConversatioThreads(conversationId, page))
            }
        }
        dataView.recyclerView.addOnScrollListener(scrollListener)
    }

    private fun load() = viewModel.dispatch(ConversationRequest.GetConversation(conversationId))

    private fun render(state: State) {
        when (state) {
            is State.InitFailure -> dataView.showError(state) { load() }
            // An empty list gets the full loading view, while a list with threads gets a loading
            // row at its end.
            State.Initializing, State.NotInitialized ->
                if (adapter.getItems().isEmpty()) dataView.showLoading() else adapter.showLoadingMore()
            is ConversationResult.Conversation -> {
                title = state.conversation.subject
                adapter.hideLoadingMore()
                // A full result replaces every thread. Resetting the listener starts paging over,
                // and it is disabled when there are no more threads.
                adapter.clearItems()
                adapter.addItems(state.conversation.threads)
                dataView.setAdapter(adapter)
                scrollListener.reset()
                if (!state.conversation.hasMoreThreads) scrollListener.disable()
            }
            is ConversationResult.MoreThreads -> {
                adapter.hideLoadingMore()
                adapter.addItems(state.threads)
                // Lets the listener ask for the next page. Once the last page has arrived, it
                // stops asking.
                scrollListener.finishLoading()
                if (!state.hasMoreThreads) scrollListener.disable()
            }
            is AttachmentsViewState.DownloadingThreadAttachment ->
                toast(stringResolver.getAttachmentDownloadingText(state.attachment.filename))
            is AttachmentsViewState.DownloadedThreadAttachment -> try {
                // With no app able to view the file, a toast replaces the crash.
                startActivity(AttachmentOpener.viewIntent(this, state.downloadedFile))
            } catch (e: ActivityNotFoundException) {
                toast(stringResolver.getOpenActivityNotFoundText())
            }
            is AttachmentsViewState.DownloadingError -> toast(stringResolver.getOpenUnknownErrorText())
            else -> Unit
        }
    }

    /** A sent reply closes its screen with ResultReplyCode: the conversation is loaded again. */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled reply, or any other request, leaves the threads as they are.
        if (requestCode == REQUEST_REPLY && resultCode == ResultReplyCode) load()
    }

    override fun onSupportNavigateUp(): Boolean {
        // Up closes this screen. It does not go back through the activity stack.
        finish()
        return true
    }

    private fun toast(text: String) = Toast.makeText(this, text, Toast.LENGTH_SHORT).show()

    companion object {
        private const val EXTRA_CONVERSATION_ID = "com.melvinia.beacon.CONVERSATION_ID"
        private const val EXTRA_TITLE = "com.melvinia.beacon.CONVERSATION_TITLE"
        private const val REQUEST_REPLY = 1

        // Uses the notification's conversation id and title.
        fun createIntent(context: Context, notification: BeaconNotification): Intent =
            createIntent(context, notification.conversationId, notification.title)

        fun createIntent(context: Context, conversationId: String, title: String): Intent =
            Intent(context, BeaconConversationActivity::class.java)
                .putExtra(EXTRA_CONVERSATION_ID, conversationId)
                .putExtra(EXTRA_TITLE, title)
    }
}
