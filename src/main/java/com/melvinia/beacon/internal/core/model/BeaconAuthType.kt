package com.melvinia.beacon.internal.core.model

/**
 * How the customer is identified to the help API: basic sends the install id, secure the
 * signature of a logged-in user. The names are the config's JSON values.
 */
@Suppress("EnumEntryName")
enum class BeaconAuthType {
    /**
     * These names must stay lower-case to match the config's JSON values.
     */
    basic,
    secure
}
