/*
 * Declares the state a Beacon setup keeps: identity, push registration, form drafts, feature
 * overrides and the fetched config, along with read-only views of that state. RemoteDataSourceImpl
 * writes config and reads beaconId, configWithOverrides and contactFormOptions to decide when to
 * refetch and whether to load custom fields.
 */
package com.melvinia.beacon

import com.melvinia.beacon.internal.core.model.BeaconAuthType
import com.melvinia.beacon.internal.core.model.BeaconConfig
import com.melvinia.beacon.internal.core.model.BeaconContactForm
import com.melvinia.beacon.internal.core.model.BeaconScreenSelector
import com.melvinia.beacon.internal.core.model.Display
import com.melvinia.beacon.model.BeaconConfigOverrides
import com.melvinia.beacon.model.BeaconUser
import com.melvinia.beacon.model.PreFilledForm
import com.melvinia.beacon.model.SuggestedArticle
import java.io.IOException

@Suppress("TooManyFunctions")
interface BeaconDatastore {
    var appId: String
    var beaconId: String
    var logsEnabled: Boolean
    var email: String
    var name: String
    var installId: String
    var signature: String
    var isVisitor: Boolean
    var pushToken: String
    var pushTokenRegistered: Boolean
    /**
     * Reading this may throw IOException, as may reading beaconSelectedScreen, contactFormDraft
     * and suggestionArticles, so callers must handle that failure.
     */
    @get:Throws(IOException::class)
    var preFilledForm: PreFilledForm
    var shouldIdentifyCustomer: Boolean
    var beaconConfigOverrides: BeaconConfigOverrides
    @get:Throws(IOException::class)
    var beaconSelectedScreen: BeaconScreenSelector
    @get:Throws(IOException::class)
    var contactFormDraft: PreFilledForm
    @get:Throws(IOException::class)
    var suggestionArticles: List<SuggestedArticle>
    var userAttributes: Map<String, String>
    var overrideChatEnabled: Boolean
    var overrideDocsEnabled: Boolean
    var overrideMessagingEnabled: Boolean

    val beaconUser: BeaconUser
    val chatEnabled: Boolean
    /**
     * RemoteDataSourceImpl reads this right after assigning config and compares its id with
     * beaconId to judge whether the cached config is stale.
     */
    val configWithOverrides: BeaconConfig
    val displayOptions: Display
    val contactFormOptions: BeaconContactForm
    val authType: BeaconAuthType
    val isLoggedIn: Boolean
    val docsEnabled: Boolean
    val messagingEnabled: Boolean

    fun clear()
    fun logout()
    fun clearPrefilledForm()
    fun setInitialValues()
    fun clearContactFormDraft()

    /**
     * RemoteDataSourceImpl assigns this only with a config whose isValid is true.
     */
    var config: BeaconConfig
}
