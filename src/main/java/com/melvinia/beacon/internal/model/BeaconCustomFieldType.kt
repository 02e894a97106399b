package com.melvinia.beacon.internal.model

/**
 * The kinds of custom field a contact form can have; the names are the config's JSON values.
 */
@Suppress("EnumEntryName")
internal enum class BeaconCustomFieldType {
    /**
     * These lower-case names equal the JSON values, so an entry must not be renamed.
     */
    dropdown,
    date,
    singleline,
    number,
    multiline
}
