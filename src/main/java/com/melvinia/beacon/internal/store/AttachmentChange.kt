/*
 * Describes one change to the set of attachments: a file was added, or a file was removed by name.
 */
package com.melvinia.beacon.internal.store

internal sealed class AttachmentChange {
    data class Added(val attachment: Attachment) :
        AttachmentChange()

    data class Deleted(val fileName: String) : AttachmentChange()
}
