/*
 * Holds a toolbar palette derived from one primary color. setPrimaryTextColor stores that color as
 * the primary, then computes a darker variant and a contrasting text color, and the ThemeColors
 * getters read these values back. Until it is called, every stored value is 0.
 */
package com.melvinia.beacon.internal.common

import android.content.Context
import android.graphics.Color
import android.support.annotation.ColorInt
import android.support.v4.content.ContextCompat
import com.melvinia.beacon.internal.extensions.isLuminanceMoreThanVisualThreshold
import com.melvinia.beacon.ui.R

/**
 * Resolves the toolbar's color scheme.
 */
class ToolbarColors(private val context: Context) : ThemeColors {

    private var primary: Int = 0
    override var textColor: Int = 0
        private set
    private var darkerColor: Int = 0

    override val primaryTextColor: Int
        get() = textColor

    override fun setPrimaryTextColor(@ColorInt color: Int) {
        primary = color
        darkerColor = darkenColor(primary)
        textColor = resolveTextColor(primary)
    }

    override val primaryColor: Int
        get() = primary

    /**
     * Colors whose luminance passes isLuminanceMoreThanVisualThreshold get the dark text resource,
     * and all others get the light one.
     */
    fun resolveTextColor(@ColorInt color: Int): Int {
        val id =
            if (color.isLuminanceMoreThanVisualThreshold())
                R.color.hs_beacon_toolbar_text_dark
            else
                R.color.hs_beacon_toolbar_text_light

        return ContextCompat.getColor(context, id)
    }

    override val primaryColorDark: Int
        get() = darkerColor

    /**
     * Read from resources on each access and independent of the primary color.
     */
    override val alternateColor: Int
        get() = ContextCompat.getColor(context, R.color.hs_beacon_toolbar_text_dark)

    /**
     * Subtracts 30 from each RGB channel, clamps at 0 and keeps alpha. For example, 0xFF1A80FF
     * becomes 0xFF0062E1, because red 26 drops to 0, green 128 to 98 and blue 255 to 225.
     */
    private fun darkenColor(@ColorInt color: Int): Int {
        var red = Color.red(color)
        var green = Color.green(color)
        var blue = Color.blue(color)
        val alpha = Color.alpha(color)

        val darkerFactor = 30
        red -= darkerFactor

        if (red < 0) {
            red = 0
        }

        green -= darkerFactor
        if (green < 0) {
            green = 0
        }

        blue -= darkerFactor
        if (blue < 0) {
            blue = 0
        }

        return Color.argb(alpha, red, green, blue)
    }
}
