/*
 * A RecyclerView decoration that draws the theme's listDivider below every item except the last
 * adapter item, which is position 0 in a reversed LinearLayoutManager. getItemOffsets reserves the
 * divider's height below each non-last item, and onDraw paints the divider into that strip. Both
 * use isLastItem, so the space left and the drawing match. If the theme has no divider, no space
 * is reserved and nothing is drawn.
 */
package com.melvinia.beacon.internal.common.widget.divider

import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.View

class HideLastDividerDecoration(context: Context) :
        RecyclerView.ItemDecoration() {

    /**
     * One Rect is reused for every child on each draw.
     */
    private val bounds = Rect()
    private var divider: Drawable? = null

    init {
        val array = context.obtainStyledAttributes(DIVIDER_ATTRS)
        divider = array.getDrawable(0)
        // A missing divider is only logged, and the decoration then adds neither space nor
        // drawing.
        if (divider == null) {
            Log.w(
                    "HideLastDivDecoration",
                    "@android:attr/listDivider was not set in the theme used for this "
                            + "DividerItemDecoration. Please set that attribute all call setDrawable()"
            )
        }
        array.recycle()
    }

    private fun drawDividers(canvas: Canvas, parent: RecyclerView) {
        canvas.save()
        var left: Int
        var right: Int

        // With clipToPadding set, dividers span the padded width and are clipped to the padding
        // box; otherwise they span the full width.
        if (parent.clipToPadding) {
            left = parent.paddingLeft
            right = parent.width - parent.paddingRight
            canvas.clipRect(
                    left, parent.paddingTop, right,
                    parent.height - parent.paddingBottom
            )
        } else {
            left = 0
            right = parent.width
        }

        val childCount = parent.childCount

        for (i in 0..childCount - 1) {
            val child = parent.getChildAt(i)

            if (isLastItem(child, parent)) continue

            parent.getDecoratedBoundsWithMargins(child, bounds)

            // The decorated bottom includes the reserved offset, so the divider fills that strip;
            // for example, with bottom 200 and height 2 it covers 198 to 200. Adding translationY
            // makes the divider follow a child while it moves.
            val bottomPos = bounds.bottom + Math.round(child.translationY)
            val topPos = bottomPos - (divider?.intrinsicHeight ?: 0)
            divider?.setBounds(left, topPos, right, bottomPos)
            divider?.draw(canvas)
        }

        canvas.restore()
    }

    private fun isLastItem(
            view: View,
            parent: RecyclerView
    ): Boolean {
        val adapter = parent.adapter
        val position = parent.getChildAdapterPosition(view)
        val layoutManager = parent.layoutManager

        // A child with no adapter position (-1) never counts as last, so it gets a divider.
        return if (layoutManager is LinearLayoutManager && layoutManager.reverseLayout)
            position == 0
        else
            adapter != null && position == adapter.itemCount - 1
    }

    override fun getItemOffsets(
            outRect: Rect,
            view: View,
            parent: RecyclerView,
            state: RecyclerView.State
    ) {
        val divider = this.divider

        if (divider == null) {
            outRect.set(0, 0, 0, 0)
            return
        }

        if (isLastItem(view, parent)) {
            outRect.set(0, 0, 0, 0)
        } else {
            // The divider's height becomes bottom space under each non-last item; the last item
            // gets none.
            outRect.set(0, 0, 0, (divider?.intrinsicHeight ?: 0))
        }
    }

    override fun onDraw(
            c: Canvas,
            parent: RecyclerView,
            state: RecyclerView.State
    ) {
        // Drawing is skipped when the list has no layout manager or there is no divider.
        if (parent.layoutManager == null || divider == null) return
        drawDividers(c, parent)
    }

    companion object {
        private val DIVIDER_ATTRS = intArrayOf(android.R.attr.listDivider)
    }
}
