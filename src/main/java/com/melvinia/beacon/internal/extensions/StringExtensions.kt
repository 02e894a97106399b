/*
 * Text helpers for display: HTML is parsed into Spanned text, previews are flattened to one line
 * with an ellipsis, and ISO-8601 instants become ordinal conversation titles. File names, e-mail
 * addresses and hex colors are also checked or parsed. bindPreviewText builds on cleanUpPreview,
 * which builds on fromHtmlCompact.
 */
package com.melvinia.beacon.internal.extensions

import android.os.Build
import android.support.v4.text.HtmlCompat
import android.text.Html
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.widget.TextView
import org.threeten.bp.Instant
import org.threeten.bp.LocalDateTime
import org.threeten.bp.ZoneOffset
import org.threeten.bp.format.DateTimeFormatter
import java.util.regex.Matcher
import java.util.regex.Pattern

private val whiteSpacePattern = "\\s+".toRegex()

fun bindPreviewText(previewText: String, previewTV: TextView) {
    val cleanedText = previewText.cleanUpPreview()
    // The text is non-blank exactly when cleanUpPreview added an ellipsis, so an empty preview
    // hides the view rather than showing "…".
    if (!cleanedText.isBlank()) {
        previewTV.text = cleanedText
        previewTV.show()
    } else {
        previewTV.hide()
    }
}

fun String.cleanUpPreview(): String {
    // Markup is stripped and the text trimmed, then every whitespace run becomes one space, so
    // "<p>Hi\n  there</p>" gives "Hi there…".
    val cleanedText = fromHtmlCompact().trim()
            .replace(whiteSpacePattern, " ")

    if (!cleanedText.isBlank()) return cleanedText.plus("\u2026")
    return cleanedText
}

private fun dayNumberSuffix(day: Int): String {
    return when {
        // Days 11 to 13 take "th" despite ending in 1 to 3. Otherwise the last digit decides, so
        // 21 gives "st" and 22 gives "nd".
        day in 11..13 -> "th"
        else -> when (day % 10) {
            1 -> "st"
            2 -> "nd"
            3 -> "rd"
            else -> "th"
        }
    }
}

fun String.formatForConversationTitle(): String {
    val sentAt = LocalDateTime.ofInstant(Instant.parse(this), ZoneOffset.UTC)
    // The suffix is quoted so the formatter prints it literally. The pattern starts with a space,
    // so day 2 of March formats as " 2nd March" followed by the year.
    val pattern = DateTimeFormatter.ofPattern(" d'${dayNumberSuffix(sentAt.dayOfMonth)}' MMMM yyyy")
    return pattern.format(sentAt)
}

fun String.fromHtml(): Spanned {
    return HtmlCompat.fromHtml(this, HtmlCompat.FROM_HTML_SEPARATOR_LINE_BREAK_PARAGRAPH)
}

@Suppress("deprecation")
fun String.fromHtml(imageGetter: Html.ImageGetter): Spanned {
    // On N and later, the input is first passed through replaceHtmlListTagsWithCustomListTags and
    // parsed in legacy mode. Older versions parse the raw string with the same handler.
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        Html.fromHtml(
            HtmlListTagHandler.replaceHtmlListTagsWithCustomListTags(this),
            Html.FROM_HTML_MODE_LEGACY, imageGetter, HtmlListTagHandler()
        )
    } else {
        Html.fromHtml(this, imageGetter, HtmlListTagHandler())
    }
}

fun String.fromHtmlCompact(): Spanned {
    return HtmlCompat.fromHtml(this, HtmlCompat.FROM_HTML_MODE_COMPACT)
}

fun String.isExtensionValid(validExtensions: List<String>): Boolean {
    val extensionIndex = this.lastIndexOf('.')
    // The index must be above 0, so names with no dot or only a leading dot, such as ".png",
    // return false. The extension is lowercased, so "photo.JPG" matches "jpg" but only if the list
    // holds lowercase entries.
    if (extensionIndex > 0) {
        val extension = this.substring(extensionIndex + 1)
            .toLowerCase()
        return validExtensions.contains(extension)
    }
    return false
}

@Suppress("MagicNumber")
fun String.isImageFileExtension(): Boolean {
    val extensionIndex = this.lastIndexOf('.')
    if (extensionIndex > 0) {
        val extension = this.substring(extensionIndex + 1)
            .toLowerCase()
        return when (extension) {
            "jpg", "png", "jpeg", "bmp" -> true
            else -> false
        }
    }
    return false
}

@Suppress("MaxLineLength")
fun String.isValidForEmail(): Boolean {
    // Requires a local part, "@", dot-separated domain labels and a final label of at least two
    // letters. The pattern is compiled on every call.
    val emailPattern = """^[_A-Za-z0-9-\+]+(\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\.[A-Za-z0-9]+)*(\.[A-Za-z]{2,})$"""
    val pattern: Pattern = Pattern.compile(emailPattern)
    val matcher: Matcher = pattern.matcher(this)
    return matcher.matches()
}

fun String.parseColor(): Int {
    // Only "#RRGGBB" and "#AARRGGBB" are accepted; any other first character or length throws
    // IllegalArgumentException.
    val color = when (this[0]) {
        '#' -> {
            val substring = substring(1)
            var parsedColor = java.lang.Long.parseLong(substring, 16)
            // Six hex digits get full alpha ORed in, so "#FF0000" becomes 0xFFFF0000. Eight digits
            // keep their own alpha.
            when (length) {
                7 -> {
                    // Set the alpha value
                    parsedColor = parsedColor or 0x00000000ff000000
                }
                9 -> null
                else -> throw IllegalArgumentException("Unknown color")
            }
            parsedColor
        }
        else -> throw IllegalArgumentException("Unknown color")
    }
    // Taking the low 32 bits of the Long yields a signed ARGB Int, so 0xFFFF0000 becomes -65536.
    return color.toInt()
}

fun String.toSpannableStringBuilder(): SpannableStringBuilder {
    return SpannableStringBuilder(this)
}
