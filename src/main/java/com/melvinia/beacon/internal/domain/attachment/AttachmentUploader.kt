/*
 * Uploads attachments one after another through BeaconRemoteDataSource, each read fully into
 * memory and sent as a multipart "file" part named by its nameWithExtension. uploadAttachments
 * collects the returned strings in input order. The first upload that throws stops the loop and is
 * rethrown as an AttachmentException for that attachment, and the strings gathered so far are not
 * returned.
 */
package com.melvinia.beacon.internal.domain.attachment

import android.net.Uri
import com.melvinia.beacon.internal.api.BeaconRemoteDataSource
import com.melvinia.beacon.internal.document.DocumentFileCompat
import com.melvinia.beacon.internal.store.Attachment
import java.io.File
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

internal class AttachmentUploader(
    private val apiClient: BeaconRemoteDataSource
) {

    private fun createRequestBody(
        fileUri: Uri,
        docFile: DocumentFileCompat
    ): RequestBody {
        // Read through the document, which opens content and file URIs alike.
        val bytes = docFile.openInputStream().use { it.readBytes() }
        return RequestBody.create(MediaType.parse(docFile.type), bytes)
    }

    suspend fun uploadAttachments(attachments: List<Attachment>): List<String> {
        val uploaded = mutableListOf<String>()

        attachments.forEach { attachment: Attachment ->
            val uri: Uri = Uri.parse(attachment.originalUri)
            val requestBody = createRequestBody(uri, attachment.documentFileCompat)
            val multiPartBody = MultipartBody.Part.createFormData(
                "file",
                attachment.nameWithExtension,
                requestBody
            )

            // Only the API call is wrapped; a failure while reading the file in createRequestBody
            // escapes without being turned into AttachmentException.
            try {
                val token = apiClient.uploadAttachment(
                    attachment = attachment,
                    file = multiPartBody
                )
                uploaded.add(token)
            } catch (e: Throwable) {
                throw AttachmentException(attachment)
            }
        }

        return uploaded
    }
}
