/*
 * Base adapter for a paged list: it holds the loaded items and can append one loading row after
 * them, which has its own view type and a holder with an indeterminate progress bar. Subclasses
 * supply the data view type and the item holders. Callers add pages with addItems and put
 * showLoadingMore before each fetch and hideLoadingMore after it. Because the loading row is
 * always last, positions below items.size map straight to items.
 */
package com.melvinia.beacon.internal.common.pagination

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import com.melvinia.beacon.internal.extensions.applyBeaconColor
import com.melvinia.beacon.ui.R

internal abstract class EndlessAdapter<T>(private val itemClick: (item: T) -> Unit,
  private val reverseMode: Boolean)
  : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

  private val items: MutableList<T> = mutableListOf()
  private var loadingMore = false

  /**
   * With 4 items and the loading row shown this is 5, and position 4 is the loading row.
   */
  override fun getItemCount(): Int = items.size + (if (isLoadingMore()) 1 else 0)

  override fun getItemViewType(position: Int) = if (isLoadingMore() && position == getLastIndex())
    R.layout.hs_beacon_view_list_loading_more_item
  else
    getDataViewType()

  abstract fun getDataViewType(): Int

  private fun getItem(index: Int): T = items[index]

  private fun getLastIndex(): Int = itemCount - 1

  fun getItems(): List<T> = items

  private fun isLoadingMore() = loadingMore

  fun clearItems() {
    items.clear()
    notifyDataSetChanged()
  }

  fun addItems(moreResults: List<T>) {
    // Index of the current last item, the loading row left out; with 10 items start is 9 and the
    // new rows are reported from 10, where they go, ahead of any loading row.
    val start = items.size - 1
    items.addAll(moreResults)
    // On an empty list start is -1, and with one item it is 0; both take a full refresh instead of
    // a ranged insert.
    if (start < 1) {
      notifyDataSetChanged()
    } else {
      notifyItemRangeInserted(start + 1, moreResults.size)
    }
  }

  override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
    if (getItemViewType(position) == getDataViewType()) {
      val item = getItem(position)
      (holder as ItemHolder<T>).bind(item, itemClick)
    } else {
      (holder as LoadingHolder).showProgress()
    }
  }

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
    val inflater = LayoutInflater.from(parent.context)

    return if (viewType == getDataViewType()) {
      createItemViewHolder(parent)
    } else {
      val view = inflater.inflate(R.layout.hs_beacon_view_list_loading_more_item, parent, false)
      LoadingHolder(view)
    }
  }

  abstract fun createItemViewHolder(parent: ViewGroup): ItemHolder<T>


  internal fun showLoadingMore() {
    loadingMore = true
    // The flag is set first so itemCount already counts the new row, and its last index is where
    // the row appears.
    notifyItemInserted(getLastIndex())
  }

  internal fun hideLoadingMore() {
    // The loading row is the last one, so its position must be taken before it is hidden
    val loadingIndex = getLastIndex()
    loadingMore = false
    notifyItemRemoved(loadingIndex)
  }


  internal abstract class ItemHolder<T>(view: View) : RecyclerView.ViewHolder(view) {
    abstract fun bind(item: T, itemClick: (item: T) -> Unit)
  }

  internal class LoadingHolder(view: View) : RecyclerView.ViewHolder(view) {

    private val progressBar: ProgressBar = view.findViewById(R.id.beacon_list_loading)

    fun showProgress() {
      progressBar.isIndeterminate = true
      progressBar.applyBeaconColor()
    }
  }
}
