package com.melvinia.beacon.internal.extensions

import android.net.Uri
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.TextView
import com.melvinia.beacon.internal.document.DocumentFileCompat
import java.io.File

private const val FADE_IN_MILLIS = 300L
private const val BEACON_FOLDER = "beacon"

fun View.show() {
    visibility = View.VISIBLE
}

fun View.hide() {
    visibility = View.GONE
}

/**
 * Makes the view visible and fades it in from transparent.
 */
fun View.fadeIn() {
    // Alpha is zeroed before showing, so the view never appears at full opacity ahead of the fade.
    alpha = 0f
    show()
    animate().alpha(1f).setDuration(FADE_IN_MILLIS).start()
}

/**
 * Calls afterTextChanged with the new text after each edit.
 */
fun TextView.afterTextChanged(afterTextChanged: (Editable) -> Unit) {
    addTextChangedListener(object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
        override fun afterTextChanged(s: Editable) = afterTextChanged.invoke(s)
    })
}

/**
 * The beacon folder inside this (cache) folder, emptied of earlier downloads and created if
 * missing.
 */
fun File.cleanUpBeaconFolder(): File {
    val folder = File(this, BEACON_FOLDER)
    // Everything already in the folder is deleted first, so each call starts from an empty folder.
    folder.deleteRecursively()
    folder.mkdirs()
    return folder
}

fun Uri.isContentScheme() = "content" == scheme

fun Uri.isFileScheme() = "file" == scheme

/**
 * The document's name, with its extension added when the name has none.
 */
val DocumentFileCompat.nameWithExtension: String
    get() {
        val name = name ?: ""
        val extension = extension
        // Example: "report" with pdf gives "report.pdf"; "Report.PDF" stays as is; no extension
        // keeps the name.
        return if (extension.isNullOrEmpty() || name.endsWith(".$extension", ignoreCase = true)) name
        else "$name.$extension"
    }
