package com.melvinia.beacon.internal.common.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.support.v7.widget.AppCompatImageView
import android.util.AttributeSet
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.melvinia.beacon.internal.common.BeaconDependencies

/**
 * A round avatar: the person's image when there is one, else their initials on the Beacon's
 * colour.
 */
internal class BeaconAvatarView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatImageView(context, attrs, defStyleAttr) {

    private var initials: String = ""
    private val circlePaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER }

    /**
     * Clears any initials first, so onDraw hands over to the image view's own drawing. A null or
     * empty image leaves the view blank.
     */
    fun updateSrc(image: String?) {
        initials = ""
        if (image.isNullOrEmpty()) {
            setImageDrawable(null)
        } else {
            Glide.with(context).load(image).apply(RequestOptions.circleCropTransform()).into(this)
        }
        invalidate()
    }

    fun renderAvatarOrInitials(initials: String, image: String?) {
        if (image.isNullOrEmpty()) {
            setImageDrawable(null)
            this.initials = initials
            invalidate()
        } else {
            updateSrc(image)
        }
    }

    override fun onDraw(canvas: Canvas) {
        // With no initials, this draws like a plain ImageView: the loaded image, or nothing.
        if (initials.isEmpty()) {
            super.onDraw(canvas)
            return
        }
        val colors = BeaconDependencies.getInstance(context).toolbarColors
        // The circle fits the shorter side. For example, a 40 by 60 view gets radius 20 and
        // 16-unit text.
        val radius = minOf(width, height) / 2f
        circlePaint.color = colors.primaryColor
        canvas.drawCircle(width / 2f, height / 2f, radius, circlePaint)
        textPaint.color = colors.textColor
        textPaint.textSize = radius * TEXT_TO_RADIUS
        // Ascent is negative and descent positive, so subtracting half their sum centres the
        // glyphs vertically on the circle.
        val baseline = height / 2f - (textPaint.descent() + textPaint.ascent()) / 2f
        canvas.drawText(initials, width / 2f, baseline, textPaint)
    }

    private companion object {
        const val TEXT_TO_RADIUS = 0.8f
    }
}
