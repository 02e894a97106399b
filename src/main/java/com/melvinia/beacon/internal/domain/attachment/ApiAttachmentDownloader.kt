/*
 * Fetches a conversation attachment through BeaconRemoteDataSource and writes the response body to
 * a temporary file, reporting to a DownloadCallback. The listener built in download hands each
 * body to saveResponse, which streams it to disk and ends in onDownloaded, or in onFailed on an
 * IOException. A remote onComplete reaches the caller as onCancelled, and a remote onError as
 * onFailed.
 */
package com.melvinia.beacon.internal.domain.attachment

import com.melvinia.beacon.internal.SingletonHolder
import com.melvinia.beacon.internal.api.BeaconRemoteDataSource
import com.melvinia.beacon.internal.extensions.cleanUpBeaconFolder
import com.melvinia.beacon.internal.model.BeaconAttachment
import java.io.File
import java.io.IOException
import okhttp3.ResponseBody
import okio.Okio

internal class ApiAttachmentDownloader(private val apiClient: BeaconRemoteDataSource) : AttachmentDownloader {

    override fun download(
        downloadFile: File,
        conversationId: String,
        attachment: BeaconAttachment,
        callback: DownloadCallback
    ) {
        apiClient.downloadAttachment(conversationId, attachment.id, object : BeaconRemoteDataSource.DownloadCallback {
            override fun onBody(body: ResponseBody) {
                saveResponse(downloadFile, attachment.filename, body, callback)
            }

            override fun onComplete() {
                callback.onCancelled()
            }

            override fun onError(throwable: Throwable) {
                callback.onFailed(throwable)
            }
        })
    }

    companion object : SingletonHolder<ApiAttachmentDownloader, BeaconRemoteDataSource>(::ApiAttachmentDownloader)

    fun saveResponse(fileDir: File, filename: String, body: ResponseBody, callback: DownloadCallback) {
        val beaconDir = fileDir.cleanUpBeaconFolder()

        // The file name and extension are guessed from the attachment's filename.
        val parts = when {
            // Only the first two pieces are used: "report.pdf" gives prefix "report" and suffix
            // ".pdf", while "ab" gives prefix "ab_" and suffix ".".
            filename.contains(".") -> filename.split(".")
            else -> listOf(filename, "")
        }

        /**
         * createTempFile inserts random characters between prefix and suffix and needs a prefix of
         * three characters at least, so a shorter one is padded.
         */
        val downloadedFile = File.createTempFile(parts[0].padEnd(3, '_'), ".${parts[1]}", beaconDir)

        try {
            val source = body.source()
            val sink = Okio.buffer(Okio.sink(downloadedFile))
            val buffer = sink.buffer()
            val bufferSize = (8 * 1024).toLong()

            var bytesRead: Long
            do {
                // read moves at most 8 KiB from the body into the sink's buffer and returns -1 at
                // end of stream; emit writes that buffer to the file on each turn, so memory use
                // stays bounded.
                bytesRead = source.read(buffer, bufferSize)
                sink.emit()
            } while (bytesRead > -1)

            sink.flush()
            sink.close()
            source.close()
            callback.onDownloaded(downloadedFile)

        } catch (e: IOException) {
            callback.onFailed(e)
        }
    }
}
