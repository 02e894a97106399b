/*
 * Formats a byte count as a short readable size using 1024-based units.
 */
package com.melvinia.beacon.internal.domain.attachment

import java.text.DecimalFormat
import kotlin.math.log10
import kotlin.math.pow

internal object AttachmentSizeFormatter {

    private var BASE = 1024L
    private val UNITS = arrayOf("B", "kB", "MB", "GB", "TB")

    fun format(size: Long): String {
        if (size <= 0) return "0"
        // Counts whole powers of 1024: 1536 gives 1 group, so 1536/1024 prints "1.5 kB".
        val digitGroups = (log10(size.toDouble()) / log10(BASE.toDouble())).toInt()

        return DecimalFormat("#,##0.#")
            .format(size / BASE.toDouble().pow(digitGroups.toDouble())) + " " + UNITS[digitGroups]
    }
}
