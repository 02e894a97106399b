package com.melvinia.beacon.internal.domain.timeline

import com.melvinia.beacon.internal.model.TimelineEvent

/**
 * Buffer of recorded timeline events; getLatest returns at most the newest MAX_SIZE of them.
 */
internal object TimelineEventBuffer {
    /**
     * A limit on what getLatest returns only; add never evicts, so the set keeps growing until
     * clear is called.
     */
    private const val MAX_SIZE = 15
    private val recentEvents: LinkedHashSet<TimelineEvent> = linkedSetOf()

    fun clear() {
        this.recentEvents.clear()
    }

    fun add(activity: TimelineEvent) {
        // LinkedHashSet ignores an event equal to one already stored, and the earlier position is
        // kept.
        recentEvents.add(activity)
    }

    fun getLatest() =
        recentEvents.run {
            val size = this.size

            when {
                // Skips the oldest entries in insertion order, e.g. 20 events drop 5 and return
                // the newest 15.
                size > MAX_SIZE -> this.drop(size - MAX_SIZE)
                else -> toList()
            }
        }
}
