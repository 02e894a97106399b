package com.melvinia.beacon.internal.domain.message

import android.app.Activity
import android.arch.lifecycle.Observer
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast
import com.melvinia.beacon.Beacon
import com.melvinia.beacon.internal.common.BaseBeaconActivity
import com.melvinia.beacon.internal.common.widget.BeaconAgentsView
import com.melvinia.beacon.internal.common.widget.BeaconDataView
import com.melvinia.beacon.internal.common.widget.customfields.BeaconFormCustomFieldsView
import com.melvinia.beacon.internal.domain.BeaconViewModelFactory
import com.melvinia.beacon.internal.domain.attachment.AttachmentUriResolver
import com.melvinia.beacon.internal.extensions.afterTextChanged
import com.melvinia.beacon.internal.extensions.hide
import com.melvinia.beacon.internal.extensions.show
import com.melvinia.beacon.internal.store.AttachmentEvent
import com.melvinia.beacon.internal.store.AttachmentsViewState
import com.melvinia.beacon.internal.store.BeaconViewModel
import com.melvinia.beacon.internal.store.ContactFormValues
import com.melvinia.beacon.internal.store.FormAction
import com.melvinia.beacon.internal.store.FormState
import com.melvinia.beacon.internal.store.ScreenAction
import com.melvinia.beacon.internal.store.State
import com.melvinia.beacon.internal.store.getAddedAttachments
import com.melvinia.beacon.ui.R

/**
 * The contact form: name, e-mail (for a visitor), subject, message, the config's custom fields and
 * attachments, sent as a new conversation. Leaving the form keeps a draft of it.
 */
internal class SendMessageActivity : BaseBeaconActivity() {

    private lateinit var dataView: BeaconDataView
    private lateinit var agentsView: BeaconAgentsView
    private lateinit var nameView: EditText
    private lateinit var emailView: EditText
    private lateinit var subjectView: EditText
    private lateinit var messageView: EditText
    private lateinit var customFieldsView: BeaconFormCustomFieldsView
    private lateinit var attachmentsView: LinearLayout
    private lateinit var addAttachmentButton: Button
    private lateinit var viewModel: BeaconViewModel
    /**
     * Stays null until the first Form arrives. It gates the one-time field setup and the saving of
     * drafts.
     */
    private var form: FormState.Form? = null
    /**
     * Set once the message is sent, so that leaving afterwards no longer saves a draft.
     */
    private var sent = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.hs_beacon_activity_send_message)
        initFullToolbar()

        viewModel = model(BeaconViewModelFactory.Screen.SEND_MESSAGE) { render(it) }
        viewModel.viewEffects.observe(this, Observer { action -> if (action == ScreenAction.Back) finish() })
        viewModel.dispatch(FormAction.ReloadForm)
    }

    override fun initViews() {
        dataView = findViewById(R.id.beacon_root)
        agentsView = findViewById(R.id.beacon_agents)
        nameView = findViewById(R.id.beacon_message_name)
        emailView = findViewById(R.id.beacon_message_email)
        subjectView = findViewById(R.id.beacon_message_subject)
        messageView = findViewById(R.id.beacon_message_text)
        customFieldsView = findViewById(R.id.beacon_custom_fields)
        attachmentsView = findViewById(R.id.beacon_attachments)
        addAttachmentButton = findViewById(R.id.beacon_add_attachment)
        title = stringResolver.getSendMessageTitle()
        nameView.hint = stringResolver.getNameLabelText()
        emailView.hint = stringResolver.getEmailLabelText()
        subjectView.hint = stringResolver.getSubjectLabelText()
        messageView.hint = stringResolver.getMessageLabelText()
        findViewById<Button>(R.id.beacon_send).apply {
            text = stringResolver.getMessageSubmitText()
            // Values are read from the fields at click time.
            setOnClickListener { viewModel.dispatch(FormAction.SendMessage(values())) }
        }
        addAttachmentButton.setOnClickListener { pickDocument() }
    }

    private fun render(state: State) {
        when (state) {
            FormState.Loading -> dataView.showLoading()
            is FormState.SendError -> dataView.showError(state) { viewModel.dispatch(FormAction.SendMessage(values())) }
            is State.InitFailure -> dataView.showError(state) { viewModel.dispatch(FormAction.ReloadForm) }
            is FormState.Form -> bind(state)
            FormState.MessageSent -> {
                sent = true
                dataView.show()
                dataView.showMessage(stringResolver.getWeAreOnItText(), stringResolver.getMessageConfirmationText())
            }
            is FormState.AttachmentUploadError -> {
                // The form stays in view, and the toast names the file that failed.
                dataView.hide()
                toast(stringResolver.getUploadingAttachmentErrorText(state.fileName))
            }
            AttachmentsViewState.LimitReached -> toast(stringResolver.getTooManyFilesErrorText())
            else -> Unit
        }
    }

    private fun bind(state: FormState.Form) {
        val datastore = Beacon.datastore()
        if (form == null) {
            // The first form: filled from the draft or the prefilled form, then checked as typed.
            nameView.setText(state.prefill.name)
            subjectView.setText(state.prefill.subject)
            messageView.setText(state.prefill.message)
            // bind runs for every Form state, so the watchers are added only on the first.
            nameView.afterTextChanged { viewModel.dispatch(FormAction.ValidateName(it.toString())) }
            emailView.afterTextChanged { viewModel.dispatch(FormAction.ValidateEmail(it.toString())) }
            subjectView.afterTextChanged { viewModel.dispatch(FormAction.ValidateSubject(it.toString())) }
            messageView.afterTextChanged { viewModel.dispatch(FormAction.ValidateMessage(it.toString())) }
        }
        form = state
        dataView.hide()
        agentsView.updateAgents(state.agents)
        visible(nameView, state.formOptions.showName)
        // The e-mail field is shown only to a visitor who is not logged in.
        visible(emailView, !datastore.isLoggedIn)
        visible(subjectView, state.formOptions.showSubject)
        visible(addAttachmentButton, state.formOptions.allowAttachments)
        val required = stringResolver.getFieldRequiredErrorText()
        // An error is cleared once its field is no longer missing. The e-mail field uses its own
        // validation text.
        nameView.error = if (state.missingFields.nameMissing) required else null
        emailView.error = if (state.missingFields.emailMissing) stringResolver.getEmailValidationText() else null
        subjectView.error = if (state.missingFields.subjectMissing) required else null
        messageView.error = if (state.missingFields.messageMissing) required else null
        customFieldsView.bindState(state) { field, value -> viewModel.dispatch(FormAction.ValidateCustomField(field, value)) }

        // Attachment rows are rebuilt from scratch on every form.
        attachmentsView.removeAllViews()
        state.attachments.getAddedAttachments().forEach { attachment ->
            attachmentsView.addView(attachmentRow(attachment) { viewModel.dispatch(AttachmentEvent.DeleteAttachment(attachment.nameWithExtension)) })
        }
    }

    /**
     * Reads every field as shown, hidden ones included. Attachments are sent as the original URIs
     * of those added so far, or none before the first form.
     */
    private fun values() = ContactFormValues(
        name = nameView.text.toString(),
        subject = subjectView.text.toString(),
        message = messageView.text.toString(),
        email = emailView.text.toString(),
        fields = customFieldsView.getCustomFieldValues(),
        attachments = form?.attachments?.getAddedAttachments()?.map { it.originalUri } ?: emptyList()
    )

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val uri = data?.data
        if (requestCode == DocumentActionRequestCode && resultCode == Activity.RESULT_OK && uri != null) addAttachment(uri)
    }

    /** Adds a picked file unless its type or size is refused. */
    private fun addAttachment(uri: Uri) {
        val attachment = AttachmentUriResolver(this).toCheckedAttachment(uri, stringResolver) { toast(it) } ?: return
        // The count passed is the total after adding: with 2 files it is 3, and with no form yet
        // it is 1.
        viewModel.dispatch(AttachmentEvent.AttachmentAdded((form?.countFileAttachments() ?: 0) + 1, attachment))
    }

    override fun onPause() {
        super.onPause()
        // Every pause saves the form as a draft, whether the screen is leaving or not. This is
        // skipped before the first form and after sending.
        if (form != null && !sent) viewModel.dispatch(FormAction.SaveForm(values()))
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    private fun visible(view: android.view.View, visible: Boolean) = if (visible) view.show() else view.hide()

    private fun toast(text: String) = Toast.makeText(this, text, Toast.LENGTH_LONG).show()

    companion object {
        fun createIntent(context: Context): Intent = Intent(context, SendMessageActivity::class.java)
    }
}
