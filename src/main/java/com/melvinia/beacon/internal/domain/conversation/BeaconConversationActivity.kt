package com.melvinia.beacon.internal.domain.conversation

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProvider
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.melvinia.beacon.internal.common.BeaconActivity2
import com.melvinia.beacon.internal.common.BeaconDependencies
import com.melvinia.beacon.internal.common.widget.BeaconDataView
import com.melvinia.beacon.internal.core.model.BeaconNotification
import com.melvinia.beacon.internal.domain.BeaconViewModelFactory
import com.melvinia.beacon.internal.store.BeaconViewModel
import com.melvinia.beacon.internal.store.ConversationRequest
import com.melvinia.beacon.internal.store.ConversationResult
import com.melvinia.beacon.internal.store.State
import com.melvinia.beacon.ui.R

/**
 * One conversation, opened from the conversation list or from a push notification of a reply.
 */
internal class BeaconConversationActivity : BeaconActivity2() {

    private lateinit var dataView: BeaconDataView
    private lateinit var viewModel: BeaconViewModel
    private val conversationId: String by lazy { intent.getStringExtra(EXTRA_CONVERSATION_ID) ?: "" }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.hs_beacon_activity)
        initFullToolbar()

        val factory = BeaconDependencies.getInstance(this)
            .createScreenInteractor(BeaconViewModelFactory.Screen.CONVERSATION)
        viewModel = ViewModelProvider(this, factory).get(BeaconViewModel::class.java)
        viewModel.viewState.observe(this, Observer { state -> state?.let { render(it) } })
        load()
    }

    override fun initViews() {
        dataView = findViewById(R.id.beacon_root)
        intent.getStringExtra(EXTRA_TITLE)?.let { title = it }
    }

    private fun load() = viewModel.dispatch(ConversationRequest.GetConversation(conversationId))

    private fun render(state: State) {
        when (state) {
            is State.InitFailure -> dataView.showError(state) { load() }
            is ConversationResult.Conversation -> {
                title = state.conversation.subject
                dataView.showMessage(state.conversation.subject, state.conversation.threads.firstOrNull()?.body ?: "")
            }
            State.Initializing, State.NotInitialized -> dataView.showLoading()
            else -> Unit
        }
    }

    companion object {
        private const val EXTRA_CONVERSATION_ID = "com.melvinia.beacon.CONVERSATION_ID"
        private const val EXTRA_TITLE = "com.melvinia.beacon.CONVERSATION_TITLE"

        fun createIntent(context: Context, notification: BeaconNotification): Intent =
            Intent(context, BeaconConversationActivity::class.java)
                .putExtra(EXTRA_CONVERSATION_ID, notification.conversationId)
                .putExtra(EXTRA_TITLE, notification.title)
    }
}
