/*
 * Attachment states as State subtypes: Clear and LimitReached hold no data, the download states
 * carry the attachment, the conversation id, the local file or the error, and added or deleted
 * entries wrap an AttachmentChange.
 */
package com.melvinia.beacon.internal.store

import com.melvinia.beacon.internal.model.BeaconAttachment
import java.io.File

internal sealed class AttachmentsViewState : State() {
    object Clear : AttachmentsViewState()

    /**
     * The form already holds as many attachments as it may.
     */
    object LimitReached : AttachmentsViewState()

    data class DownloadThreadAttachment(
        val conversationId: String,
        val attachment: BeaconAttachment
    ) : AttachmentsViewState()

    data class DownloadedThreadAttachment(
        val attachment: BeaconAttachment,
        val downloadedFile: File
    ) : AttachmentsViewState()

    data class DownloadingThreadAttachment(
        val attachment: BeaconAttachment
    ) : AttachmentsViewState()

    data class DownloadingError(
        val throwable: Throwable
    ) : AttachmentsViewState()

    /**
     * getAddedAttachments casts attachmentState to AttachmentChange.Added, so an AddedAttachment
     * holding any other change makes that cast throw.
     */
    data class AddedAttachment(val attachmentState: AttachmentChange) :
        AttachmentsViewState()

    data class DeletedAttachment(
        val attachmentState: AttachmentChange
    ) : AttachmentsViewState()

    data class DeleteAttachmentError protected constructor(
        var error: Throwable
    ) : AttachmentsViewState()
}
