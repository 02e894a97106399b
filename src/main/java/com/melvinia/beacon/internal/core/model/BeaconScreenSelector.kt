package com.melvinia.beacon.internal.core.model

import com.melvinia.beacon.model.BeaconScreens

/**
 * A screen to open with its arguments: the query of SEARCH_SCREEN, the article id of
 * ARTICLE_SCREEN.
 */
data class BeaconScreenSelector(
    val screen: BeaconScreens,
    val args: List<String>
) {
    companion object {
        /**
         * DEFAULT with no arguments.
         */
        fun default() = BeaconScreenSelector(BeaconScreens.DEFAULT, emptyList())
    }
}
