/*
 * Holds a single customer status value as its only property, named status.
 */
package com.melvinia.beacon.internal.model

internal data class BeaconCustomerStatusApi(
    val status: BeaconCustomerStatus
)
