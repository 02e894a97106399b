/*
 * Static entry point to the Beacon SDK, keeping its settings and user state in one shared
 * BeaconDatastore. The datastore must exist before anything else works: it is set through init or
 * by Builder.build with a context. Every accessor reaches it through datastore(), which throws
 * SDKInitException when it is missing. Builder.build then writes the beacon id and log flag into
 * it; isEnabled treats a non-empty beacon id as enabled, and login, beaconId and
 * getRepositoryInstance refuse to run without it. Other methods read or write datastore fields,
 * and getRepositoryInstance lazily wires an HTTP client and an API client into one shared
 * BeaconRepository.
 */
package com.melvinia.beacon;

import android.content.Context;

import com.melvinia.beacon.internal.core.api.BeaconApiService;
import com.melvinia.beacon.internal.core.api.BeaconOkHttpClientBuilder;
import com.melvinia.beacon.internal.core.api.CoreApiClient;
import com.melvinia.beacon.internal.core.api.DeviceIdInterceptor;
import com.melvinia.beacon.internal.core.model.BeaconAuthType;
import com.melvinia.beacon.model.BeaconConfigOverrides;
import com.melvinia.beacon.model.PreFilledForm;
import com.melvinia.beacon.model.SuggestedArticle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.OkHttpClient;

import org.jetbrains.annotations.NotNull;

public class Beacon {

    public static final int ARTICLE_SUGGESTION_LIMIT = 5;
    /**
     * Checked in addAttributeWithKey against the number of stored attributes.
     */
    private static final int SERVER_LIMIT_OF_USER_ATTRIBUTES = 30;
    private static BeaconDatastore datastore;
    private static BeaconRepository repository;
    private static Beacon INSTANCE;

    /**
     * Every static accessor below calls this, so each of them throws SDKInitException until init,
     * or a Builder build with a context, has supplied the datastore.
     */
    public static BeaconDatastore datastore() {
        if (datastore == null) {
            throw new SDKInitException("Beacon not initialized. If you have disabled auto initialization via manifest meta data, ensure Beacon is manually init using Beacon.Builder().withContext(context)");
        } else {
            return datastore;
        }
    }

    /**
     * Because isEnabled calls datastore() first, a missing datastore throws its own message. Only
     * an empty stored id reaches the "Beacon Id must be set" error.
     */
    public static String beaconId() {
        if(!isEnabled()) {
            throw new SDKInitException("Beacon Id must be set");
        } else {
            return datastore().getBeaconId();
        }
    }

    public static boolean isEnabled() {
        return !datastore().getBeaconId().isEmpty();
    }

    /**
     * An empty stored email means no one is logged in, so this throws instead of returning an
     * empty string; isLoggedIn gives the same check without throwing.
     */
    public static String email() {
        if (datastore().getEmail().isEmpty()) {
            throw new SDKInitException("user Id must be set, call Beacon.login()");
        } else {
            return datastore().getEmail();
        }
    }

    public static String signature() {
        return datastore().getSignature();
    }

    public static BeaconAuthType authType() {
        return datastore().getAuthType();
    }

    /**
     * Replaces the shared datastore. A repository already built by getRepositoryInstance keeps the
     * datastore it was created with.
     */
    protected static void init(BeaconDatastore datastore) {
        Beacon.datastore = datastore;
    }

    public static final class Builder {

        private String beaconId = "";
        private boolean logsEnabled = false;
        private Context context;

        public Builder withBeaconId(@NotNull String beaconId) {
            this.beaconId = beaconId;
            return this;
        }

        public Builder withLogsEnabled(boolean logsEnabled) {
            this.logsEnabled = logsEnabled;
            return this;
        }

        /**
         * @param context is used to initialize the datastore if it is not set yet
         */
        public Builder withContext(@NotNull Context context) {
            this.context = context.getApplicationContext();
            return this;
        }

        public Beacon build() {
            // The datastore is created only when a context was given and none exists yet. With
            // neither, the constructor's call to datastore() throws SDKInitException.
            if (context != null && datastore == null) {
                BeaconInitProvider.Companion.initDataStore(context);
            }

            // Each build replaces INSTANCE and overwrites the stored beacon id and log flag, so
            // the last build wins.
            INSTANCE = new Beacon(this);
            return INSTANCE;
        }
    }

    private Beacon(Builder builder) {
        // Checked before initDatastoreValues, so an empty id throws without changing the stored
        // values.
        if (builder.beaconId.isEmpty()) {
            throw new SDKInitException("A Beacon ID is required to initialize the library");
        }

        initDatastoreValues(builder);
    }

    public static void login(@NotNull String email) {
        login(email, "");
    }

    /**
     * The enabled check runs before the email check, so an uninitialised SDK fails even with a
     * valid email. A null name is stored as an empty string, and the visitor flag is cleared along
     * with saving the name and email.
     */
    public static void login(@NotNull String email, String name) {
        if (!isEnabled()) throw new SDKInitException("Beacon must be initialised, use Beacon.Builder()");
        if (email == null ||  email.isEmpty()) {
            throw new SDKInitException("Login called with null or empty email. Call logout instead!");
        } else {
            if (name == null) {
                name = "";
            }
            datastore().setVisitor(false);
            datastore().setName(name);
            datastore().setEmail(email);
        }

    }

    public static void logout() {
        datastore().logout();
    }

    public static void clear() {
        datastore().clear();
    }

    public static void setFirebaseCloudMessagingToken(String token) {
        if (token == null || token.isEmpty()) {
            throw new SDKInitException("Firebase Token can't be null or empty");
        } else {
            // Only a new token resets the registered flag and is saved; setting the same token
            // again leaves both unchanged.
            if (!token.equals(datastore().getPushToken())) {
                datastore().setPushTokenRegistered(false);
                datastore().setPushToken(token);
            }
        }
    }

    public static boolean addAttributeWithKey(@NotNull String key, @NotNull String value) {
        Map<String, String> userAttributes = datastore().getUserAttributes();

        // The size is checked before the put, so once 30 attributes are stored, even replacing an
        // existing key returns false. With 29 stored, a new key becomes the 30th and the call
        // returns true.
        if(userAttributes.size() < SERVER_LIMIT_OF_USER_ATTRIBUTES) {
            userAttributes.put(key, value);
            datastore().setUserAttributes(userAttributes);
            return true;
        }

        return false;
    }

    public static boolean removeAttribute(@NotNull String key) {
        Map<String, String> userAttributes = datastore().getUserAttributes();

        // An absent key returns false without writing the map back.
        if(userAttributes.containsKey(key)) {
            userAttributes.remove(key);
            datastore().setUserAttributes(userAttributes);
            return true;
        }

        return false;
    }

    public static void clearAttributes() {
        Map<String, String> userAttributes = new HashMap<>();
        datastore().setUserAttributes(userAttributes);
    }

    public static void addPreFilledForm(PreFilledForm preFilledForm) {
        datastore().setPreFilledForm(preFilledForm);
    }

    public static Boolean docsEnabled() {
        return datastore().getDocsEnabled();
    }

    public static Boolean chatEnabled() {
        return datastore().getChatEnabled();
    }

    public static Boolean messagingEnabled() {
        return datastore().getMessagingEnabled();
    }

    public static void setConfigOverrides(@NotNull BeaconConfigOverrides beaconConfigOverrides) {
        datastore().setBeaconConfigOverrides(beaconConfigOverrides);
    }

    public static void setOverrideDocsEnabled(boolean overrideDocsEnabled) {
        datastore().setOverrideDocsEnabled(overrideDocsEnabled);
    }

    public static void setOverrideChatEnabled(boolean overrideChatEnabled) {
        datastore().setOverrideChatEnabled(overrideChatEnabled);
    }

    public static void setOverrideMessagingEnabled(boolean overrideMessagingEnabled) {
        datastore().setOverrideMessagingEnabled(overrideMessagingEnabled);
    }

    public static void setOverrideSuggestedArticlesOrLinks(List<SuggestedArticle> overrideSuggestedArticlesOrLinks) {
        datastore().setSuggestionArticles(overrideSuggestedArticlesOrLinks);
    }

    public static void setOverrideSuggestedArticles(List<String> articleIds) {
        // Each id is wrapped as a SuggestedArticleWithId, and the whole list replaces any earlier
        // override.
        List<SuggestedArticle> list = new ArrayList<>(articleIds.size());

        for (String articleId : articleIds) {
            list.add(new SuggestedArticle.SuggestedArticleWithId(articleId));
        }

        datastore().setSuggestionArticles(list);
    }

    public static void resetSuggestedArticlesOverrides() {
        // Resets the override by storing an empty list.
        datastore().setSuggestionArticles(Collections.<SuggestedArticle>emptyList());
    }

    public static Boolean logsEnabled() {
        return datastore().getLogsEnabled();
    }

    public static boolean isLoggedIn() {
        return !datastore().getEmail().isEmpty();
    }

    public static BeaconRepository getRepositoryInstance() {
        if (!isEnabled()) {
            throw new SDKInitException("beacon Id must be set");
        } else {
            // Built once and then reused. The log flag is read only here, so changing it later
            // does not alter the existing client's timeouts or logging.
            if (repository == null) {
                OkHttpClient okHttpClient =
                        new BeaconOkHttpClientBuilder().withDebugTimeouts(logsEnabled())
                                                       .withLogsEnabled(logsEnabled())
                                                       .withDeviceIdInterceptor(new DeviceIdInterceptor(datastore()))
                                                       .build();
                BeaconApiService beaconApiService = BeaconApiService.Factory.create(okHttpClient);
                CoreApiClient coreApiClient = new CoreApiClient(datastore(), beaconApiService);
                repository = new BeaconRepository(coreApiClient);
            }
            return repository;
        }
    }

    private void initDatastoreValues(Builder builder) {
        datastore().setBeaconId(builder.beaconId);
        datastore().setLogsEnabled(builder.logsEnabled);
    }

    public static void contactFormReset() {
        datastore().clearContactFormDraft();
    }

    public static void prefilledFormReset() {
        datastore().clearPrefilledForm();
    }

    public static String version() {
        return "1.0.1";
    }
}
