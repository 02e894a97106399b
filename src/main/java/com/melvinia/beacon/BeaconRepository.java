/*
 * Thin pass-through that hands suggestion, search and single-article requests to a CoreApiClient
 * and returns its results unchanged.
 */
package com.melvinia.beacon;

import com.melvinia.beacon.internal.core.api.CoreApiClient;
import com.melvinia.beacon.internal.core.model.BeaconArticle;
import com.melvinia.beacon.internal.core.model.BeaconArticleSearch;
import com.melvinia.beacon.internal.core.model.BeaconArticleSuggestion;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class BeaconRepository {
    private static final String TAG = BeaconRepository.class.getSimpleName();
    private static BeaconRepository INSTANCE;
    private final CoreApiClient coreApiClient;


    /**
     * Package-private, so instances come from Beacon.getRepositoryInstance, which builds the
     * CoreApiClient over the shared datastore and keeps one repository.
     */
    BeaconRepository(CoreApiClient coreApiClient) {
        this.coreApiClient = coreApiClient;
    }

    public List<BeaconArticleSuggestion> getSuggestions() {
        return coreApiClient.getSuggestions();
    }

    public List<BeaconArticleSearch> searchArticles(@NotNull String query) {
        return coreApiClient.searchArticles(query);
    }

    public BeaconArticle getArticleById(String articleId) {
        return coreApiClient.getArticleById(articleId);
    }
}
