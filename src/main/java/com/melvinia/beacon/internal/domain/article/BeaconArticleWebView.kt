/*
 * A WebView that renders a single help article built by ArticleHtmlBuilder and routes every
 * navigation to a caller-supplied link callback instead of following it. loadArticle stores the
 * link and loading callbacks, then loads the built HTML under a fixed base URL, and the inner
 * client reports page start and finish to the loading callback. Settings and font scaling are
 * applied once at construction. onDraw can also paint through an offscreen bitmap while
 * drawFromCache and ready are both set, and that bitmap is dropped by clearCacheTask or destroy.
 */
package com.melvinia.beacon.internal.domain.article

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.content.Context
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Build
import android.util.AttributeSet
import android.view.MotionEvent
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import com.melvinia.beacon.internal.core.model.BeaconArticle
import com.melvinia.beacon.ui.R

internal class BeaconArticleWebView(
    context: Context,
    attrs: AttributeSet? = null
) : WebView(context, attrs) {

    /**
     * Serves as the document origin for the loaded HTML, so relative URLs in the article resolve
     * against it.
     */
    private val baseUrl = "https://docs.support.example"

    val viewportWidth: Int = resources.getInteger(R.integer.hs_beacon_conversation_webview_viewport_px)

    private val htmlBuilder: ArticleHtmlBuilder = ArticleHtmlBuilder()

    /**
     * No-op defaults so client callbacks fired before loadArticle do nothing; each loadArticle
     * call replaces both.
     */
    private var linkClickListener: (String) -> Unit = {}
    private var loadingListener: (Boolean) -> Unit = {}

    // Stops drawing from the cached bitmap and releases it
    private val clearCacheTask: Runnable = Runnable {
        drawFromCache = false
        releaseBitmap()
        invalidate()
    }

    private var drawFromCache = false
    private var ready = false

    /**
     * Drops the references only; the bitmap is not recycled here.
     */
    private fun releaseBitmap() {
        cacheBitmap?.let {
            cacheBitmap = null
            cacheCanvas = null
        }
    }

    private var cacheBitmap: Bitmap? = null
    private var cacheCanvas: Canvas? = null

    init {
        setupWebSettings(ArticleWebViewClient())
    }

    private fun applyFontScale(resources: Resources, settings: WebSettings) {
        val systemFontScale = resources.configuration.fontScale
        val hsDefaultFontSize = resources.getInteger(R.integer.hs_beacon_conversation_desired_font_size_px)
        val hsStyledFontSize = resources.getInteger(R.integer.hs_beacon_conversation_unstyled_font_size_px)
        // Integer math: with textZoom 100, desired 16 and unstyled 14, this gives 1600 / 14 = 114,
        // and a system fontScale of 1.15 then sets 131.
        val newTextZoom = settings.textZoom * hsDefaultFontSize / hsStyledFontSize
        settings.textZoom = (newTextZoom * systemFontScale).toInt()
    }

    fun loadArticle(
        article: BeaconArticle,
        linkClick: (String) -> Unit,
        loading: (Boolean) -> Unit
    ) {
        linkClickListener = linkClick
        loadingListener = loading

        val html = htmlBuilder.buildHtml(article)
        // No history URL is passed, so the page is recorded under the base URL.
        loadDataWithBaseURL(baseUrl, html, "text/html", "utf-8", null)
    }

    override fun destroy() {
        // Pending cache-clearing work is removed before the WebView is torn down, so it cannot run
        // against a destroyed view.
        releaseBitmap()
        removeCallbacks(clearCacheTask)
        super.destroy()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // The normal draw has already happened; this path only runs with a laid-out, non-empty
        // view.
        if (drawFromCache && ready && width > 0 && height > 0) {
            if (cacheBitmap == null) {
                try {
                    // RGB_565 halves the memory of ARGB_8888; if allocation still fails, caching
                    // is turned off for later frames.
                    cacheBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565)
                    cacheCanvas = Canvas(cacheBitmap!!)
                } catch (e: OutOfMemoryError) {
                    cacheBitmap = null
                    cacheCanvas = null
                    drawFromCache = false
                }
            }

            cacheBitmap?.let {
                val offsetX = scrollX
                val offsetY = scrollY
                // The cache canvas is shifted by the scroll offset so content is drawn at the
                // visible area, then the bitmap is blitted back at that same offset.
                cacheCanvas!!.save()
                cacheCanvas!!.translate(-offsetX.toFloat(), -offsetY.toFloat())
                super.onDraw(cacheCanvas!!)
                cacheCanvas!!.restore()
                canvas.drawBitmap(it, offsetX.toFloat(), offsetY.toFloat(), null)
            }
        }
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        // A second finger asks parents not to intercept, so pinch gestures reach the WebView.
        if (ev.actionMasked == MotionEvent.ACTION_POINTER_DOWN) {
            this.requestDisallowInterceptTouchEvent(true)
        }

        return super.onTouchEvent(ev)
    }

    @SuppressLint("SetJavaScriptEnabled")
    fun setupWebSettings(client: WebViewClient) {
        // WebView general settings
        settings.run {
            javaScriptEnabled = true
            setAppCacheEnabled(true)
            databaseEnabled = true
            domStorageEnabled = true
            blockNetworkImage = false
            allowFileAccess = false
            layoutAlgorithm = WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING
        }

        // Both branches set compatibility mode, so it applies on API 21 and above; older versions
        // keep the default.
        if (Build.VERSION.SDK_INT in 21..22) {
            settings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            settings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        }

        // Apply the system font scale
        applyFontScale(resources, settings)

        // The client is set last, after every setting it relies on.
        setWebViewClient(client)
    }

    inner class ArticleWebViewClient : WebViewClient() {

        override fun onPageFinished(view: WebView, url: String) {
            loadingListener(false)
            super.onPageFinished(view, url)
        }

        override fun onPageStarted(
            view: WebView?,
            url: String?,
            favicon: Bitmap?
        ) {
            loadingListener(true)
            super.onPageStarted(view, url, favicon)
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
            // A null request throws instead of being handled; otherwise every link is passed to
            // the callback and returning true stops the WebView from navigating itself.
            val uri = request?.url ?: throw NullPointerException()
            linkClickListener(uri.toString())
            return true
        }

        /**
         * Older overload used before Lollipop, with the same behaviour as the request-based one.
         */
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            linkClickListener(url)
            return true
        }
    }
}
