/*
 * Drives a reply screen as a Store: dispatch routes each incoming action to a handler that updates
 * one cached form state and posts it to the state LiveData, while one-off screen events such as
 * closing go through the action channel. LoadForm must arrive first, because the attachment, edit
 * and close handlers read the lateinit form and would throw before it is set. Attachments are
 * tracked in a map keyed by file name, so deleting replaces an entry with a deleted marker instead
 * of removing it. Sending runs the reply use case on the IO context, and a sending flag decides
 * whether closing saves the draft.
 */
package com.melvinia.beacon.internal.domain.conversation.reply

import android.arch.lifecycle.MutableLiveData
import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.internal.core.data.BeaconDraftsProvider
import com.melvinia.beacon.internal.domain.message.ContactFormStore
import com.melvinia.beacon.internal.store.ActionChannel
import com.melvinia.beacon.internal.store.Action
import com.melvinia.beacon.internal.store.Attachment
import com.melvinia.beacon.internal.store.AttachmentChange.Added
import com.melvinia.beacon.internal.store.AttachmentChange.Deleted
import com.melvinia.beacon.internal.store.AttachmentEvent
import com.melvinia.beacon.internal.store.AttachmentsViewState
import com.melvinia.beacon.internal.store.AttachmentsViewState.AddedAttachment
import com.melvinia.beacon.internal.store.AttachmentsViewState.Clear
import com.melvinia.beacon.internal.store.AttachmentsViewState.DeletedAttachment
import com.melvinia.beacon.internal.store.ContactFormState
import com.melvinia.beacon.internal.store.ContactFormState.Form
import com.melvinia.beacon.internal.store.ContactFormState.Idle
import com.melvinia.beacon.internal.store.ContactFormState.Submitting
import com.melvinia.beacon.internal.store.ReplyFormAction
import com.melvinia.beacon.internal.store.ScreenAction
import com.melvinia.beacon.internal.store.State
import com.melvinia.beacon.internal.store.State.NotInitialized
import com.melvinia.beacon.internal.store.Store
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class ReplyViewModel(
    private val sendReplyUseCase: ConversationReplySender,
    private val datastore: BeaconDatastore,
    private val draftsProvider: BeaconDraftsProvider,
    private val uiContext: CoroutineContext = Dispatchers.Main,
    private val ioContext: CoroutineContext = Dispatchers.IO
) : Store {

    /**
     * postValue lets handlers publish from any thread, including the IO context used while a reply
     * is sent.
     */
    private val viewState: MutableLiveData<State> = MutableLiveData()
    private val viewStateEvents: ActionChannel<ScreenAction> = ActionChannel()

    /**
     * Set once by loadDraft and afterwards only replaced by copies, never changed in place.
     */
    private lateinit var form: ContactFormState.Form

    /**
     * Draft text as read from the provider when the form was built; used at close time to tell
     * whether the draft changed.
     */
    private lateinit var originalDraft: String
    private var sending: Boolean = false

    override val state: MutableLiveData<State> get() = viewState

    override val actions: ActionChannel<ScreenAction> get() = viewStateEvents

    /**
     * previousState is not consulted; any action not listed resets the screen to NotInitialized.
     */
    override fun dispatch(action: Action, previousState: State) {
        when (action) {
            is ReplyFormAction.LoadForm -> loadDraft(action.conversationId)
            is ReplyFormAction.ValidateForm -> onDraftChanged(action.message)
            is ReplyFormAction.CloseScreen -> onSubmit(action.conversationId, action.draft)
            is ReplyFormAction.SendReply -> sendReply(action.conversationId, action.message, action.attachments)
            is AttachmentEvent.AttachmentAdded -> handleAttachmentAdded(action)
            is AttachmentEvent.DeleteAttachment -> handleFieldRemove(action)
            else -> postState(NotInitialized)
        }
    }

    fun postEvent(event: ScreenAction) = viewStateEvents.postValue(event)

    fun postState(state: State) = viewState.postValue(state)

    private fun handleAttachmentAdded(action: AttachmentEvent.AttachmentAdded) {
        // At the limit the new file is dropped and Clear is posted instead of the form.
        if (hasMaxAttachments()) {
            postState(Clear)
            return
        }

        val updatedAttachments = form.attachments.toMutableMap()
        // Keyed by name with extension, so adding a file whose name is already present overwrites
        // that entry.
        updatedAttachments[action.attachment.nameWithExtension] = AddedAttachment(
            attachmentState = Added(action.attachment)
        )

        form = form.copy(
            attachments = updatedAttachments,
            formValid = hasContent(form.message, updatedAttachments)
        )

        postState(form)
    }

    private fun handleFieldRemove(action: AttachmentEvent.DeleteAttachment) {
        val updatedAttachments = form.attachments.toMutableMap()
        // The deleted marker stays in the map, so validity below counts only entries still marked
        // added; for example a blank message with its single file deleted leaves an empty filtered
        // map and formValid false.
        updatedAttachments[action.fileName] = DeletedAttachment(
            attachmentState = Deleted(action.fileName)
        )

        form = form.copy(
            attachments = updatedAttachments,
            formValid = hasContent(form.message, updatedAttachments.filterValues { it is AddedAttachment })
        )

        postState(form)
    }

    private fun loadDraft(conversationId: String) {
        // When the form already exists it is reposted unchanged, keeping typed text and
        // attachments instead of rereading the stored draft.
        if (!::form.isInitialized) {
            val contactFormOptions = datastore.contactFormOptions
            originalDraft = draftsProvider.conversationDraft(conversationId)
            val attachments = emptyMap<String, AttachmentsViewState>()
            // Validity follows the stored draft while the message field starts empty.
            val formValid = originalDraft.isNotEmpty()

            form = Form(contactFormOptions, "", attachments, formValid, draft = originalDraft)
        }
        postState(form)
    }

    // While a reply is being sent the draft is not saved
    private fun onSubmit(conversationId: String, draft: String) {
        if (sending) {
            postState(Submitting)
        } else {
            saveDraft(conversationId, draft)
        }
    }

    private fun sendReply(conversationId: String, message: String, attachments: List<Attachment>) {
        // A blank message with no attachments sends nothing and posts Idle.
        if (!hasContent(message, attachments)) {
            postState(Idle)
        } else {
            GlobalScope.launch(uiContext) {
                // Set before the call so a CloseScreen arriving during the send posts Submitting
                // instead of saving the draft.
                sending = true
                postState(Submitting)
                withContext(ioContext) {
                    val result = sendReplyUseCase.sendReply(conversationId, message, attachments)
                    sending = false
                    // The use case's result becomes the next screen state as is.
                    postState(result)
                }
            }
        }
    }

    private fun hasContent(message: String, attachments: List<Attachment>): Boolean {
        return (attachments.isEmpty().not() || message.isNotBlank())
    }

    private fun hasContent(message: String, attachments: Map<String, AttachmentsViewState>): Boolean {
        return (attachments.isEmpty().not() || message.isNotBlank())
    }

    private fun onDraftChanged(message: String) {
        // Message and draft are kept equal, so every edit becomes the text saved when the screen
        // closes.
        form = form.copy(
            message = message,
            formValid = hasContent(message, form.attachments),
            draft = message
        )
        postState(form)
    }

    private fun saveDraft(conversationId: String, draft: String) {
        draftsProvider.setConversationDraft(conversationId, draft)
        // Compares the form's draft, not the draft argument just saved; loaded "hi" and edited to
        // "hello" gives Close(true), while editing back to "hi" gives Close(false).
        val refresh = originalDraft != form.draft
        postEvent(ScreenAction.Close(refresh))
    }

    private fun hasMaxAttachments(): Boolean {
        var attachmentCount = 0
        // Only entries still marked added are counted, so deleted markers do not use up the limit.
        if (form.attachments.isNotEmpty()) {
            form.attachments.forEach {
                if (it.value is AddedAttachment) {
                    attachmentCount++
                }
            }
        }

        // The form counts as full only when the count equals the limit exactly.
        return attachmentCount == ContactFormStore.getMaxAttachments()
    }
}
