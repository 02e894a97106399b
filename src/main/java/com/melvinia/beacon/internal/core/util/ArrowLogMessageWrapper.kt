package com.melvinia.beacon.internal.core.util

/**
 * Frames a developer message with arrows so it stands out in logcat, split into lines short
 * enough for one log entry each.
 */
class ArrowLogMessageWrapper(private val maxLineLength: Int = 1000) {

    fun wrap(msg: String): Iterable<String> {
        // chunked gives nothing for an empty line, so ifEmpty keeps it as one empty entry. For
        // example, 2500 characters make 1000, 1000 and 500.
        val lines = msg.lines().flatMap { it.chunked(maxLineLength).ifEmpty { listOf("") } }
        return listOf(ARROWS) + lines.map { "$ARROW $it" } + listOf(ARROWS)
    }

    private companion object {
        const val ARROW = "==>"
        const val ARROWS = "=============================================================="
    }
}
