/*
 * Contact form screen states: idle, an editable form with options, message, attachments, validity
 * and draft, submitting, send error and sent.
 */
package com.melvinia.beacon.internal.store

import com.melvinia.beacon.internal.core.model.BeaconContactForm

internal sealed class ContactFormState : State() {
  object Idle : ContactFormState()

  data class Form(
    val formOptions: BeaconContactForm,
    val message: String,
    val attachments: Map<String, AttachmentsViewState>,
    val formValid: Boolean,
    val draft: String,
  ) : ContactFormState() {

    /**
     * Only added attachments count; any other view states in the map are skipped.
     */
    fun countAttachments() = attachments.values.count {
      it is AttachmentsViewState.AddedAttachment
    }
  }

  object Submitting : ContactFormState()
  class SubmitError(error: Throwable) : InitFailure(error)
  object Sent : ContactFormState()
}
