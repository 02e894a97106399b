/*
 * Declares a FileProvider for attachments whose companion exposes a fixed authority string.
 */
package com.melvinia.beacon.internal.common

import android.support.v4.content.FileProvider

/**
 * FileProvider used for attachments.
 */
class BeaconFileProvider : FileProvider() {

    companion object {
        internal val authority: String
            get() = ".hs.beacon.attachmentsProvider"
    }
}
