/*
 * Checks the news screens reached from the drawer. openNews connects, waits until the terminal
 * holds headlines and opens the news list, and every test needs it before touching terminal or the
 * list. Rows are drawn fresh from an adapter for each check, taps go through the ListView
 * item-click path, and an opened item's page is read from the WebView's last loaded data once it
 * contains an expected phrase. Each click or tap is followed by idle, so fragment switches and
 * background loading finish first.
 */
package com.raldavo.serformance.ui.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.raldavo.serformance.AppTestBase;
import com.raldavo.serformance.R;
import com.raldavo.serformance.terminal.Terminal;
import com.raldavo.serformance.tools.MainScreen;
import com.raldavo.serformance.ui.news.fragments.NewsCategoriesFragment;
import com.raldavo.serformance.ui.news.fragments.NewsFragment;

import org.junit.Test;
import org.robolectric.annotation.Config;

/** The news list, a news item, favourites, categories and deleting, from the app's drawer on the engine stand-in. */
public class NewsTest extends AppTestBase {

    /**
     * Assigned in openNews, so it is null until that runs.
     */
    private Terminal terminal;

    /** Starts the app connected to its first-run demo account, once its server's headlines arrived. */
    private void openNews() throws InterruptedException {
        startConnected();
        terminal = Terminal.getInstance();
        // Headlines arrive asynchronously after connecting; without the wait the list could still
        // be empty.
        waitFor(() -> terminal.newsTotal() > 0);
        openFromMenu(MainScreen.NEWS_LIST);
    }

    private void click(int id) {
        assertTrue(activity.findViewById(id).performClick());
        idle(500);
    }

    private ListView list() {
        return activity.findViewById(R.id.content_list);
    }

    /** The row the list shows at the position, as its adapter draws it. */
    private static View row(ListView list, int position) {
        // Takes the list as a parameter, so it serves both the news list and the categories list.
        return list.getAdapter().getView(position, null, list);
    }

    private void tapRow(ListView list, int position) {
        list.performItemClick(row(list, position), position, list.getItemIdAtPosition(position));
        idle(500);
    }

    private String headline(int position) {
        return ((TextView) row(list(), position).findViewById(R.id.message)).getText().toString();
    }

    /** The page the news screen shows, once it holds the given text. */
    private String shownNews(String text) {
        WebView webView = activity.findViewById(R.id.news_view);
        // Waiting for a phrase rather than for any load matters when stepping between items,
        // because until then the WebView still holds the previous page.
        waitFor(() -> shadowOf(webView).getLastLoadDataWithBaseURL() != null
                && shadowOf(webView).getLastLoadDataWithBaseURL().data.contains(text));
        return shadowOf(webView).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void newsListShowsHeadlinesTopicsAndTimes() throws InterruptedException {
        openNews();

        // Five headlines in the default language; the info line shows the topic and a time with
        // seconds.
        assertEquals(5, list().getCount());
        assertEquals("Euro steadies ahead of the central bank meeting", headline(0));
        String info = ((TextView) row(list(), 0).findViewById(R.id.message_outer)).getText().toString();
        assertTrue(info, info.matches("Forex, \\d\\d:\\d\\d:\\d\\d"));
        assertEquals("Week ahead: inflation data and payrolls", headline(3));
    }

    @Test
    @Config(qualifiers = "de")
    public void newsListShowsTheNewsOfTheUsersLanguage() throws InterruptedException {
        openNews();

        assertEquals(1, list().getCount());
        assertEquals("Euro vor Zinsentscheid stabil", headline(0));
    }

    @Test
    public void openedNewsLoadsItsBodyAndIsMarkedRead() throws InterruptedException {
        openNews();
        long id = list().getItemIdAtPosition(1);
        // The body is not held before the item is opened; opening it loads the body.
        assertNull(terminal.newsBodyGetText(id));
        tapRow(list(), 1);

        assertTrue(fragmentIn(R.id.content) instanceof NewsFragment);
        assertTrue(shownNews("Higher yields abroad").contains("<h3>Yen weakens as bond yields climb</h3>"));
        activity.onBackPressed();
        idle(500);
        // The opened item is now drawn in grey, while the unopened one keeps another colour.
        assertEquals(Color.GRAY, ((TextView) row(list(), 1).findViewById(R.id.message)).getCurrentTextColor());
        assertNotEquals(Color.GRAY, ((TextView) row(list(), 0).findViewById(R.id.message)).getCurrentTextColor());
    }

    @Test
    public void previousAndNextStepThroughTheList() throws InterruptedException {
        openNews();
        tapRow(list(), 0);
        shownNews("narrow range");
        // The first item has no next one, so next is not clickable; previous steps to the
        // following rows and next steps back.
        assertFalse(activity.findViewById(R.id.menu_next_news).isClickable());

        click(R.id.menu_previous_news);
        shownNews("Higher yields abroad");
        click(R.id.menu_previous_news);
        shownNews("Bullion gained");
        click(R.id.menu_next_news);
        shownNews("Higher yields abroad");
    }

    @Test
    public void favouriteIsAddedAndRemoved() throws InterruptedException {
        openNews();
        tapRow(list(), 0);
        click(R.id.menu_news_favorites);
        // Marking the open item as a favourite adds one to the terminal's count.
        assertEquals(1, terminal.newsFavoritesCount());

        activity.onBackPressed();
        idle(500);
        // The list row shows the favourite mark, and toggling again removes it.
        assertEquals(View.VISIBLE, row(list(), 0).findViewById(R.id.favorite).getVisibility());
        tapRow(list(), 0);
        click(R.id.menu_news_favorites);
        assertEquals(0, terminal.newsFavoritesCount());
    }

    @Test
    public void categoriesChooseTheTopicsOrFavouritesOnly() throws InterruptedException {
        openNews();
        click(R.id.menu_news_categories);
        assertTrue(fragmentIn(R.id.content) instanceof NewsCategoriesFragment);
        ListView categories = activity.findViewById(R.id.news_categories_list);
        assertEquals("Commodities", categories.getAdapter().getItem(0));
        // Tapping a ticked category unticks it; confirming with the categories layout leaves four
        // items, none of them the gold headline.
        tapRow(categories, 0);
        click(R.id.layout_categories);

        assertEquals(4, list().getCount());
        for (int i = 0; i < 4; i++)
            assertNotEquals("Gold edges higher on softer dollar", headline(i));

        click(R.id.menu_news_categories);
        categories = activity.findViewById(R.id.news_categories_list);
        // The untick is still in place when the categories screen reopens.
        assertFalse(categories.isItemChecked(0));
        assertTrue(categories.isItemChecked(1));
        click(R.id.layout_favorites);
        // No favourites were saved, so the list is hidden and the empty-favourites text is shown.
        assertEquals(View.GONE, list().getVisibility());
        assertEquals(activity.getString(R.string.empty_favorites_news),
                ((TextView) activity.findViewById(R.id.empty_list)).getText().toString());
    }

    @Test
    public void categoryTicksStayWhenTheSourceChanges() throws InterruptedException {
        openNews();
        click(R.id.menu_news_categories);
        ListView categories = activity.findViewById(R.id.news_categories_list);
        assertEquals("Forex", categories.getAdapter().getItem(3));
        tapRow(categories, 3);
        click(R.id.layout_favorites);

        click(R.id.menu_news_categories);
        categories = activity.findViewById(R.id.news_categories_list);
        // The Forex untick survives switching to favourites and back.
        assertFalse(categories.isItemChecked(3));
        click(R.id.layout_categories);
        // Three items remain, and none has a Forex topic line.
        assertEquals(3, list().getCount());
        for (int i = 0; i < 3; i++)
            assertFalse(((TextView) row(list(), i).findViewById(R.id.message_outer)).getText().toString().startsWith("Forex"));
    }

    @Test
    public void selectedNewsAreDeletedOneOrAll() throws InterruptedException {
        openNews();
        click(R.id.menu_action_delete);
        tapRow(list(), 0);
        click(R.id.action_mode_close);
        // Deleting the first row leaves four, with the former second headline now on top.
        assertEquals(4, list().getCount());
        assertEquals("Yen weakens as bond yields climb", headline(0));

        click(R.id.menu_action_delete);
        click(R.id.action_mode_select_all);
        click(R.id.action_mode_close);
        assertEquals(View.GONE, list().getVisibility());
        // Deleting every listed item leaves the terminal holding one item that the list does not
        // show.
        assertEquals(1, terminal.newsTotal());
    }
}
