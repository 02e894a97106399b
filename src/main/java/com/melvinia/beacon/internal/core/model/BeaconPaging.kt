/*
 * Holds paging position, page size and item totals.
 */
package com.melvinia.beacon.internal.core.model

data class BeaconPaging(
    val page: Int,
    val pages: Int,
    val pageSize: Int,
    val count: Int
) {
  /**
   * True while page is below pages, e.g. page 2 of 3.
   */
  fun hasMore(): Boolean {
    return page < pages
  }
}
