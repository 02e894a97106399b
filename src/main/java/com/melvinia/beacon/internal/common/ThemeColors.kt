package com.melvinia.beacon.internal.common

/**
 * Colours are ARGB ints as used by Android views and window bars.
 */
interface ThemeColors {

    val primaryTextColor: Int
    fun setPrimaryTextColor(color: Int)

    val primaryColor: Int

    val primaryColorDark: Int

    /**
     * The text colour readable on the primary colour.
     */
    val textColor: Int

    /**
     * Used instead of the primary colour where that is too light to show on a light background.
     */
    val alternateColor: Int
}
