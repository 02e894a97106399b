/*
 * Pairs one page of conversation previews with its paging data.
 */
package com.melvinia.beacon.internal.model

import com.melvinia.beacon.internal.core.model.BeaconPaging

internal data class BeaconConversationsApi(
    val items: List<BeaconConversationPreview>,
    val paging: BeaconPaging
)
