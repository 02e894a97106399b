/*
 * Wraps an article's HTML body in a fixed page shell that links a local stylesheet, after pointing
 * protocol-relative image sources at https and making in-page anchor links absolute against the
 * article URL.
 */
package com.melvinia.beacon.internal.domain.article

import com.melvinia.beacon.internal.core.model.BeaconArticle

internal class ArticleHtmlBuilder {

    companion object {
        private var headHtml =
            """<!doctype html>
            <html>
            <head>
            <meta name='viewport' content='width=device-width, initial-scale=1.0, maximum-scale=1.0'>
            <link rel='stylesheet' type='text/css' href='file:///android_res/raw/hs_beacon_article.css'>
            </head>
            <body>
                <div class="c-article-container">
                    <article id="fullArticle">"""

        private var tailHtml =
            """</article>
            </div>
            </body>
            </html>"""
    }

    private fun fixProtocolRelativeUrls(html: String): String =
        html.replace("src=\"//", "src=\"https://")

    private fun prefixAnchorLinks(html: String, url: String): String =
        html.replace("<a href=\"#", "<a href=\"$url#")

    fun buildHtml(article: BeaconArticle): String {
        val articleHtml = fixProtocolRelativeUrls(article.text)
        return headHtml + prefixAnchorLinks(articleHtml, article.url) + tailHtml
    }
}
