/*
 * Contract for fetching one conversation attachment to a given file location, with results
 * delivered through a DownloadCallback rather than returned.
 */
package com.melvinia.beacon.internal.domain.attachment

import com.melvinia.beacon.internal.model.BeaconAttachment
import java.io.File
import java.io.IOException

internal interface AttachmentDownloader {
    @Throws(IOException::class)
    fun download(
        downloadFile: File,
        conversationId: String,
        attachment: BeaconAttachment,
        callback: DownloadCallback
    )
}
