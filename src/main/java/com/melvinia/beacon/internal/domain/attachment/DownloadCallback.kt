/*
 * Receives the outcome of an attachment download: file, cancellation or error.
 */
package com.melvinia.beacon.internal.domain.attachment

import java.io.File

internal interface DownloadCallback {
    fun onDownloaded(downloadedFile: File)
    fun onCancelled()
    fun onFailed(throwable: Throwable)
}
