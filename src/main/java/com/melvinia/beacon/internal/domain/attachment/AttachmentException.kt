/*
 * Throwable carrying the Attachment whose upload failed, thrown by AttachmentUploader.
 */
package com.melvinia.beacon.internal.domain.attachment

import com.melvinia.beacon.internal.store.Attachment

internal class AttachmentException(val attachment: Attachment) : Throwable()
