package com.melvinia.beacon.internal.domain.article

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.melvinia.beacon.internal.common.BaseBeaconActivity
import com.melvinia.beacon.internal.common.CustomTabsLauncher
import com.melvinia.beacon.internal.common.widget.BeaconDataView
import com.melvinia.beacon.internal.core.model.BeaconArticle
import com.melvinia.beacon.internal.domain.BeaconViewModelFactory
import com.melvinia.beacon.internal.extensions.hide
import com.melvinia.beacon.internal.store.ArticleAction
import com.melvinia.beacon.internal.store.ArticleResult
import com.melvinia.beacon.internal.store.BeaconViewModel
import com.melvinia.beacon.internal.store.State
import com.melvinia.beacon.ui.R

/**
 * One help article. A link to a related article opens it in this screen, and back returns to the
 * one before; other links open through custom tabs.
 */
internal class ArticleActivity : BaseBeaconActivity() {

    private lateinit var dataView: BeaconDataView
    private lateinit var webView: BeaconArticleWebView
    private lateinit var viewModel: BeaconViewModel
    private var articles: List<BeaconArticle> = emptyList()
    /**
     * A missing extra becomes "" and is still dispatched.
     */
    private val articleId: String by lazy { intent.getStringExtra(EXTRA_ARTICLE_ID) ?: "" }
    private val tabsLauncher by lazy { CustomTabsLauncher(this, primaryColor) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.hs_beacon_activity_article)
        initFullToolbar()

        viewModel = model(BeaconViewModelFactory.Screen.ARTICLE) { render(it) }
        load()
    }

    override fun initViews() {
        dataView = findViewById(R.id.beacon_root)
        webView = findViewById(R.id.beacon_article_web_view)
    }

    private fun load() = viewModel.dispatch(ArticleAction.OpenArticle(articleId))

    private fun render(state: State) {
        when (state) {
            is State.InitFailure -> dataView.showError(state) { load() }
            // Initialized also keeps the spinner until an article result arrives.
            State.Initializing, State.Initialized -> dataView.showLoading()
            is ArticleResult.Article -> {
                articles = state.articles
                // articles holds every article opened here, and the last one is the one on screen.
                show(articles.last())
            }
            // The empty description still leaves its view shown.
            ArticleResult.NotFound -> dataView.showMessage(stringResolver.getArticleNotFoundText(), "")
            is ArticleResult.ExternalLink -> tabsLauncher.openLink(state.url)
            else -> Unit
        }
    }

    private fun show(article: BeaconArticle) {
        title = article.name
        dataView.hide()
        // Maps each related article's URL to its id, so a tapped link can be told apart from
        // external ones. For a repeated URL, the last id wins.
        val linkedArticleIds = article.related.associate { it.url to it.id }
        webView.loadArticle(article, { url ->
            viewModel.dispatch(ArticleAction.OpenArticleLink(url, linkedArticleIds))
        }, {})
    }

    override fun onBackPressed() {
        if (articles.size > 1) {
            // With more than one article opened, back stays in this screen. Empty goes to the
            // store before the list's last article is shown.
            viewModel.dispatch(ArticleAction.Empty)
            show(articles.last())
        } else {
            super.onBackPressed()
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        // Up acts as back, so it also walks back through related articles.
        onBackPressed()
        return true
    }

    companion object {
        private const val EXTRA_ARTICLE_ID = "com.melvinia.beacon.ARTICLE_ID"

        fun createIntent(context: Context, articleId: String): Intent =
            Intent(context, ArticleActivity::class.java).putExtra(EXTRA_ARTICLE_ID, articleId)
    }
}
