package com.melvinia.beacon.internal.domain.attachment

import android.content.Context
import android.net.Uri
import com.melvinia.beacon.internal.common.BeaconStringResolver
import com.melvinia.beacon.internal.document.DocumentFileCompat
import com.melvinia.beacon.internal.extensions.isContentScheme
import com.melvinia.beacon.internal.extensions.isFileScheme
import com.melvinia.beacon.internal.store.Attachment
import java.io.File

internal class AttachmentUriResolver(
    private val context: Context
) {

    private fun resolveSource(uri: Uri): DocumentFileCompat? {
        return when {
            // Only content and file schemes give a document; every other scheme gives null.
            uri.scheme == "content" -> DocumentFileCompat.fromUri(context, uri)
            uri.scheme == "file" -> DocumentFileCompat.fromFile(File(uri.path))
            else -> null
        }
    }

    fun toAttachments(uris: List<String>): List<Attachment> {
        return uris
            .map { Uri.parse(it) }
            .filter { uri -> uri.isContentScheme() || uri.isFileScheme() }
            .map { uri ->
                Attachment(
                    originalUri = uri.toString(),
                    documentFileCompat = resolveSource(uri)!!
                )
            }
    }

    /**
     * The picked file as an attachment, or null when its type is none that the help API takes or
     * it is 10 MB or more; refuse gets the message that says why.
     */
    fun toCheckedAttachment(uri: Uri, stringResolver: BeaconStringResolver, refuse: (String) -> Unit): Attachment? {
        val attachment = toAttachments(listOf(uri.toString())).firstOrNull() ?: return null
        val known = with(attachment) {
            isPdf || isImage || isSpreadsheet || isCode || isAudio || isArchive || isDocument || isText || isPresentation || isVideo
        }
        return when {
            !known -> null.also {
                refuse(stringResolver.getInvalidAttachmentExtensionText(attachment.nameWithExtension.substringAfterLast('.', "")))
            }
            attachment.documentFileCompat.size >= MAX_ATTACHMENT_SIZE -> null.also { refuse(stringResolver.getAttachmentSizeErrorText()) }
            else -> attachment
        }
    }

    private companion object {
        /** 10 MB, the most that the help API takes for one file. */
        const val MAX_ATTACHMENT_SIZE = 10485760L
    }
}
