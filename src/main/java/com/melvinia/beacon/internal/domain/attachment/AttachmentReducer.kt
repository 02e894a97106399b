/*
 * Turns attachment events into AttachmentsViewState updates, each handed to a caller-supplied
 * reducer together with the attachment's filename. dispatch routes OpenThreadAttachment to a
 * DownloadThreadAttachment state. It routes DownloadThreadAttachment to a download through the
 * AttachmentDownloader, whose callbacks later push DownloadedThreadAttachment,
 * DownloadingThreadAttachment or DownloadingError. Any other action is ignored.
 */
package com.melvinia.beacon.internal.domain.attachment

import com.melvinia.beacon.internal.store.Action
import com.melvinia.beacon.internal.store.AttachmentEvent
import com.melvinia.beacon.internal.store.AttachmentsViewState
import java.io.File

internal class AttachmentReducer(private val service: AttachmentDownloader) {

    private fun handleDownloadRequest(
        action: AttachmentEvent.DownloadThreadAttachment,
        reducer: (AttachmentsViewState, String) -> Unit
    ) {
        val conversationId = action.conversationId
        val attachment = action.attachment
        val conversationFilename = attachment.filename

        // The callback captures the attachment and its filename, so later results are reported
        // under the same filename as the request; onCancelled yields DownloadingThreadAttachment,
        // not a finished state.
        val callback = object : DownloadCallback {
            override fun onDownloaded(downloadedFile: File) {
                reducer(
                    AttachmentsViewState.DownloadedThreadAttachment(
                        attachment = attachment,
                        downloadedFile = downloadedFile
                    ),
                    conversationFilename
                )
            }

            override fun onCancelled() {
                reducer(
                    AttachmentsViewState.DownloadingThreadAttachment(attachment),
                    conversationFilename
                )
            }

            override fun onFailed(throwable: Throwable) {
                reducer(
                    AttachmentsViewState.DownloadingError(throwable),
                    conversationFilename
                )
            }
        }

        // action.cacheDir is passed as the download location; the reducer is not called here, only
        // from the callback.
        service.download(
            action.cacheDir,
            conversationId,
            attachment,
            callback
        )
    }

    private fun handleDownloadFinished(
        action: AttachmentEvent.OpenThreadAttachment,
        reducer: (AttachmentsViewState, String) -> Unit
    ) {
        // No download starts here; the state only records the conversation id and attachment for
        // whoever consumes it.
        reducer(
            AttachmentsViewState.DownloadThreadAttachment(
                conversationId = action.conversationId,
                attachment = action.attachment
            ),
            action.attachment.filename
        )
    }

    fun dispatch(
        action: Action,
        reducer: (AttachmentsViewState, String) -> Unit
    ) {
        when (action) {
            is AttachmentEvent.OpenThreadAttachment -> handleDownloadFinished(action, reducer)
            is AttachmentEvent.DownloadThreadAttachment -> handleDownloadRequest(action, reducer)
        }
    }

    companion object
}
