package com.melvinia.beacon.internal.common.pagination

import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView

/**
 * Requests the next page when scrolling comes within visibleThreshold rows of the end, and blocks
 * further requests until finishLoading or disable.
 */
internal abstract class EndlessScrollListener(private val layoutManager: LinearLayoutManager)
  : RecyclerView.OnScrollListener() {

  private val visibleThreshold = 3
  /**
   * Starts at 0 so the first onLoadMore passes page 1 even without reset; reset returns it to
   * startingPage, so the next request is page 2.
   */
  private var currentPage = 0
  private var previousTotal = 0
  private var loading = false
  private val startingPage = 1
  private var hasMore = true

  fun reset() {
    currentPage = startingPage
    previousTotal = 0
    loading = false
    hasMore = true
  }

  override fun onScrolled(view: RecyclerView, dx: Int, dy: Int) {
    val totalItemCount = layoutManager.itemCount

    val lastItem = layoutManager.findLastVisibleItemPosition()

    // Trigger a new load when last visible item is n places before the end of the list
    if (view.adapter != null && hasMore && !loading &&
        (lastItem + visibleThreshold) > totalItemCount) {

      // Only load more when the adapter holds more items than the threshold
      if (view.adapter!!.itemCount > visibleThreshold) {
        // With 20 rows, a load starts once the last visible position is 18 or more, since 18 + 3 >
        // 20.
        currentPage++
        onLoadMore(currentPage, totalItemCount, view)
        // Set after onLoadMore returns, so a call to finishLoading made inside onLoadMore is
        // overwritten.
        loading = true
      }
    }
  }

  abstract fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView)

  fun finishLoading() {
    loading = false
  }

  /**
   * Stops all further page requests until reset is called.
   */
  fun disable() {
    loading = false
    hasMore = false
  }
}
