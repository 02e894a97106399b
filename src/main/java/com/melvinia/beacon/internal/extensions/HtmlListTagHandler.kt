package com.melvinia.beacon.internal.extensions

import android.text.Editable
import android.text.Html
import android.text.Spanned
import android.text.style.BulletSpan
import android.text.style.LeadingMarginSpan
import org.xml.sax.XMLReader
import java.util.Stack

/**
 * Renders HTML lists: bullets for unordered ones, numbers for ordered ones, indented by depth.
 * The framework handles <ul>/<li> itself from API 24, so the tags are renamed first (see
 * replaceHtmlListTagsWithCustomListTags) for this handler to see them.
 */
class HtmlListTagHandler : Html.TagHandler {

    private val lists = Stack<ListTag>()

    private class ListTag(val ordered: Boolean) {
        var index = 0
    }

    private class ItemStart(val ordered: Boolean, val number: Int, val depth: Int)

    override fun handleTag(opening: Boolean, tag: String, output: Editable, xmlReader: XMLReader) {
        /**
         * Plain names match too, for versions where the framework leaves them to this handler.
         */
        when (tag.toLowerCase()) {
            // A closing tag with no open list is ignored instead of popping an empty stack.
            UL, "ul" -> if (opening) lists.push(ListTag(false)) else if (lists.isNotEmpty()) lists.pop()
            OL, "ol" -> if (opening) lists.push(ListTag(true)) else if (lists.isNotEmpty()) lists.pop()
            LI, "li" -> if (opening) startItem(output) else endItem(output)
        }
    }

    private fun startItem(output: Editable) {
        if (output.isNotEmpty() && output[output.length - 1] != '\n') output.append('\n')
        // An li outside any list is bulleted at depth 1, and its count is not kept.
        val list = if (lists.isEmpty()) ListTag(false) else lists.peek()
        list.index++
        if (list.ordered) output.append("${list.index}. ")
        val start = output.length
        // Zero-length mark at the start of the item text; endItem turns it into the indent span.
        output.setSpan(ItemStart(list.ordered, list.index, lists.size.coerceAtLeast(1)), start, start, Spanned.SPAN_MARK_MARK)
    }

    private fun endItem(output: Editable) {
        if (output.isNotEmpty() && output[output.length - 1] != '\n') output.append('\n')
        val marks = output.getSpans(0, output.length, ItemStart::class.java)
        val mark = marks.lastOrNull() ?: return
        val start = output.getSpanStart(mark)
        output.removeSpan(mark)
        if (start == output.length) return
        // Margin grows by 20 per level: an item nested two lists deep gets 40.
        val margin = INDENT * mark.depth
        val span = if (mark.ordered) LeadingMarginSpan.Standard(margin) else BulletSpan(margin)
        output.setSpan(span, start, output.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }

    companion object {
        private const val INDENT = 20
        private const val UL = "beacon_ul"
        private const val OL = "beacon_ol"
        private const val LI = "beacon_li"

        /**
         * Attributes are dropped: <ul class="x"> becomes <beacon_ul>, and </LI> becomes
         * </beacon_li>.
         */
        fun replaceHtmlListTagsWithCustomListTags(html: String): String = html
            .replace(Regex("<(/?)ul(\\s[^>]*)?>", RegexOption.IGNORE_CASE), "<$1$UL>")
            .replace(Regex("<(/?)ol(\\s[^>]*)?>", RegexOption.IGNORE_CASE), "<$1$OL>")
            .replace(Regex("<(/?)li(\\s[^>]*)?>", RegexOption.IGNORE_CASE), "<$1$LI>")
    }
}
