package com.melvinia.beacon.model

/**
 * The screen the help screen opens on.
 */
enum class BeaconScreens {
    /**
     * The help screen sends the datastore's choice with each config request.
     */
    SEARCH_SCREEN,
    CONTACT_FORM_SCREEN,
    ARTICLE_SCREEN,
    DEFAULT
}
