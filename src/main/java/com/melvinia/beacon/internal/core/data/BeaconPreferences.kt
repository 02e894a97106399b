/*
 * Persists Beacon SDK state in one private SharedPreferences file. Plain strings and booleans are
 * stored directly, while structured values are stored as JSON through a Moshi instance that also
 * converts suggested articles. There is no in-memory cache: every getter reads from prefs again,
 * and setters write through with apply(), except the config setter and clear(), which use
 * commit(). The config-derived flags near the end merge the stored config, the stored overrides
 * and the feature flags on each read. The constructor calls setInitialValues so an install id
 * exists before first use, and clear and logout call it again after wiping state.
 */
package com.melvinia.beacon.internal.core.data

import com.melvinia.beacon.internal.core.model.BeaconAuthType
import com.melvinia.beacon.internal.core.model.BeaconConfig
import com.melvinia.beacon.internal.core.model.BeaconContactForm
import com.melvinia.beacon.internal.core.model.BeaconScreenSelector
import com.melvinia.beacon.internal.core.model.Display
import com.melvinia.beacon.internal.core.model.invalidBeacon
import com.melvinia.beacon.internal.core.util.FeatureFlags
import com.melvinia.beacon.model.BeaconConfigOverrides
import com.melvinia.beacon.model.BeaconUser
import com.melvinia.beacon.model.PreFilledForm
import com.melvinia.beacon.model.SuggestedArticle
import com.melvinia.beacon.model.emptyBeaconConfigOverrides
import com.melvinia.beacon.model.emptyPreFilledForm
import java.util.HashMap
import java.util.UUID

class BeaconPreferences(
    context: android.content.Context,
    private val featureFlags: FeatureFlags
) : com.melvinia.beacon.BeaconDatastore {

    private val BEACON_ID = "com.melvinia.beacon.BEACON_ID"
    private val LOGS_ENABLED = "com.melvinia.beacon.LOGS_ENABLED"
    private val EMAIL = "com.melvinia.beacon.EMAIL"
    private val NAME = "com.melvinia.beacon.NAME"
    private val IS_VISITOR = "com.melvinia.beacon.IS_VISITOR"
    private val PREFS_FILENAME = "com.melvinia.beacon.prefs"
    private val SIGNATURE = "com.melvinia.beacon.SIGNATURE"
    private val INSTALL_ID = "com.melvinia.beacon.INSTALL_ID"
    private val USER_ATTRIBUTES = "com.melvinia.beacon.USER_ATTRIBUTES"
    private val SHOULD_IDENTIFY_CUSTOMER = "com.melvinia.beacon.SHOULD_IDENTIFY_CUSTOMER"
    private val APP_ID = "com.melvinia.beacon.APP_ID"
    private val PUSH_TOKEN = "com.melvinia.beacon.PUSH_TOKEN"
    private val PUSH_TOKEN_REGISTERED = "com.melvinia.beacon.PUSH_TOKEN_REGISTERED"
    private val PREFILL_FORM = "com.melvinia.beacon.PREFILL_FORM"
    private val CONFIG_OVERRIDES = "com.melvinia.beacon.CONFIG_OVERRIDES"
    private val CONFIG = "com.melvinia.beacon.CONFIG"
    private val BEACON_SCREEN_SELECTOR = "com.melvinia.beacon.BEACON_SCREEN_SELECTOR"
    private val ARTICLE_SUGGESTION_OVERRIDES =
        "com.melvinia.beacon.ARTICLE_SUGGESTION_WITH_LINK_SUPPORT_OVERRIDES"
    private val SAVED_CONTACT_FORM_DRAFT = "com.melvinia.beacon.SAVED_CONTACT_FORM_DRAFT"

    /**
     * Every key declared above is stored in this single MODE_PRIVATE file named by PREFS_FILENAME.
     */
    private val prefs: android.content.SharedPreferences =
        context.getSharedPreferences(PREFS_FILENAME, android.content.Context.MODE_PRIVATE)
    /**
     * Registering SuggestedArticleAdapter lets Moshi read and write the SuggestedArticle variants
     * through one flat JSON shape. The other JSON-backed properties use whatever adapters Moshi
     * resolves for their types.
     */
    private val moshi: com.squareup.moshi.Moshi =
        com.squareup.moshi.Moshi.Builder()
            .add(SuggestedArticleAdapter())
            .build()

    /**
     * Property initializers and init blocks run in declaration order, so prefs and moshi are
     * already built when this runs.
     */
    init {
        setInitialValues()
    }

    /**
     * getString is nullable in its Java signature. The elvis makes both a missing key and a stored
     * null read as an empty string; the other String properties follow the same pattern.
     */
    override var beaconId: String
        get() = prefs.getString(BEACON_ID, "") ?: ""
        set(value) {
            prefs.edit().putString(BEACON_ID, value).apply()
        }

    override var email: String
        get() = prefs.getString(EMAIL, "") ?: ""
        set(value) {
            prefs.edit().putString(EMAIL, value).apply()
        }

    override var name: String
        get() = prefs.getString(NAME, "") ?: ""
        set(value) {
            prefs.edit().putString(NAME, value).apply()
        }

    /**
     * Defaults to true, so a user counts as a visitor until false is stored.
     */
    override var isVisitor: Boolean
        get() = prefs.getBoolean(IS_VISITOR, true)
        set(value) {
            prefs.edit().putBoolean(IS_VISITOR, value).apply()
        }

    override var logsEnabled: Boolean
        get() = prefs.getBoolean(LOGS_ENABLED, false)
        set(value) {
            prefs.edit().putBoolean(LOGS_ENABLED, value).apply()
        }

    override var signature: String
        get() = prefs.getString(SIGNATURE, "") ?: ""
        set(value) {
            prefs.edit().putString(SIGNATURE, value).apply()
        }

    override var installId: String
        get() = prefs.getString(INSTALL_ID, "") ?: ""
        set(value) {
            prefs.edit().putString(INSTALL_ID, value).apply()
        }

    override var shouldIdentifyCustomer: Boolean
        get() = prefs.getBoolean(SHOULD_IDENTIFY_CUSTOMER, false)
        set(value) {
            prefs.edit().putBoolean(SHOULD_IDENTIFY_CUSTOMER, value).apply()
        }

    /**
     * A missing or empty value reads as a new empty map; otherwise the JSON is parsed as
     * Map<String, String>. For example, {"plan":"pro"} reads back as plan to pro. Malformed JSON
     * makes Moshi throw, and a literal null fails the !! check.
     */
    override var userAttributes: Map<String, String>
        get() = prefs.getString(USER_ATTRIBUTES, "")
            .let { json ->
                if (json.isNullOrEmpty()) {
                    mutableMapOf()
                } else {
                    val type = com.squareup.moshi.Types.newParameterizedType(
                        MutableMap::class.java, String::class.java, String::class.java
                    )
                    moshi.adapter<Map<String, String>>(type).fromJson(json)!!
                }
            }
        set(value) {
            // Uses the same parameterized type as the getter so that what is written parses back
            // unchanged.
            val type = com.squareup.moshi.Types.newParameterizedType(
                MutableMap::class.java, String::class.java, String::class.java
            )
            val json = moshi.adapter<Map<String, String>>(type).toJson(value)
            prefs.edit().putString(USER_ATTRIBUTES, json).apply()
        }

    override var preFilledForm: PreFilledForm
        @Throws(java.io.IOException::class)
        get() = prefs.getString(PREFILL_FORM, "")
            .let { json ->
                if (json.isNullOrEmpty()) {
                    emptyPreFilledForm()
                } else {
                    moshi.adapter(PreFilledForm::class.java).fromJson(json)!!
                }
            }
        set(value) {
            val json = moshi.adapter(PreFilledForm::class.java).toJson(value)
            prefs.edit().putString(PREFILL_FORM, json).apply()
        }

    /**
     * Here the !! applies to the result of the whole let, so a parse that yields null throws
     * NullPointerException.
     */
    override var beaconConfigOverrides: BeaconConfigOverrides
        get() = prefs.getString(CONFIG_OVERRIDES, "")
            .let { json ->
                if (json.isNullOrEmpty()) {
                    emptyBeaconConfigOverrides()
                } else {
                    moshi.adapter(BeaconConfigOverrides::class.java).fromJson(json)
                }
            }!!
        set(value) {
            val json = moshi.adapter(BeaconConfigOverrides::class.java).toJson(value)
            prefs.edit().putString(CONFIG_OVERRIDES, json).apply()
        }


    override var appId: String
        get() = prefs.getString(APP_ID, "") ?: ""
        set(value) {
            prefs.edit().putString(APP_ID, value).apply()
        }

    override var pushToken: String
        get() = prefs.getString(PUSH_TOKEN, "") ?: ""
        set(value) {
            prefs.edit().putString(PUSH_TOKEN, value).apply()
        }

    override var pushTokenRegistered: Boolean
        get() = prefs.getBoolean(PUSH_TOKEN_REGISTERED, false)
        set(value) {
            prefs.edit().putBoolean(PUSH_TOKEN_REGISTERED, value).apply()
        }

    override var suggestionArticles: List<SuggestedArticle>
        @Throws(java.io.IOException::class)
        get() = prefs.getString(ARTICLE_SUGGESTION_OVERRIDES, "")
            .let { json ->
                if (json.isNullOrEmpty()) {
                    emptyList()
                } else {
                    // Parsing as List<SuggestedArticle> routes each element through
                    // SuggestedArticleAdapter.fromJson.
                    val type = com.squareup.moshi.Types.newParameterizedType(
                        List::class.java,
                        SuggestedArticle::class.java
                    )
                    moshi.adapter<List<SuggestedArticle>>(type).fromJson(json)!!
                }
            }
        set(value) {
            val json = moshi.adapter(List::class.java).toJson(value)
            prefs.edit().putString(ARTICLE_SUGGESTION_OVERRIDES, json).apply()
        }

    override var beaconSelectedScreen: BeaconScreenSelector
        @Throws(java.io.IOException::class)
        get() = prefs.getString(BEACON_SCREEN_SELECTOR, "")
            .let { json ->
                if (json.isNullOrEmpty()) {
                    BeaconScreenSelector.default()
                } else {
                    moshi.adapter(BeaconScreenSelector::class.java).fromJson(json)!!
                }
            }
        set(value) {
            val json = moshi.adapter(BeaconScreenSelector::class.java).toJson(value)
            prefs.edit().putString(BEACON_SCREEN_SELECTOR, json).apply()
        }

    /**
     * Generates an id only when none is stored, so an existing install id survives restarts. It is
     * called from init, clear and logout.
     */
    override fun setInitialValues() {
        if (installId.isEmpty()) {
            installId = UUID.randomUUID().toString()
        }
    }

    /**
     * Being logged in depends only on a non-empty stored email; name and signature are not
     * checked.
     */
    override val isLoggedIn: Boolean
        get() = email.isNotEmpty()

    /**
     * When nothing has been stored yet, this returns invalidBeacon() instead of throwing.
     */
    override var config: BeaconConfig
        get() = prefs.getString(CONFIG, "")
            .let { json ->
                if (json.isNullOrEmpty()) {
                    invalidBeacon()
                } else {
                    moshi.adapter(BeaconConfig::class.java).fromJson(json)!!
                }
            }
        /**
         * SuppressLint silences the lint warning about commit(); commit() writes synchronously, so
         * the config is on disk before the setter returns.
         */
        @android.annotation.SuppressLint("ApplySharedPref")
        set(value) {
            val json = moshi.adapter(BeaconConfig::class.java).toJson(value)
            prefs.edit().putString(CONFIG, json).commit()
        }

    /**
     * Recomputed on every access, so each flag getter below parses both the config JSON and the
     * overrides JSON again.
     */
    override val configWithOverrides: BeaconConfig
        get() = config.withOverrides(featureFlags, beaconConfigOverrides)

    override val docsEnabled: Boolean
        get() = configWithOverrides.docsEnabled

    override val messagingEnabled: Boolean
        get() = configWithOverrides.messagingEnabled

    override val chatEnabled: Boolean
        get() = configWithOverrides.messaging.chatEnabled

    override val authType: BeaconAuthType
        get() = configWithOverrides.messaging.authType

    override val contactFormOptions: BeaconContactForm
        get() = configWithOverrides.messaging.contactForm

    override val displayOptions: Display
        get() = configWithOverrides.display

    /**
     * Assembled from four separate preference reads, including a JSON parse of the attributes.
     */
    override val beaconUser: BeaconUser
        get() = BeaconUser(name, email, signature, userAttributes)

    @android.annotation.SuppressLint("ApplySharedPref")
    override fun clear() {
        // Removes every key, including installId, so the following setInitialValues call creates a
        // new install id.
        prefs.edit().clear().commit()
        setInitialValues()
    }

    /**
     * Resets only the user-specific fields. beaconId, appId, config, overrides, logsEnabled,
     * shouldIdentifyCustomer, suggestion articles and the selected screen are kept.
     */
    override fun logout() {
        email = ""
        signature = ""
        name = ""
        userAttributes = HashMap()
        pushToken = ""
        pushTokenRegistered = false
        preFilledForm = emptyPreFilledForm()
        contactFormDraft = emptyPreFilledForm()
        isVisitor = true
        // Blanking installId first makes setInitialValues generate a fresh UUID, so the next user
        // gets a different install id.
        installId = ""
        setInitialValues()
    }


    /**
     * A null field in the stored overrides means not overridden and reads as true. The setter
     * reads, copies and rewrites the whole overrides object, so other fields are kept. For
     * example, stored chatEnabled=false plus setting this to false saves both fields.
     */
    override var overrideMessagingEnabled: Boolean
        get() = beaconConfigOverrides.messagingEnabled ?: true
        set(value) {
            beaconConfigOverrides = beaconConfigOverrides.copy(messagingEnabled = value)
        }

    override var overrideChatEnabled: Boolean
        get() = beaconConfigOverrides.chatEnabled ?: true
        set(value) {
            beaconConfigOverrides = beaconConfigOverrides.copy(chatEnabled = value)
        }

    override var overrideDocsEnabled: Boolean
        get() = beaconConfigOverrides.docsEnabled ?: true
        set(value) {
            beaconConfigOverrides = beaconConfigOverrides.copy(docsEnabled = value)
        }

    /**
     * Stored under its own key, separate from preFilledForm, so clearing one does not affect the
     * other.
     */
    override var contactFormDraft: PreFilledForm
        @Throws(java.io.IOException::class)
        get() = prefs.getString(SAVED_CONTACT_FORM_DRAFT, "")
            .let { json ->
                if (json.isNullOrEmpty()) {
                    emptyPreFilledForm()
                } else {
                    moshi.adapter(PreFilledForm::class.java).fromJson(json)!!
                }
            }
        set(value) {
            val json = moshi.adapter(PreFilledForm::class.java).toJson(value)
            prefs.edit().putString(SAVED_CONTACT_FORM_DRAFT, json).apply()
        }

    override fun clearContactFormDraft() {
        contactFormDraft = emptyPreFilledForm()
    }

    override fun clearPrefilledForm() {
        preFilledForm = emptyPreFilledForm()
    }
}
