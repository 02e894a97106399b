package com.melvinia.beacon.internal.domain.conversation.reply

import android.app.Activity
import android.arch.lifecycle.Observer
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast
import com.melvinia.beacon.internal.common.BaseBeaconActivity
import com.melvinia.beacon.internal.domain.BeaconViewModelFactory
import com.melvinia.beacon.internal.domain.attachment.AttachmentUriResolver
import com.melvinia.beacon.internal.extensions.afterTextChanged
import com.melvinia.beacon.internal.store.AttachmentEvent
import com.melvinia.beacon.internal.store.AttachmentsViewState
import com.melvinia.beacon.internal.store.BeaconViewModel
import com.melvinia.beacon.internal.store.ContactFormState
import com.melvinia.beacon.internal.store.ReplyFormAction
import com.melvinia.beacon.internal.store.ScreenAction
import com.melvinia.beacon.internal.store.State
import com.melvinia.beacon.internal.store.getAddedAttachments
import com.melvinia.beacon.ui.R

/**
 * A reply to one conversation, with attachments. Closing the screen unsent keeps its text as the
 * conversation's draft; a sent reply closes it with ResultReplyCode.
 */
internal class ReplyActivity : BaseBeaconActivity() {

    private lateinit var messageView: EditText
    private lateinit var attachmentsView: LinearLayout
    private lateinit var sendButton: Button
    private lateinit var viewModel: BeaconViewModel
    private var form: ContactFormState.Form? = null
    /**
     * Without the extra, the conversation id is "".
     */
    private val conversationId: String by lazy { intent.getStringExtra(EXTRA_CONVERSATION_ID) ?: "" }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.hs_beacon_activity_reply)
        initFullToolbar()

        viewModel = model(BeaconViewModelFactory.Screen.COMPOSE_REPLY) { render(it) }
        // Only ScreenAction.Close finishes the screen from view effects. The store sends it after
        // CloseScreen.
        viewModel.viewEffects.observe(this, Observer { action -> if (action is ScreenAction.Close) finish() })
        viewModel.dispatch(ReplyFormAction.LoadForm(conversationId))
    }

    override fun initViews() {
        messageView = findViewById(R.id.beacon_reply_text)
        attachmentsView = findViewById(R.id.beacon_attachments)
        sendButton = findViewById(R.id.beacon_send)
        title = stringResolver.getAddReplyText()
        messageView.hint = stringResolver.getAddYourMessageHereText()
        sendButton.text = stringResolver.getMessageSubmitText()
        sendButton.setOnClickListener {
            // Only attachments in the latest rendered form are sent. Before any form arrives, the
            // list is empty.
            val attachments = form?.attachments?.getAddedAttachments() ?: emptyList()
            viewModel.dispatch(ReplyFormAction.SendReply(conversationId, messageView.text.toString(), attachments))
        }
        findViewById<Button>(R.id.beacon_add_attachment).setOnClickListener { pickDocument() }
    }

    private fun render(state: State) {
        when (state) {
            is ContactFormState.Form -> bind(state)
            // Idle is rendered as a required-field error on the message.
            ContactFormState.Idle -> messageView.error = stringResolver.getFieldRequiredErrorText()
            ContactFormState.Submitting -> sendButton.isEnabled = false
            ContactFormState.Sent -> {
                toast(stringResolver.getReplySentText())
                // The result is set before finish so that the caller receives ResultReplyCode.
                setResult(ResultReplyCode)
                finish()
            }
            is ContactFormState.SubmitError -> {
                // Submitting disabled the button. It is re-enabled here so the reply can be
                // retried.
                sendButton.isEnabled = true
                toast(stringResolver.getErrorText(state.exception))
            }
            // AttachmentsViewState.Clear is shown as the too-many-files message.
            AttachmentsViewState.Clear -> toast(stringResolver.getTooManyFilesErrorText())
            else -> Unit
        }
    }

    private fun bind(state: ContactFormState.Form) {
        // Only the first form fills in the draft and adds the text watcher. Later forms must not
        // overwrite what was typed or add the watcher a second time.
        if (form == null) {
            messageView.setText(state.draft)
            messageView.afterTextChanged { viewModel.dispatch(ReplyFormAction.ValidateForm(it.toString())) }
        }
        form = state
        // Attachment rows are rebuilt from scratch on every form.
        attachmentsView.removeAllViews()
        state.attachments.getAddedAttachments().forEach { attachment ->
            attachmentsView.addView(attachmentRow(attachment) { viewModel.dispatch(AttachmentEvent.DeleteAttachment(attachment.nameWithExtension)) })
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val uri = data?.data
        if (requestCode == DocumentActionRequestCode && resultCode == Activity.RESULT_OK && uri != null) {
            // A refused file gives null, and its message reaches the user through the toast
            // callback.
            val attachment = AttachmentUriResolver(this).toCheckedAttachment(uri, stringResolver) { toast(it) } ?: return
            // The count passed is the total after adding: with 2 attachments it is 3, and with no
            // form yet it is 1.
            viewModel.dispatch(AttachmentEvent.AttachmentAdded((form?.countAttachments() ?: 0) + 1, attachment))
        }
    }

    /** Leaving keeps the text as the draft (the store then closes the screen). */
    override fun onBackPressed() {
        // super is not called, so the screen stays open until the store answers with Close.
        viewModel.dispatch(ReplyFormAction.CloseScreen(conversationId, messageView.text.toString()))
    }

    override fun onSupportNavigateUp(): Boolean {
        // The toolbar's up arrow takes the same path, so the draft is kept there too.
        onBackPressed()
        return true
    }

    private fun toast(text: String) = Toast.makeText(this, text, Toast.LENGTH_SHORT).show()

    companion object {
        private const val EXTRA_CONVERSATION_ID = "com.melvinia.beacon.CONVERSATION_ID"

        fun createIntent(context: Context, conversationId: String): Intent =
            Intent(context, ReplyActivity::class.java).putExtra(EXTRA_CONVERSATION_ID, conversationId)
    }
}
