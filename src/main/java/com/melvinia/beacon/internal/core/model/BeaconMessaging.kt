/*
 * Groups messaging settings, and invalidBeaconMessaging builds one with an empty response time,
 * basic auth, chat off and an all-false contact form.
 */
package com.melvinia.beacon.internal.core.model

data class BeaconMessaging(
    val expectedResponseTime: String,
    val authType: BeaconAuthType = BeaconAuthType.basic,
    val chatEnabled: Boolean = false,
    val contactForm: com.melvinia.beacon.internal.core.model.BeaconContactForm =
        invalidBeaconContactForm()
)

fun invalidBeaconMessaging() = BeaconMessaging(expectedResponseTime = "")
