package com.melvinia.beacon.internal.model

/**
 * Who or what wrote a thread of a conversation; the names are the API's JSON values.
 */
@Suppress("EnumEntryName")
internal enum class BeaconConversationType {
    /**
     * These lower-case names equal the JSON values, so an entry must not be renamed.
     */
    customer,
    message,
    reply,
    chat,
    note
}
