/*
 * Wraps an attached file's original URI together with its DocumentFileCompat and sorts it into
 * kinds by matching the extension of its name against fixed lists in the companion object. Each
 * is-flag is recomputed on every read: it fetches nameWithExtension from the document wrapper and
 * passes the matching list to isExtensionValid. The flags do not exclude one another. create
 * builds an instance from a HandledAttachment, and equality and hashing use both constructor
 * values.
 */
package com.melvinia.beacon.internal.store

import com.melvinia.beacon.internal.document.DocumentFileCompat
import com.melvinia.beacon.internal.extensions.HandledAttachment
import com.melvinia.beacon.internal.extensions.isExtensionValid
import com.melvinia.beacon.internal.extensions.nameWithExtension

/**
 * An attached file, classified by the extension of its name.
 */
internal class Attachment(
    val originalUri: String,
    val documentFileCompat: DocumentFileCompat
) {

    /**
     * Read through the wrapper on every access, so every flag below follows the wrapper's current
     * name.
     */
    val nameWithExtension: String
        get() = documentFileCompat.nameWithExtension

    val isPdf: Boolean
        get() = nameWithExtension.isExtensionValid(pdfExtensions)

    val isImage: Boolean
        get() = nameWithExtension.isExtensionValid(imageExtensions)

    val isSpreadsheet: Boolean
        get() = nameWithExtension.isExtensionValid(spreadsheetExtensions)

    val isCode: Boolean
        get() = nameWithExtension.isExtensionValid(codeExtensions)

    /**
     * The ogg extension appears in this list and in the video list, so a file named clip.ogg
     * reports true for both isAudio and isVideo.
     */
    val isAudio: Boolean
        get() = nameWithExtension.isExtensionValid(audioExtensions)

    val isArchive: Boolean
        get() = nameWithExtension.isExtensionValid(archiveExtensions)

    val isDocument: Boolean
        get() = nameWithExtension.isExtensionValid(documentExtensions)

    val isText: Boolean
        get() = nameWithExtension.isExtensionValid(textExtensions)

    val isPresentation: Boolean
        get() = nameWithExtension.isExtensionValid(presentationExtensions)

    val isVideo: Boolean
        get() = nameWithExtension.isExtensionValid(videoExtensions)

    /**
     * Two attachments are equal only when the URI strings and the document wrappers are both
     * equal; the name-based flags play no part.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other is Attachment) {
            return this.originalUri == other.originalUri &&
                this.documentFileCompat == other.documentFileCompat
        }

        return false
    }

    /**
     * Combines the same two values as equals using the usual multiply-by-31 step, so equal
     * attachments always produce the same hash.
     */
    override fun hashCode(): Int {
        var result = originalUri.hashCode()
        result = 31 * result + documentFileCompat.hashCode()
        return result
    }

    override fun toString(): String {
        return "Attachment(originalUri=$originalUri, documentFileCompat=$documentFileCompat)"
    }

    companion object {
        private val spreadsheetExtensions = listOf("xls", "xlsm", "xlsx")
        private val pdfExtensions = listOf("pdf")
        private val imageExtensions = listOf("png", "jpeg", "jpg", "bmp")
        private val codeExtensions = listOf(
            "asp", "aspx", "axd", "asx", "asmx", "ashx", "c", "cpp", "css", "cfm", "yaws", "swf",
            "h", "html", "htm", "xhtml", "jhtml", "jsp", "jspx", "wss", "do", "action", "js", "pl",
            "php", "php4", "php4", "phtml", "py", "rb", "rhtml", "shtml", "xml", "rss", "svg",
            "cgi", "dll", "sh", "swift", "vb", "cs", "class", "kava"
        )
        private val audioExtensions = listOf(
            "aif", "cda", "mid", "midi", "mp3", "mpa", "ogg", "wav", "wma", "wpl"
        )
        private val archiveExtensions = listOf("zip", "tgz", "rar", "7z")
        private val documentExtensions = listOf("doc", "docx")
        private val textExtensions = listOf("txt")
        private val presentationExtensions = listOf("ppt", "pptx")
        private val videoExtensions = listOf(
            "flv", "mov", "ogg", "ogv", "gif", "avi", "wmv", "mp4", "mpg", "mpeg", "3gp"
        )

        /**
         * The URI is stored as its string form, so two handled attachments whose URIs print the
         * same and whose docFile values are equal produce equal Attachments.
         */
        fun create(handledAttachment: HandledAttachment): Attachment {
            return Attachment(
                handledAttachment.originalUri.toString(),
                handledAttachment.docFile
            )
        }
    }
}
