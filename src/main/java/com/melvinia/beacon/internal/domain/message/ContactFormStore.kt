/*
 * Drives a contact form screen: it loads agents, custom fields and any saved draft, checks each
 * field as the user edits it, tracks attachments, keeps a draft, and sends the message. Every
 * action enters through dispatch, which routes it to a handler. The handler replaces the shared
 * formState with a modified copy and posts it to the state LiveData. Navigation requests go to the
 * separate actions channel instead. formState is lateinit, so ReloadForm or ClearValidation must
 * build it before any attachment or validation handler runs. Network and upload work runs in
 * GlobalScope coroutines started on uiContext that switch to ioContext for blocking calls.
 */
package com.melvinia.beacon.internal.domain.message

import android.arch.lifecycle.MutableLiveData
import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.internal.data.RemoteDataSource
import com.melvinia.beacon.internal.core.model.BeaconCustomFieldValue
import com.melvinia.beacon.internal.domain.attachment.AttachmentException
import com.melvinia.beacon.internal.domain.attachment.AttachmentUploader
import com.melvinia.beacon.internal.domain.attachment.AttachmentUriResolver
import com.melvinia.beacon.internal.extensions.isValidForEmail
import com.melvinia.beacon.internal.model.BeaconCustomField
import com.melvinia.beacon.internal.model.emptyCustomFieldValue
import com.melvinia.beacon.internal.store.ActionChannel
import com.melvinia.beacon.internal.store.AttachmentChange
import com.melvinia.beacon.internal.store.AttachmentEvent
import com.melvinia.beacon.internal.store.AttachmentsViewState
import com.melvinia.beacon.internal.store.AttachmentsViewState.AddedAttachment
import com.melvinia.beacon.internal.store.AttachmentsViewState.DeletedAttachment
import com.melvinia.beacon.internal.store.ContactFormValues
import com.melvinia.beacon.internal.store.FormAction
import com.melvinia.beacon.internal.store.FormState
import com.melvinia.beacon.internal.store.MissingFields
import com.melvinia.beacon.internal.store.ScreenAction
import com.melvinia.beacon.internal.store.State
import com.melvinia.beacon.internal.store.Store
import com.melvinia.beacon.internal.store.AuthAction
import com.melvinia.beacon.internal.store.Action
import com.melvinia.beacon.internal.store.getAddedAttachments
import com.melvinia.beacon.internal.store.noMissingFields
import com.melvinia.beacon.model.emptyPreFilledForm
import com.melvinia.beacon.model.PreFilledForm
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.coroutines.CoroutineContext

internal class ContactFormStore(
  private val datastore: BeaconDatastore,
  private val repository: RemoteDataSource,
  private val createConversation: MessageSender,
  private val attachmentUploader: AttachmentUploader,
  private val resolveUrisToAttachmentUseCase: AttachmentUriResolver,
  private val uiContext: CoroutineContext = Dispatchers.Main,
  private val ioContext: CoroutineContext = Dispatchers.IO
) : Store {

  companion object {
    /**
     * Caps the number of attachments counted as added, both for new picks and for attachments
     * restored from a prefill.
     */
    private val MAX_ATTACHMENTS = 3

    fun getMaxAttachments(): Int {
      return MAX_ATTACHMENTS
    }
  }

  /**
   * Set only by resetOrReload after a successful load; any handler that reads it earlier throws
   * UninitializedPropertyAccessException.
   */
  private lateinit var formState: FormState.Form

  override val state = MutableLiveData<State>()
  override val actions = ActionChannel<ScreenAction>()

  /**
   * Uploads only the entries still marked as added, so deleted ones are skipped; the returned
   * strings replace the form's attachments before sending.
   */
  suspend fun uploadAttachments(): List<String> {
    return attachmentUploader.uploadAttachments(formState.attachments.getAddedAttachments())
  }

  override fun dispatch(
    action: Action,
    previousState: State
  ) {
    // Any action type not listed falls through to posting NotInitialized rather than being
    // ignored.
    when (action) {
      is AuthAction.Login -> saveEmail(action.email)
      is AttachmentEvent.AttachmentAdded -> handleAttachmentAdded(action)
      is AttachmentEvent.DeleteAttachment -> handleAttachmentDeleted(action)
      is FormAction.ClearValidation -> resetOrReload()
      is FormAction.ReloadForm -> resetOrReload()
      is FormAction.SendMessage -> submitMessage(action)
      is FormAction.ValidateName -> updateNameValidation(action.name)
      is FormAction.ValidateSubject -> updateSubjectValidation(action.subject)
      is FormAction.ValidateMessage -> updateMessageValidation(action.message)
      is FormAction.ValidateEmail -> updateEmailValidation(action.email)
      is FormAction.ValidateCustomField -> updateCustomFieldValidation(action.field, action.value)
      is FormAction.SaveForm -> persistDraft(action)
      is FormAction.ResetForm -> postViewState(ScreenAction.Open)
      is FormAction.CancelForm -> postViewState(ScreenAction.Back)
      else -> postState(State.NotInitialized)
    }
  }

  /**
   * At the limit the map is left untouched and only LimitReached is posted, so the screen can
   * reject the file while the form keeps its last state.
   */
  private fun handleAttachmentAdded(action: AttachmentEvent.AttachmentAdded) {
    postState(
        if (hasMaxAttachments()) {
          AttachmentsViewState.LimitReached
        } else {
          val attachments =
            formState.attachments.toMutableMap().apply {
              // Entries are keyed by file name, so adding a file whose name is already present
              // replaces that entry instead of adding another.
              this[action.attachment.nameWithExtension] =
                  AddedAttachment(AttachmentChange.Added(action.attachment))
            }
          formState = formState.copy(attachments = attachments)
          formState
        })
  }

  /**
   * The entry is kept but marked deleted rather than removed, so it no longer counts toward the
   * limit yet stays keyed by name for a later re-add.
   */
  private fun handleAttachmentDeleted(action: AttachmentEvent.DeleteAttachment) {
    val attachments =
      formState.attachments.toMutableMap().apply {
        this[action.fileName] = DeletedAttachment(AttachmentChange.Deleted(action.fileName))
      }
    formState = formState.copy(attachments = attachments)
    postState(formState)
  }

  private fun updateNameValidation(name: String) {
    // A blank name only counts as missing when the form is set to show the name field.
    val isInvalid = formState.formOptions.showName && name.isBlank()
    val fieldsMissing = formState.missingFields.copy(nameMissing = isInvalid)
    return updateFormState(fieldsMissing.isComplete(), fieldsMissing)
  }

  private fun updateSubjectValidation(subject: String) {
    val isInvalid = formState.formOptions.showSubject && subject.isBlank()
    val fieldsMissing = formState.missingFields.copy(subjectMissing = isInvalid)
    updateFormState(fieldsMissing.isComplete(), fieldsMissing)
  }

  private fun updateCustomFieldValidation(
    field: BeaconCustomField,
    value: BeaconCustomFieldValue
  ) {
    // The value is written into the map in place before validation, so it is kept even when the
    // field turns out invalid.
    storeCustomFieldValue(field, value)

    val isValid = isCustomFieldValid(field, value)
    val fieldsMissing =
      if (isValid) {
        // Valid value: the field is removed from the missing list if it was there. If it was not
        // there, the result is null and the current missing fields are reused unchanged.
        val fieldMissing = formState.missingFields.missingRequiredCustomFields.find { f -> f.id == field.id }
        fieldMissing?.let {
          val missingFields =
            formState.missingFields.missingRequiredCustomFields.toMutableList().also { fields -> fields.remove(fieldMissing) }
          formState.missingFields.copy(missingRequiredCustomFields = missingFields)
        }
      } else {
        // Invalid value: the field is added only if it is not already listed, so repeated bad
        // input never duplicates it. For example, two invalid edits to field 5 leave it listed
        // once.
        val fieldMissing = formState.missingFields.missingRequiredCustomFields.find { f -> f.id == field.id }
        if (fieldMissing == null) {
          val missingFields = formState.missingFields.missingRequiredCustomFields.toMutableList().apply { add(field) }
          formState.missingFields.copy(missingRequiredCustomFields = missingFields)
        } else {
          null
        }
      }
    // Completeness is taken from the missing fields as this update leaves them
    updateFormState((fieldsMissing ?: formState.missingFields).isComplete(), fieldsMissing ?: formState.missingFields)
  }

  private fun isCustomFieldValid(
    field: BeaconCustomField,
    value: BeaconCustomFieldValue
  ): Boolean {
    // Optional fields always pass. A required field fails when its value equals the empty value or
    // its text is empty, but whitespace-only text passes this check.
    return if (field.required) value != emptyCustomFieldValue() && value.value.isNotEmpty() else true
  }

  private fun storeCustomFieldValue(
    field: BeaconCustomField,
    value: BeaconCustomFieldValue
  ) {
    formState.customFieldValues[field.id] = value.value
  }

  /**
   * Used at submit time. Unlike isCustomFieldValid, a blank value such as "  " counts as missing
   * here, and only required fields are collected.
   */
  private fun collectMissingRequiredFields(fieldValuesById: Map<BeaconCustomField, BeaconCustomFieldValue>): ArrayList<BeaconCustomField> {
    val missingFields = ArrayList<BeaconCustomField>()

    fieldValuesById.keys.forEach { field ->
      val fieldValue = fieldValuesById[field]
      val hasEmptyValue = fieldValue == emptyCustomFieldValue() || fieldValue?.value.isNullOrBlank()
      if (hasEmptyValue) {
        if (field.required) {
          missingFields.add(field)
        }
      }
    }

    return missingFields
  }

  private fun updateEmailValidation(email: String) {
    // A logged-in user never has the email flagged, whatever is typed.
    val isInvalid = !datastore.isLoggedIn && !email.isValidForEmail()
    val fieldsMissing = formState.missingFields.copy(emailMissing = isInvalid)
    updateFormState(fieldsMissing.isComplete(), fieldsMissing)
  }

  private fun persistDraft(action: FormAction.SaveForm) {
    // After a successful send, the draft that submitMessage cleared is not written back by a later
    // save.
    if (state.value != FormState.MessageSent) {
      datastore.contactFormDraft = PreFilledForm(
          action.formFieldValues.name,
          action.formFieldValues.subject,
          action.formFieldValues.message,
          action.formFieldValues.fieldValuesById(),
          action.formFieldValues.attachments
      )
    }
  }

  /**
   * Only AddedAttachment entries count. For example, three added and one deleted reaches the limit
   * of 3, while two added and two deleted does not.
   */
  private fun hasMaxAttachments() =
    formState.attachments.count { it.value is AddedAttachment } == MAX_ATTACHMENTS

  private fun saveName(name: String) {
    datastore.name = name
  }

  private fun saveEmail(email: String) {
    // Invalid addresses are dropped silently, so the stored email keeps its previous value.
    if (email.isValidForEmail()) {
      datastore.email = email
    }
  }

  private fun submitMessage(action: FormAction.SendMessage) {
    GlobalScope.launch(uiContext) {
      // Loading is posted before validation. An incomplete form then replaces it with the form
      // state showing the missing fields.
      postState(FormState.Loading)
      val (isComplete, fieldsMissing) = validateSubmission(action.formFieldValues)
      if (!isComplete) {
        updateFormState(false, fieldsMissing)
        return@launch
      }

      try {
        // A logged-in user's stored email and any stored name take precedence over what was typed.
        prefillContact(
            email = if (datastore.isLoggedIn) datastore.email else action.formFieldValues.email,
            name = if (datastore.name.isNotEmpty()) datastore.name else action.formFieldValues.name,
            isValidEmail = !fieldsMissing.emailMissing,
            isValidName = !fieldsMissing.nameMissing
        )

        val form =
          action.formFieldValues
        // form is the same object that action holds, so this assignment is what lets
        // sendMessage(action) see the uploaded results.
        form.attachments = withContext(ioContext) { uploadAttachments() }

        val result = withContext(ioContext) {
          createConversation.sendMessage(action)
        }

        // The draft is cleared only on a successful send, so any other result leaves it available
        // for the next reload.
        if (FormState.MessageSent == result) {
          datastore.clearContactFormDraft()
        }
        postState(result)
      } catch (throwable: Throwable) {
        (throwable as? AttachmentException)?.let {
          // An upload failure names the attachment involved. Every other exception, including one
          // from sendMessage, is posted as a general send error.
          postState(FormState.AttachmentUploadError(it.attachment.nameWithExtension))
        }
            ?: run {
              postState(FormState.SendError(throwable))
            }
      }
    }
  }

  private fun validateSubmission(formValues: ContactFormValues): Pair<Boolean, MissingFields> {
    val missingRequiredCustomFields = collectMissingRequiredFields(formValues.fields)

    val missingFields =
      MissingFields(
          nameMissing =
              datastore.name.isEmpty() && formState.formOptions.showName && formValues.name.isBlank(),
          subjectMissing = formState.formOptions.showSubject && formValues.subject.isBlank(),
          messageMissing = formValues.message.isBlank(),
          emailMissing = !datastore.isLoggedIn && !formValues.email.isValidForEmail(),
          missingRequiredCustomFields = missingRequiredCustomFields
      )

    return missingFields.isComplete() to missingFields
  }

  @Suppress("ComplexCondition")
  private fun prefillContact(
    email: String,
    name: String,
    isValidEmail: Boolean,
    isValidName: Boolean
  ) {
    // Visitors have both email and name saved. Other users have only the name saved, since their
    // email is not taken from the form here.
    if (datastore.isVisitor) {
      if (isValidEmail) {
        saveEmail(email)
      }

      if (isValidName) {
        saveName(name)
      }
    } else {
      if (isValidName) {
        saveName(name)
      }
    }
  }

  private fun resetOrReload() {
    // Once the form exists it is reposted unchanged, so ClearValidation leaves missingFields and
    // formValid as they were.
    if (::formState.isInitialized) {
      postState(formState)
    } else {
      GlobalScope.launch(uiContext) {
        try {
          postState(FormState.Loading)
          // Agents and custom fields are fetched one after the other. If either fails, LoadError
          // is posted and formState stays uninitialized, so the next reload retries the whole
          // load.
          val agents = withContext(ioContext) { repository.getAgents() }
          val customFields = withContext(ioContext) { repository.getCustomFields() }
          val formOptions = datastore.contactFormOptions
          val prefill = resolvePreFilledForm()
          formState =
            FormState.Form(
                agents = agents,
                customFields = customFields,
                formOptions = formOptions,
                prefill = prefill,
                attachments = prefill.buildAttachmentMap(),
                missingFields = noMissingFields(),
                formValid = false
            )
          postState(formState)
        } catch (throwable: Throwable) {
          postState(FormState.LoadError(throwable))
        }
      }
    }
  }

  private fun updateFormState(
    isComplete: Boolean,
    fieldsMissing: MissingFields
  ) {
    formState = formState.copy(formValid = isComplete, missingFields = fieldsMissing)
    postState(formState)
  }

  private fun updateMessageValidation(message: String) {
    val isInvalid = message.isBlank()
    val fieldsMissing = formState.missingFields.copy(messageMissing = isInvalid)
    updateFormState(fieldsMissing.isComplete(), fieldsMissing)
  }

  private fun resolvePreFilledForm(): PreFilledForm {
    return when {
      // A saved draft wins over the host-supplied prefill, and the empty form is used only when
      // neither has been set.
      datastore.contactFormDraft != emptyPreFilledForm() -> datastore.contactFormDraft
      datastore.preFilledForm != emptyPreFilledForm() -> datastore.preFilledForm
      else -> emptyPreFilledForm()
    }
  }

  private fun PreFilledForm.buildAttachmentMap(): Map<String, AttachmentsViewState> {
    val viewStates = mutableMapOf<String, AttachmentsViewState>()

    if (attachments.isNotEmpty()) {
      // Only the first MAX_ATTACHMENTS files are kept, and only those smaller than 10 MB
      resolveUrisToAttachmentUseCase.toAttachments(attachments)
          .take(MAX_ATTACHMENTS)
          .filter { it.documentFileCompat.size < 10485760L }
          .forEach { attachment ->
            viewStates[attachment.nameWithExtension] =
                AddedAttachment(AttachmentChange.Added(attachment))
          }
    }

    return viewStates
  }

  fun postViewState(viewState: ScreenAction) {
    actions.postValue(viewState)
  }

  /**
   * postValue may be called from any thread. LiveData delivers only the latest value if several
   * posts arrive before the main thread runs.
   */
  fun postState(viewState: State) {
    state.postValue(viewState)
  }
}
