/*
 * Pairs an attachment's source Uri with a DocumentFileCompat for it.
 */
package com.melvinia.beacon.internal.extensions

import android.net.Uri
import com.melvinia.beacon.internal.document.DocumentFileCompat

data class HandledAttachment(val originalUri: Uri, val docFile: DocumentFileCompat)
