/*
 * Models each state of the contact form screen: loading, a loaded form with its options and
 * validation, attachment events, sending, and failures. The loaded form keeps the agents, custom
 * fields and attachments keyed by name. Each error variant carries its cause through the
 * InitFailure base.
 */
package com.melvinia.beacon.internal.store

import com.melvinia.beacon.internal.core.model.BeaconContactForm
import com.melvinia.beacon.internal.model.BeaconAgent
import com.melvinia.beacon.internal.model.BeaconCustomField
import com.melvinia.beacon.model.PreFilledForm

internal sealed class FormState : State() {

    object Loading : FormState()

    data class Form(
        val agents: List<BeaconAgent>,
        val customFields: List<BeaconCustomField>,
        val formOptions: BeaconContactForm,
        val attachments: Map<String, AttachmentsViewState>,
        val missingFields: MissingFields,
        val formValid: Boolean,
        val prefill: PreFilledForm,
        val customFieldValues: MutableMap<Int, String> = mutableMapOf()
    ) : FormState() {

        /**
         * Counts only attachments in the AddedAttachment state and ignores other states; for
         * example, three entries with two added attachments give 2.
         */
        fun countFileAttachments(): Int {
            val attachedFiles = mutableMapOf<String, AttachmentsViewState>()

            val attachmentsTypeFile = attachments.entries.filter { entry ->
                entry.value is AttachmentsViewState.AddedAttachment
            }.map { entry ->
                attachedFiles[entry.key] = entry.value
            }

            return attachmentsTypeFile.size
        }
    }

    class AttachmentSelected(
        val attachmentFileName: String
    ) : FormState()

    /**
     * These four failures differ only by type, so screens can tell which step failed.
     */
    class FormError(error: Throwable) : InitFailure(error)
    class AttachmentError(error: Throwable) : InitFailure(error)
    class SendError(error: Throwable) : InitFailure(error)
    class LoadError(error: Throwable) : InitFailure(error)

    object MessageSent : FormState()
    class AttachmentUploadError(val fileName: String) : FormState()
}
