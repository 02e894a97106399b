package com.melvinia.beacon.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.mellelia.eng.alwayshome.client.main.MainActivity;
import com.melvinia.beacon.internal.common.widget.BeaconDataView;
import com.melvinia.beacon.internal.domain.article.ArticleActivity;
import com.melvinia.beacon.internal.domain.search.SearchResultsAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.AppHost;

@RunWith(RobolectricTestRunner.class)
public class HelpJobsTest {

    @Test
    public void theChatBubbleOpensHelpWithSuggestedArticlesForTheLoggedInCustomer() throws Exception {
        AppHost host = new AppHost();
        // The account has to exist on the backend before the app can log in with it.
        host.backend.addAccount("gil@example.com", "secret8");
        Activity main = host.logIn("gil@example.com", "secret8");
        host.followUntilIdle();

        // The bubble is only reachable through the private field mChatView, so renaming that field
        // breaks this test.
        java.lang.reflect.Field bubble = MainActivity.class.getDeclaredField("mChatView");
        bubble.setAccessible(true);
        // A real down/up pair reaches touch listeners, which performClick would skip.
        tap((View) bubble.get(main));
        Activity help = host.followUntilNextActivity(10);
        assertTrue(help instanceof BeaconActivity);

        BeaconDataView list = help.findViewById(R.id.beacon_root);
        assertTrue(host.waitFor(() -> list.recyclerView.getAdapter() != null && list.recyclerView.getAdapter().getItemCount() == 3, 10));
        assertEquals("Get in touch", ((TextView) help.findViewById(R.id.beacon_get_in_touch)).getText().toString());
        assertEquals(View.VISIBLE, help.findViewById(R.id.beacon_previous_messages).getVisibility());
        // Opening help while logged in is expected to register the customer on the help server.
        assertTrue(host.help.customers.containsKey("gil@example.com"));
    }

    @Test
    public void helpThatCannotBeReachedShowsItsFailureAndRetries() throws Exception {
        AppHost host = new AppHost();
        System.setProperty("com.melvinia.beacon.host", "http://127.0.0.1:9");
        Activity help = host.bringToFront(new Intent(host.app, BeaconActivity.class));
        BeaconDataView view = help.findViewById(R.id.beacon_root);
        assertTrue(host.waitFor(() -> text(view.messageView, 0).startsWith("No connection"), 10));

        System.setProperty("com.melvinia.beacon.host", host.help.address());
        ((android.view.ViewGroup) view.messageView).getChildAt(2).performClick();
        // The retry is expected to read the host property again and then load the three
        // suggestions.
        assertTrue(host.waitFor(() -> view.recyclerView.getAdapter() != null && view.recyclerView.getAdapter().getItemCount() == 3, 10));
    }

    @Test
    public void searchPagesThroughTheResultsAndSaysWhenNothingIsFound() throws Exception {
        AppHost host = new AppHost();
        Activity help = host.bringToFront(new Intent(host.app, BeaconActivity.class));
        BeaconDataView view = help.findViewById(R.id.beacon_root);
        EditText search = help.findViewById(R.id.beacon_search_input);

        search.setText("connect");
        // The search runs on the keyboard's search action, not on each change to the text.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // Six articles match: the first page holds five, and scrolling to its end asks for the next.
        assertTrue(host.waitFor(() -> results(view) == 5, 10));
        view.recyclerView.scrollBy(0, 2000);
        assertTrue(host.waitFor(() -> results(view) == 6, 10));

        search.setText("zebra");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // With no matches, the hint is the message view's second line.
        assertTrue(host.waitFor(() -> "Try a broader term".equals(text(view.messageView, 1)), 10));
    }

    @Test
    public void anArticleOpensItsRelatedArticlesInPlaceAndOtherLinksOutside() throws Exception {
        AppHost host = new AppHost();
        Activity help = host.bringToFront(new Intent(host.app, BeaconActivity.class));
        BeaconDataView list = help.findViewById(R.id.beacon_root);
        assertTrue(host.waitFor(() -> list.recyclerView.getAdapter() != null && list.recyclerView.getAdapter().getItemCount() == 3, 10));
        list.recyclerView.findViewHolderForAdapterPosition(0).itemView.performClick();
        Activity article = host.followUntilNextActivity(10);
        WebView page = article.findViewById(R.id.beacon_article_web_view);
        assertTrue(host.waitFor(() -> "How to connect".contentEquals(article.getTitle()), 10));
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("Tap the circle"));

        // Links to the help site's articles are expected to open inside the same screen, replacing
        // the title.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "https://docs.support.example/article/speed");
        assertTrue(host.waitFor(() -> "Slow connection".contentEquals(article.getTitle()), 10));
        // Back returns to the previous article without leaving the screen.
        article.onBackPressed();
        assertEquals("How to connect", article.getTitle().toString());

        // Links to any other host go outside the app as a plain view intent.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "https://status.example/");
        host.followUntilIdle();
        Intent outside = shadowOf(article).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals("https://status.example/", outside.getDataString());

        // An unknown article id shows a not-found message instead of closing the screen.
        Activity missing = host.bringToFront(ArticleActivity.Companion.createIntent(host.app, "gone"));
        BeaconDataView view = missing.findViewById(R.id.beacon_root);
        assertTrue(host.waitFor(() -> "This article could not be found.".equals(text(view.messageView, 0)), 10));
    }

    private static int results(BeaconDataView view) {
        SearchResultsAdapter adapter = (SearchResultsAdapter) view.recyclerView.getAdapter();
        return adapter == null ? 0 : adapter.getItems().size();
    }

    private static String text(View messageView, int index) {
        return ((TextView) ((android.view.ViewGroup) messageView).getChildAt(index)).getText().toString();
    }

    private static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        // The 50 ms gap between down and up is far below a long press, and the point (5, 5) lies
        // inside the view.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, 5, 0));
    }
}
