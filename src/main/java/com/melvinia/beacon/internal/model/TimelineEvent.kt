/*
 * Models four kinds of user activity as timeline events and turns them into ApiTimelineEvent
 * values for the API. Each event gets defaults at construction: a fixed type string, the current
 * time as text, and the shared URL kept in the companion. Conversion reads each event's fields by
 * subclass.
 */
package com.melvinia.beacon.internal.model

import org.threeten.bp.Instant

sealed class TimelineEvent {
    companion object {
        /**
         * Default url for every event built without one, read through getURL().
         */
        private var URL = "https://play.google.com/store/apps/details?id=com.melvinia.beacon"

        /**
         * The when is exhaustive over the sealed subclasses, so a new subclass needs its own
         * branch here; output keeps input order, and an empty list yields an empty list.
         */
        internal fun convertTimelineEventListForApi(
            events: List<TimelineEvent>
        ): List<ApiTimelineEvent> {
            val apiEvents = mutableListOf<ApiTimelineEvent>()

            events.forEach { event ->
                val apiEvent = when (event) {
                    is BeaconOpened -> ApiTimelineEvent(
                        event.type,
                        event.timestamp,
                        event.title,
                        event.url
                    )
                    is Search -> ApiTimelineEvent(
                        event.type,
                        event.timestamp,
                        event.type,
                        event.url,
                        event.query
                    )
                    is ChatStarted -> ApiTimelineEvent(
                        event.type,
                        event.timestamp,
                        event.title,
                        event.url
                    )
                    is ArticleViewed -> ApiTimelineEvent(
                        event.type,
                        event.timestamp,
                        event.title,
                        event.url
                    )
                }
                apiEvents.add(apiEvent)
            }

            return apiEvents
        }

        fun isoTimestamp(): String {
            // Instant.toString gives ISO-8601 in UTC ending in Z; as a default argument it runs
            // per construction, stamping creation time.
            return Instant.now().toString()
        }

        fun getURL() = URL
    }

    data class BeaconOpened(
        val type: String = "beacon-opened",
        val timestamp: String = isoTimestamp(),
        val title: String,
        val url: String = getURL()
    ) : TimelineEvent()

    data class Search(
        val type: String = "search",
        val timestamp: String = isoTimestamp(),
        val query: String,
        val url: String = getURL()
    ) : TimelineEvent()

    data class ChatStarted(
        val type: String = "chat-started",
        val timestamp: String = isoTimestamp(),
        val title: String,
        val url: String = getURL()
    ) : TimelineEvent()

    data class ArticleViewed(
        val type: String = "article-viewed",
        val timestamp: String = isoTimestamp(),
        val title: String,
        val url: String = getURL()
    ) : TimelineEvent()
}
