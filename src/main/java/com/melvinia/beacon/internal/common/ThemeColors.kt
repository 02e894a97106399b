package com.melvinia.beacon.internal.common

/**
 * Colours are ARGB ints as used by Android views and window bars.
 */
interface ThemeColors {

    fun getPrimaryTextColor(): Int
    fun setPrimaryTextColor(color: Int)

    fun getPrimaryColor(): Int

    fun getPrimaryColorDark(): Int
}
