/*
 * Lists which contact form parts are shown or allowed, and invalidBeaconContactForm gives one with
 * all five flags false.
 */
package com.melvinia.beacon.internal.core.model

data class BeaconContactForm(
    val showName: Boolean,
    val showSubject: Boolean,
    val allowAttachments: Boolean,
    val customFieldsEnabled: Boolean,
    val showGetInTouch: Boolean
)

fun invalidBeaconContactForm() = BeaconContactForm(
    showName = false,
    showSubject = false,
    allowAttachments = false,
    customFieldsEnabled = false,
    showGetInTouch = false
)
