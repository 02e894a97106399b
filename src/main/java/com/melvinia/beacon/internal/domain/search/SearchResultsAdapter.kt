/*
 * Shows article search hits in an endless-scrolling list. The adapter inflates one item layout per
 * row. Each holder fills in the title and preview, and sends a tap anywhere on the row to the
 * click callback given to the adapter.
 */
package com.melvinia.beacon.internal.domain.search

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.melvinia.beacon.internal.common.pagination.EndlessAdapter
import com.melvinia.beacon.internal.core.model.BeaconArticleSearch
import com.melvinia.beacon.internal.extensions.bindPreviewText
import com.melvinia.beacon.ui.R

internal class SearchResultsAdapter(itemClick: ((BeaconArticleSearch) -> Unit)) : EndlessAdapter<BeaconArticleSearch>(itemClick, false) {

  /**
   * Passing false for attachToRoot leaves attaching the row to the RecyclerView. The layout
   * resource returned by getDataViewType is both the view type and the layout that gets inflated.
   */
  override fun createItemViewHolder(parent: ViewGroup): ItemHolder<BeaconArticleSearch> =
      ArticleSearchViewHolder(LayoutInflater.from(parent.context).inflate(getDataViewType(), parent, false))

  override fun getDataViewType(): Int = R.layout.hs_beacon_view_search_item

  class ArticleSearchViewHolder(private val view: View) : ItemHolder<BeaconArticleSearch>(view) {

    private val titleView: TextView = view.findViewById(R.id.article_title)
    private val previewView: TextView = view.findViewById(R.id.article_preview)

    override fun bind(articleSearch: BeaconArticleSearch, itemClick: ((BeaconArticleSearch) -> Unit)) {
      titleView.text = articleSearch.name
      bindPreviewText(articleSearch.preview, previewView)
      // The listener is set again on each bind, so a recycled row reports the article it now
      // shows.
      view.setOnClickListener { itemClick(articleSearch) }
    }
  }
}
