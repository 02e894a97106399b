package com.melvinia.beacon.internal.core.model

/**
 * One page of search hits.
 */
data class BeaconArticleSearchApi(
    val items: List<BeaconArticleSearch>,
    val paging: BeaconPaging
)
