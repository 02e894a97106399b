/*
 * Supplies images for HTML rendered into a TextView: each image source gets an empty placeholder
 * drawable at once, while Glide loads the bitmap in the background. When the bitmap arrives, its
 * target scales it to the TextView's width, puts it inside the placeholder and reassigns the text
 * so the layout is rebuilt around the new size.
 */
package com.melvinia.beacon.internal.common.widget

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.text.Html
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition

internal class HtmlImageGetter(private val textView: TextView) : Html.ImageGetter {

    /**
     * Holds every target this getter has started.
     */
    private var targets: MutableList<BitmapTarget> = ArrayList()

    override fun getDrawable(source: String?): Drawable {
        val placeholder = PlaceholderDrawable()
        val target = BitmapTarget(textView, placeholder)
        Glide.with(textView.context)
                .asBitmap()
                .load(source)
                .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.ALL))
                .into(target)
        targets.add(target)
        return placeholder
    }

    class BitmapTarget(val textView: TextView, val placeholder: PlaceholderDrawable) : SimpleTarget<Bitmap>() {
        override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
            showBitmap(resource, transition)
        }

        fun showBitmap(resource: Bitmap, transition: Transition<in Bitmap>?) {
            val drawable = BitmapDrawable(textView.resources, resource)
            applyDrawable(drawable)
        }

        private fun applyDrawable(drawable: BitmapDrawable) {
            textView.post {
                val textViewWidth = textView.width
                // Keeps the aspect ratio: a 400x200 bitmap in a 1000-wide TextView gets height
                // 1000 * 200 / 400 = 500.
                val textViewHeight = drawable.intrinsicHeight * textViewWidth / drawable.intrinsicWidth
                val rect = Rect(0, 0, textViewWidth, textViewHeight)
                drawable.bounds = rect
                placeholder.bounds = rect
                placeholder.setDrawable(drawable)
                // Reassigning the same text forces a new layout so the placeholder's new bounds
                // take effect.
                textView.text = textView.text
                textView.invalidate()
            }
        }
    }

    /**
     * The actual drawable that shall be displayed within our TextView
     */
    inner class PlaceholderDrawable : BitmapDrawable() {
        private var drawable: Drawable? = null

        fun setDrawable(drawable: Drawable?) {
            this.drawable = drawable
        }

        /**
         * Draws nothing until setDrawable has been given the loaded bitmap.
         */
        override fun draw(canvas: Canvas) {
            drawable?.draw(canvas)
        }
    }

}
