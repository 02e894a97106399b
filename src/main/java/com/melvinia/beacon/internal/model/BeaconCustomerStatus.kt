package com.melvinia.beacon.internal.model

/**
 * Whether the help API knows the customer: NOT_CREATED means the customer must be identified
 * again on the next message.
 */
internal enum class BeaconCustomerStatus {
    /**
     * CREATED and UPDATED both mean the help API knows the customer.
     */
    CREATED,
    UPDATED,
    NOT_CREATED
}
