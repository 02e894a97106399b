/*
 * Models search requests as actions: a first search by query text, or a request for one numbered
 * page of results.
 */
package com.melvinia.beacon.internal.store

internal sealed class SearchAction : Action() {

    data class InitialSearch(val query: String) : SearchAction() {

        /**
         * Log text adds a Do prefix to the class name.
         */
        override fun toString(): String =
            "DoInitialSearch(query=$query)"

    }

    data class Search(val query: String, val page: Int) : SearchAction() {

        override fun toString(): String =
            "DoSearch(query=$query, page=$page)"

    }

}
