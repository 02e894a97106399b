package com.melvinia.beacon.internal.domain.conversations

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.widget.Toast
import com.melvinia.beacon.internal.common.BaseBeaconActivity
import com.melvinia.beacon.internal.common.pagination.EndlessScrollListener
import com.melvinia.beacon.internal.common.widget.BeaconDataView
import com.melvinia.beacon.internal.common.widget.BeaconEmailPromptView
import com.melvinia.beacon.internal.domain.BeaconViewModelFactory
import com.melvinia.beacon.internal.domain.conversation.BeaconConversationActivity
import com.melvinia.beacon.internal.extensions.hide
import com.melvinia.beacon.internal.extensions.show
import com.melvinia.beacon.internal.store.BeaconViewModel
import com.melvinia.beacon.internal.store.ConversationListResult
import com.melvinia.beacon.internal.store.PageRequest
import com.melvinia.beacon.internal.store.State
import com.melvinia.beacon.ui.R

/**
 * The previous messages, page by page as the list scrolls. A visitor without an e-mail is asked
 * for one first.
 */
internal class ConversationsActivity : BaseBeaconActivity() {

    private lateinit var dataView: BeaconDataView
    private lateinit var emailPrompt: BeaconEmailPromptView
    private lateinit var viewModel: BeaconViewModel
    private lateinit var scrollListener: EndlessScrollListener
    /**
     * A click opens that conversation. A null subject is passed on as "".
     */
    private val adapter = ConversationsAdapter {
        startActivity(BeaconConversationActivity.createIntent(this, it.id, it.subject ?: ""))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.hs_beacon_activity_conversations)
        initFullToolbar()

        viewModel = model(BeaconViewModelFactory.Screen.CONVERSATIONS) { render(it) }
        emailPrompt.setListener { viewModel.dispatch(it) }
        viewModel.dispatch(PageRequest.Reset)
    }

    override fun initViews() {
        dataView = findViewById(R.id.beacon_root)
        emailPrompt = findViewById(R.id.beacon_email_prompt)
        title = stringResolver.getPreviousMessagesText()
        // The recycler must use a LinearLayoutManager, or this cast throws.
        scrollListener = object : EndlessScrollListener(dataView.recyclerView.layoutManager as LinearLayoutManager) {
            override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView) {
                // Page numbers come from EndlessScrollListener and are passed on unchanged.
                viewModel.dispatch(PageRequest.LoadPage(page))
            }
        }
        dataView.recyclerView.addOnScrollListener(scrollListener)
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    private fun render(state: State) {
        when (state) {
            is State.InitError -> {
                adapter.hideLoadingMore()
                scrollListener.finishLoading()
                Toast.makeText(this, stringResolver.getLoadingMoreErrorText(), Toast.LENGTH_SHORT).show()
            }
            is State.InitFailure -> dataView.showError(state) { viewModel.dispatch(PageRequest.Reset) }
            State.Initializing, State.Initialized -> dataView.showLoading()
            // Ready shows the loading-more footer.
            State.Ready -> adapter.showLoadingMore()
            // Without an e-mail nothing is loaded: the visitor is asked for one.
            ConversationListResult.Loading -> {
                dataView.hide()
                emailPrompt.show()
            }
            // Refreshing marks the entered e-mail as wrong, and Idle marks its format as wrong.
            ConversationListResult.Refreshing -> emailPrompt.showEmailError()
            ConversationListResult.Idle -> emailPrompt.showEmailFormatError()
            is ConversationListResult.Empty -> {
                emailPrompt.hide()
                dataView.show()
                dataView.showMessage(stringResolver.getPreviousMessagesText(), "")
            }
            is ConversationListResult.Conversations -> {
                emailPrompt.hide()
                // A first page replaces the list. The listener is reset so paging starts over, and
                // it is disabled when there is nothing more to load.
                adapter.clearItems()
                adapter.addItems(state.convos)
                dataView.setAdapter(adapter)
                scrollListener.reset()
                if (!state.hasMorePages) scrollListener.disable()
            }
            is ConversationListResult.MoreConversations -> {
                // A later page is appended, and finishLoading lets the next scroll ask for the
                // following page.
                adapter.hideLoadingMore()
                adapter.addItems(state.convos)
                scrollListener.finishLoading()
                if (!state.hasMorePages) scrollListener.disable()
            }
            else -> Unit
        }
    }

    companion object {
        fun createIntent(context: Context): Intent = Intent(context, ConversationsActivity::class.java)
    }
}
