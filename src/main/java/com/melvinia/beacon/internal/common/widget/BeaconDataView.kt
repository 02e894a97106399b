/*
 * Hosts three child views inside this frame (a message view, a list and a progress bar) and
 * switches which one is visible for loaded data, loading or failure. The children are inflated and
 * looked up in onFinishInflate, so the show methods and setAdapter work only after the view has
 * been inflated from XML. The list is laid out vertically and spaced by SpacingItemDecoration. Its
 * overscroll glow takes the toolbar primary color from BeaconDependencies.
 */
package com.melvinia.beacon.internal.common.widget

import android.content.Context
import android.graphics.Rect
import android.support.v4.view.ViewCompat
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.widget.EdgeEffect
import android.widget.FrameLayout
import android.widget.ProgressBar
import com.melvinia.beacon.Beacon
import com.melvinia.beacon.internal.common.BeaconDependencies
import com.melvinia.beacon.internal.extensions.hide
import com.melvinia.beacon.internal.extensions.show
import com.melvinia.beacon.internal.store.State
import com.melvinia.beacon.ui.R
import timber.log.Timber

internal class BeaconDataView : FrameLayout {

  constructor(context: Context) : super(context)

  constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

  constructor(
    context: Context,
    attrs: AttributeSet?,
    defStyleAttr: Int
  ) : super(context, attrs, defStyleAttr)

  /**
   * These are assigned only in onFinishInflate, and any access before that throws
   * UninitializedPropertyAccessException.
   */
  lateinit var messageView: BeaconMessageView
  lateinit var recyclerView: RecyclerView
  lateinit var loadingView: ProgressBar

  override fun onFinishInflate() {
    super.onFinishInflate()
    // Attaches the layout's children to this frame, so the findViewById calls below can resolve
    // them.
    inflate(context, R.layout.hs_beacon_view_data_view, this)
    messageView = findViewById(R.id.beacon_data_message_view)
    recyclerView = findViewById(R.id.beacon_data_recycler_view)
    loadingView = findViewById(R.id.beacon_data_loading_view)

    setupRecyclerView()
  }

  private fun setupRecyclerView() {
    recyclerView.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
    recyclerView.addItemDecoration(SpacingItemDecoration(context))
    // The factory runs whenever the list needs an overscroll glow, and it reads the color from
    // BeaconDependencies at that moment rather than once at setup.
    recyclerView.edgeEffectFactory = object : RecyclerView.EdgeEffectFactory() {
      override fun createEdgeEffect(view: RecyclerView, direction: Int): EdgeEffect {
        val colors = BeaconDependencies.getInstance(context)
            .toolbarColors
        val color = colors.primaryColor
        return EdgeEffect(view.context).apply {
          setColor(color)
        }
      }
    }
  }

  /**
   * Makes this frame visible and leaves the list as the only one of the three children shown.
   */
  fun showRecyclerView() {
    show()
    loadingView.hide()
    messageView.hide()
    recyclerView.show()
  }

  /**
   * Setting an adapter always switches the display to the list.
   */
  internal fun <VH : RecyclerView.ViewHolder> setAdapter(adapter: RecyclerView.Adapter<VH>) {
    recyclerView.adapter = adapter
    showRecyclerView()
  }

  /**
   * Hides the list and loader, lets the message view render the failure with the optional primary
   * button callback, and logs the exception as a warning only when Beacon logs are enabled.
   */
  internal fun showError(
    errorState: State.InitFailure,
    primaryButtonClick: (() -> Unit)?
  ) {
    show()
    loadingView.hide()
    recyclerView.hide()
    messageView.showError(errorState, primaryButtonClick)

    if (Beacon.logsEnabled()) {
      Timber.w(
          errorState.exception,
          "Beacon errorState: ${errorState.exception.message}"
      )
    }
  }

  fun showMessage(
      title: String,
      description: String
  ) {
    messageView.showMessage(title, description)
    loadingView.hide()
    recyclerView.hide()
  }

  internal fun showLoading() {
    show()
    loadingView.show()
    messageView.hide()
    recyclerView.hide()
  }

  /**
   * Direction -1 asks whether the list can still scroll toward its top, meaning it is not already
   * showing its first row at the top.
   */
  fun canScrollUp(): Boolean {
    return ViewCompat.canScrollVertically(recyclerView, -1)
  }

  /**
   * Gives each row half the spacing above and below, so two neighbouring rows end up the full
   * spacing apart. The first row gets the full spacing on top and the last row gets it at the
   * bottom.
   */
  internal class SpacingItemDecoration(
    context: Context
  ) : RecyclerView.ItemDecoration() {

    private val spacing = 8.0f

    /**
     * The 8dp is converted to pixels and truncated. At density 2.0 this is 16px, which gives 8px
     * per side between rows and 16px at the list ends.
     */
    private val spacingPx: Int =
        TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            spacing,
            context.resources.displayMetrics
        ).toInt()

    override fun getItemOffsets(
      outRect: Rect,
      view: View,
      parent: RecyclerView,
      state: RecyclerView.State
    ) {
      val position = parent.getChildAdapterPosition(view)
      // A child without an adapter position gets no offsets at all.
      if (position == RecyclerView.NO_POSITION) {
        return
      }
      outRect.top = spacingPx / 2
      outRect.bottom = spacingPx / 2

      if (position == 0) {

        outRect.top = spacingPx
      }

      // With a single item, position 0 is also the last position, so both its top and bottom get
      // the full spacing.
      if (parent.adapter != null && position == parent.adapter!!.itemCount - 1) {

        outRect.bottom = spacingPx
      }

    }
  }
}
