/*
 * Actions about attachments: an attachment was just added, along with the new total; a thread
 * attachment should be downloaded into a cache directory or opened; or a file should be deleted by
 * name. The data classes get generated equality. OpenThreadAttachment defines its own equality
 * over the conversation id and the attachment.
 */
package com.melvinia.beacon.internal.store

import com.melvinia.beacon.internal.model.BeaconAttachment
import java.io.File

internal sealed class AttachmentEvent : Action() {
    internal data class AttachmentAdded(
        val totalAttachments: Int,
        val attachment: Attachment
    ) : AttachmentEvent()

    internal data class DownloadThreadAttachment(
        val conversationId: String,
        val attachment: BeaconAttachment,
        val cacheDir: File
    ) : AttachmentEvent()

    /**
     * Both properties are lateinit with private setters, so equals, hashCode and toString throw
     * UninitializedPropertyAccessException if either property is read before it has been assigned.
     */
    class OpenThreadAttachment protected constructor() : AttachmentEvent() {
        lateinit var conversationId: String
            private set
        lateinit var attachment: BeaconAttachment
            private set

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other is OpenThreadAttachment) {
                return this.conversationId == other.conversationId &&
                    this.attachment == other.attachment
            }

            return false
        }

        override fun hashCode(): Int {
            var result = conversationId.hashCode()
            result = 31 * result + attachment.hashCode()
            return result
        }

        override fun toString(): String {
            return "OpenThreadAttachment(conversationId=$conversationId, attachment=$attachment)"
        }
    }

    internal data class DeleteAttachment(val fileName: String) :
        AttachmentEvent()
}
