/*
 * Turns ISO-8601 instant strings into short relative-age labels, comparing in UTC against the
 * system clock, and adds two small Int predicates.
 */
package com.melvinia.beacon.internal.extensions

import org.threeten.bp.Clock
import org.threeten.bp.Instant
import org.threeten.bp.LocalDateTime
import org.threeten.bp.ZoneOffset
import org.threeten.bp.format.DateTimeFormatter
import org.threeten.bp.temporal.ChronoUnit

private const val SHORT_DATE_PATTERN = "MMM d"
private const val SHORT_YEAR_DATE_PATTERN = "MMM d, yyyy"
private val shortDateFormatter = DateTimeFormatter.ofPattern(SHORT_DATE_PATTERN)
private val shortYearDateFormatter = DateTimeFormatter.ofPattern(SHORT_YEAR_DATE_PATTERN)

fun String.relativeTime(justNowText: String): String {
    val thenTime = LocalDateTime.ofInstant(Instant.parse(this), ZoneOffset.UTC)
    val nowTime = LocalDateTime.now(Clock.systemUTC())

    // Any earlier calendar year is checked first, so a timestamp from the previous year shows
    // month, day and year even if only a day has passed.
    if (thenTime.year < nowTime.year) {
        return thenTime.format(shortYearDateFormatter)
    }

    val days = ChronoUnit.DAYS.between(thenTime, nowTime)

    // Units are checked from largest to smallest using whole, truncated counts: 90 minutes ago
    // gives "1h" and 8 days ago gives month and day. A future instant makes every count
    // non-positive, so it falls through to justNowText.
    return when {
        days > 7 -> thenTime.format(shortDateFormatter)
        days > 0 -> "${days}d"
        ChronoUnit.HOURS.between(thenTime, nowTime) > 0 -> {
            val hours = ChronoUnit.HOURS.between(thenTime, nowTime)
            "${hours}h"
        }
        ChronoUnit.MINUTES.between(thenTime, nowTime) > 0 -> {
            val minutes = ChronoUnit.MINUTES.between(thenTime, nowTime)
            "${minutes}m"
        }
        else -> justNowText
    }
}

fun Int.isZero(): Boolean = this == 0
fun Int.isMoreThanOne(): Boolean = this > 1
