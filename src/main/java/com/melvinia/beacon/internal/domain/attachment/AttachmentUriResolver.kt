package com.melvinia.beacon.internal.domain.attachment

import android.content.Context
import android.net.Uri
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
}
