/*
 * Pairs one page of conversation threads with the paging data for that page.
 */
package com.melvinia.beacon.internal.model

import com.melvinia.beacon.internal.core.model.BeaconPaging

internal data class BeaconConversationThreadsApi(
    val items: List<BeaconConversationThread>,
    val paging: BeaconPaging
)
