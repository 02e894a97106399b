/*
 * Builds blank starting values for the form: a MissingFields with every flag false and no entries,
 * and an empty FormState.Form whose contact form starts invalid.
 */
package com.melvinia.beacon.internal.store

import com.melvinia.beacon.internal.core.model.invalidBeaconContactForm
import com.melvinia.beacon.model.emptyPreFilledForm

internal fun noMissingFields() = MissingFields(false, false, false, false, emptyList())

/**
 * Arguments are positional, so they must follow the parameter order of FormState.Form.
 */
internal fun emptyFormState() = FormState.Form(
    emptyList(),
    emptyList(),
    invalidBeaconContactForm(),
    emptyMap(),
    noMissingFields(),
    false,
    emptyPreFilledForm()
)

// Collects the attachments of all entries that are in the added state.
internal fun Map<String, AttachmentsViewState>.getAddedAttachments() =
    filter { it.value is AttachmentsViewState.AddedAttachment }
        .map { (it.value as AttachmentsViewState.AddedAttachment).attachmentState as AttachmentChange.Added }
        .map { it.attachment }
