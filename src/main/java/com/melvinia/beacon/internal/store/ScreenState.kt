/*
 * Screen states: objects with no data for the fixed cases, plus Search with its term and Article
 * with its id.
 */
package com.melvinia.beacon.internal.store

internal sealed class ScreenState : State() {
    object Empty : ScreenState()
    object Searching : ScreenState()
    object Idle : ScreenState()
    object Retry : ScreenState()
    object Offline : ScreenState()
    object Failed : ScreenState()
    data class Search(val searchTerm: String) : ScreenState()
    data class Article(val articleId: String) : ScreenState()
}
