/*
 * Holds a display color string and a powered-by flag.
 */
package com.melvinia.beacon.internal.core.model

data class Display(val color: String, val showPoweredBy: Boolean)

/**
 * Fixed fallback values, with the powered-by flag turned off.
 */
fun defaultDisplay() = Display(color = "#1292EE", showPoweredBy = false)
