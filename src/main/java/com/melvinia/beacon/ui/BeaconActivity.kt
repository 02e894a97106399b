package com.melvinia.beacon.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import com.melvinia.beacon.Beacon
import com.melvinia.beacon.internal.common.BaseBeaconActivity
import com.melvinia.beacon.internal.common.CustomTabsLauncher
import com.melvinia.beacon.internal.common.pagination.EndlessScrollListener
import com.melvinia.beacon.internal.common.widget.BeaconDataView
import com.melvinia.beacon.internal.core.model.BeaconArticleSearch
import com.melvinia.beacon.internal.domain.BeaconViewModelFactory
import com.melvinia.beacon.internal.domain.article.ArticleActivity
import com.melvinia.beacon.internal.domain.conversations.ConversationsActivity
import com.melvinia.beacon.internal.domain.message.SendMessageActivity
import com.melvinia.beacon.internal.domain.search.SearchResultsAdapter
import com.melvinia.beacon.internal.extensions.hide
import com.melvinia.beacon.internal.extensions.show
import com.melvinia.beacon.internal.store.ArticleAction
import com.melvinia.beacon.internal.store.BeaconAction
import com.melvinia.beacon.internal.store.BeaconViewModel
import com.melvinia.beacon.internal.store.ScreenState
import com.melvinia.beacon.internal.store.SearchAction
import com.melvinia.beacon.internal.store.SearchResult
import com.melvinia.beacon.internal.store.State
import com.melvinia.beacon.internal.store.SuggestionState

/**
 * The help screen: fetches the Beacon's config for the screen that was asked for, then shows what
 * the launch state names (a search, an article, or the home with its suggested articles), or the
 * failure with a retry. The search box searches the docs, page by page as the list scrolls.
 */
class BeaconActivity : BaseBeaconActivity() {

    private lateinit var dataView: BeaconDataView
    private lateinit var searchInput: EditText
    private lateinit var getInTouchButton: Button
    private lateinit var previousMessagesButton: Button
    private lateinit var configModel: BeaconViewModel
    private lateinit var suggestionsModel: BeaconViewModel
    private lateinit var searchModel: BeaconViewModel
    private lateinit var scrollListener: EndlessScrollListener
    /**
     * Lazy, so primaryColor is first read when a link is opened, after the activity is set up.
     */
    private val tabsLauncher by lazy { CustomTabsLauncher(this, primaryColor) }
    /**
     * A suggestion without an id is a link and goes through suggestionsModel; search results
     * always open by id.
     */
    private val suggestionsAdapter = SearchResultsAdapter { openSuggestion(it) }
    private val searchAdapter = SearchResultsAdapter { openArticle(it.id) }
    /**
     * The trimmed current search; empty means the home is showing. Each render function drops the
     * other model's states by this test, so late results cannot replace the current view.
     */
    private var query = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.hs_beacon_activity_home)
        initFullToolbar()

        configModel = model(BeaconViewModelFactory.Screen.CONFIG) { renderLaunch(it) }
        suggestionsModel = model(BeaconViewModelFactory.Screen.SUGGESTIONS) { renderSuggestions(it) }
        searchModel = model(BeaconViewModelFactory.Screen.SEARCH) { renderSearch(it) }
        launch()
    }

    override fun initViews() {
        dataView = findViewById(R.id.beacon_root)
        searchInput = findViewById(R.id.beacon_search_input)
        getInTouchButton = findViewById(R.id.beacon_get_in_touch)
        previousMessagesButton = findViewById(R.id.beacon_previous_messages)
        title = stringResolver.getHomeTitle()
        searchInput.hint = stringResolver.getSearchLabelText()
        // True only for the search key, so other editor actions keep their default handling.
        searchInput.setOnEditorActionListener { _, actionId, _ ->
            (actionId == EditorInfo.IME_ACTION_SEARCH).also { if (it) search(searchInput.text.toString()) }
        }
        scrollListener = object : EndlessScrollListener(dataView.recyclerView.layoutManager as LinearLayoutManager) {
            override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView) {
                // Always the latest query, so later pages belong to the search on screen.
                searchModel.dispatch(SearchAction.Search(query, page))
            }
        }
        dataView.recyclerView.addOnScrollListener(scrollListener)
        getInTouchButton.setOnClickListener { startActivity(SendMessageActivity.createIntent(this)) }
        previousMessagesButton.setOnClickListener { startActivity(ConversationsActivity.createIntent(this)) }
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    private fun launch() {
        val datastore = Beacon.datastore()
        val signature = datastore.signature
        // An empty signature means the plain request; both carry the selected screen, so the
        // config state names what to show.
        configModel.dispatch(
            if (signature.isEmpty()) BeaconAction.GetBeacon(datastore.beaconSelectedScreen)
            else BeaconAction.GetSecureBeacon(signature, datastore.beaconSelectedScreen)
        )
    }

    /**
     * Any action other than a link reloads suggestions, so GetBeacon here just asks for the home.
     */
    private fun loadHome() = suggestionsModel.dispatch(BeaconAction.GetBeacon(Beacon.datastore().beaconSelectedScreen))

    private fun renderLaunch(state: State) {
        // Search and Article must come before the plain ScreenState branch, which would also match
        // them.
        when (state) {
            is State.InitFailure -> dataView.showError(state) { launch() }
            State.Initializing, State.NotInitialized -> dataView.showLoading()
            is ScreenState.Search -> {
                searchInput.setText(state.searchTerm)
                search(state.searchTerm)
            }
            is ScreenState.Article -> {
                // The home loads beneath the article, so it is there once the article is closed.
                loadHome()
                openArticle(state.articleId)
            }
            is ScreenState -> loadHome()
            else -> Unit
        }
    }

    private fun renderSuggestions(state: State) {
        // Suggestions arriving during a search are ignored.
        if (query.isNotEmpty()) return
        when (state) {
            is State.InitFailure -> dataView.showError(state) { loadHome() }
            State.Initializing -> dataView.showLoading()
            is SuggestionState.Suggestions -> {
                suggestionsAdapter.clearItems()
                suggestionsAdapter.addItems(state.suggestions.map { BeaconArticleSearch(it.id, it.name, "", it.url) })
                dataView.setAdapter(suggestionsAdapter)
                // Suggestions are one page, so scrolling must not ask for more.
                scrollListener.disable()
                showButton(getInTouchButton, state.showGetInTouch, stringResolver.getGetInTouchText())
                showButton(previousMessagesButton, state.previousMessages, stringResolver.getPreviousMessagesText())
            }
            SuggestionState.Empty -> dataView.showMessage(stringResolver.getHowCanWeHelpText(), "")
            is SuggestionState.ExternalLink -> tabsLauncher.openLink(state.url)
            else -> Unit
        }
    }

    private fun renderSearch(state: State) {
        if (query.isEmpty()) return
        when (state) {
            is State.InitError -> {
                // A later page failed: the shown results stay, the listener can try again, and a
                // toast tells why.
                searchAdapter.hideLoadingMore()
                scrollListener.finishLoading()
                Toast.makeText(this, stringResolver.getLoadingMoreErrorText(), Toast.LENGTH_SHORT).show()
            }
            is State.InitFailure -> dataView.showError(state) { search(query) }
            // Initialized covers the whole view with loading; Ready only adds the loading row
            // under the results.
            State.Initialized -> dataView.showLoading()
            State.Ready -> searchAdapter.showLoadingMore()
            is SearchResult.Articles -> {
                searchAdapter.clearItems()
                searchAdapter.addItems(state.articles)
                dataView.setAdapter(searchAdapter)
                // Paging restarts for the new query and stops at once when there is a single page.
                scrollListener.reset()
                if (!state.hasMorePages) scrollListener.disable()
            }
            is SearchResult.MoreArticles -> {
                searchAdapter.hideLoadingMore()
                searchAdapter.addItems(state.articles)
                scrollListener.finishLoading()
                if (!state.hasMorePages) scrollListener.disable()
            }
            is SearchResult.NoArticlesFound ->
                dataView.showMessage(stringResolver.getNothingFoundText(), stringResolver.getTryBroaderTermText())
            else -> Unit
        }
    }

    private fun search(term: String) {
        // Trimmed, so a blank search returns to the home.
        query = term.trim()
        // The buttons come back only with a new Suggestions state.
        getInTouchButton.hide()
        previousMessagesButton.hide()
        if (query.isEmpty()) loadHome() else searchModel.dispatch(SearchAction.InitialSearch(query))
    }

    private fun showButton(button: Button, visible: Boolean, label: String) {
        button.text = label
        if (visible) button.show() else button.hide()
    }

    private fun openSuggestion(suggestion: BeaconArticleSearch) {
        if (suggestion.id.isEmpty()) suggestionsModel.dispatch(ArticleAction.OpenArticleLink(suggestion.url, null))
        else openArticle(suggestion.id)
    }

    private fun openArticle(articleId: String) = startActivity(ArticleActivity.createIntent(this, articleId))

    companion object {
        @JvmStatic
        fun open(context: Context) {
            val intent = Intent(context, BeaconActivity::class.java)
            // Android requires NEW_TASK to start an activity from a context that is not an
            // Activity.
            if (context !is android.app.Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }
    }
}
