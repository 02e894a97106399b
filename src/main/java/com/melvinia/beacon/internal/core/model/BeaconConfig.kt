/*
 * Holds a beacon's settings and merges local overrides into them. withOverrides copies this
 * config, and each non-null override replaces the API value for messaging, docs, color, chat and
 * the contact form flags. Chat is also gated by a feature flag. A config counts as valid unless
 * its id is the invalid sentinel that invalidBeacon uses.
 */
package com.melvinia.beacon.internal.core.model

import com.melvinia.beacon.internal.core.util.FeatureFlags
import com.melvinia.beacon.model.BeaconConfigOverrides

data class BeaconConfig(
    val id: String,
    val name: String,
    val display: Display = defaultDisplay(),
    val docsEnabled: Boolean = false,
    val messagingEnabled: Boolean = false,
    val messaging: BeaconMessaging = invalidBeaconMessaging(),
    val labels: Labels = invalidLabels()
) {
    /**
     * Validity depends only on the id, so any other id passes, including an empty one.
     */
    val isValid: Boolean
        get() = INVALID_BEACON_ID != id


    /**
     * Returns a new copy and leaves this instance unchanged.
     */
    fun withOverrides(
        featureFlags: FeatureFlags,
        configOverrides: BeaconConfigOverrides
    ) = applyLocalOverrides(
        featureFlags,
        configOverrides,
        this
    )

    private fun applyLocalOverrides(
        featureFlags: FeatureFlags,
        configOverrides: BeaconConfigOverrides,
        configFromApi: BeaconConfig
    ): BeaconConfig {

        // A null override keeps the API value: override null with API true gives true, and
        // override false gives false.
        val messagingEnabled: Boolean = configOverrides.messagingEnabled ?: configFromApi.messagingEnabled
        val docsEnabled: Boolean = configOverrides.docsEnabled ?: configFromApi.docsEnabled
        val color: String = configOverrides.color ?: configFromApi.display.color

        // The id, name, labels, showPoweredBy, expectedResponseTime and authType carry over from
        // the API config unchanged.
        return configFromApi.copy(
            display = Display(
                color = color,
                showPoweredBy = configFromApi.display.showPoweredBy
            ),
            docsEnabled = docsEnabled,
            messagingEnabled = messagingEnabled,
            messaging = BeaconMessaging(
                expectedResponseTime = configFromApi.messaging.expectedResponseTime,
                authType = configFromApi.messaging.authType,
                chatEnabled = isChatEnabled(featureFlags, configOverrides, configFromApi),
                contactForm = applyLocalContactFormOverrides(
                    configOverrides.contactForm,
                    configFromApi.messaging.contactForm
                )
            )
        )
    }

    private fun isChatEnabled(
        featureFlags: FeatureFlags,
        configOverrides: BeaconConfigOverrides,
        configFromApi: BeaconConfig
    ) =
        if (featureFlags.isChatEnabled()) {
            // With the feature flag off, this is skipped and chat is false even when the override
            // says true.
            configOverrides.chatEnabled ?: configFromApi.messaging.chatEnabled
        } else { false }

    /**
     * A null override object leaves every field exactly as in the API form.
     */
    private fun applyLocalContactFormOverrides(
        contactOverrides: BeaconContactForm?,
        contactFormFromApi: BeaconContactForm
    ): BeaconContactForm {

        val showName = contactOverrides?.showName ?: contactFormFromApi.showName
        val showSubject = contactOverrides?.showSubject ?: contactFormFromApi.showSubject
        val showGetInTouch = contactOverrides?.showGetInTouch ?: contactFormFromApi.showGetInTouch

        return contactFormFromApi.copy(
            showName = showName,
            showSubject = showSubject,
            allowAttachments= contactOverrides?.allowAttachments
                ?: contactFormFromApi.allowAttachments,
            customFieldsEnabled = contactOverrides?.customFieldsEnabled
                ?: contactFormFromApi.customFieldsEnabled,
            showGetInTouch = showGetInTouch
        )
    }

}

const val INVALID_BEACON_ID = "invalid_beacon_id"

/**
 * Its other fields take their defaults, and isValid returns false for it.
 */
fun invalidBeacon() = BeaconConfig(id = INVALID_BEACON_ID, name = "")
