/*
 * Shows one news message in a WebView, picked by position from the news list's shared adapter.
 * showPosition fetches the message, marks it read and either shows a body the terminal already
 * has, or requests it and renders a header page with a loading note; the listener on event code
 * 5000 then fetches and shows the body. loadHtml routes a body by its content: full HTML, plain
 * text, or MIME content unpacked on a worker thread. Every page uses the cache html directory as
 * its base URL. The options menu toggles favorites and steps through positions, and the adapter is
 * held only between attach and detach.
 */
package com.raldavo.serformance.ui.news.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.raldavo.anader.tools.DisplayUtils;
import com.raldavo.serformance.R;
import com.raldavo.serformance.terminal.TerminalNews;
import com.raldavo.serformance.terminal.Terminal;
import com.raldavo.serformance.terminal.TerminalEventListener;
import com.raldavo.serformance.tools.Journal;
import com.raldavo.serformance.tools.MQString;
import com.raldavo.serformance.tools.LocaleUtils;
import com.raldavo.serformance.tools.MhtmlParser;
import com.raldavo.serformance.tools.MainScreen;
import com.raldavo.serformance.types.NewsMessage;
import com.raldavo.serformance.ui.common.BaseFragment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

public class NewsFragment extends BaseFragment {

    /**
     * Message currently shown; null until showPosition finds one, and the listener and onStart
     * need it to fetch a body.
     */
    private NewsMessage message = null;

    private final MhtmlParser mimeParser = new MhtmlParser();

    /**
     * Index into the adapter, -1 before any message is shown; the menu's enabled states are
     * computed from it.
     */
    private int position = -1;

    private WebView webView = null;

    /**
     * While true, loadHtml ignores new content. It becomes true once a load starts and is reset
     * only by showPosition and onCreateView, so later events for the same message do not reload
     * the page.
     */
    private boolean loading = false;

    /**
     * showPosition skips reloading when the chosen message has this id.
     */
    private long lastNewsId = 0;

    private TerminalEventListener terminalListener;
    /**
     * Last MIME worker; a new load interrupts it and waits for it to end, so at most one runs.
     */
    private Thread loaderThread = null;

    private NewsListFragment.NewsAdapter adapter = null;
    /**
     * Mirrors the shown message's isRead field; set in showPosition and toggled from the menu.
     */
    private boolean favorite = false;

    public NewsFragment() {
        super(2);
        adapter = null;
        favorite = false;
        terminalListener = new TerminalEventListener() {
            @Override
            public void onEvent(int group, int event, Object data) {
                TerminalNews terminal = Terminal.getInstance();
                // Events are ignored until a message is chosen; each event fetches the body again
                // by id and does not use the event data.
                if (terminal == null || message == null) return;
                showBody(terminal.newsBodyGetText(message.id));
            }
        };
    }

    private void syncFavorite() {
        // The toggled flag is written into the message's isRead field, and the list's adapter is
        // then notified to redraw.
        message.isRead = favorite;
        Terminal terminal = Terminal.getInstance();
        // The list may have been attached again since, with an adapter of its own.
        if (terminal != null) NewsListFragment.getNewsAdapter().notifyDataSetChanged();
    }

    @Override
    public void addMenuItems(Menu menu, MenuInflater inflater) {
        TerminalNews terminal = Terminal.getInstance();

        MenuItem favorites = menu.add(Menu.NONE, R.id.menu_news_favorites, Menu.NONE, R.string.add_to_favorites);
        if (favorite) {
            favorites.setIcon(R.drawable.ic_favorite);
            favorites.setTitle(R.string.remove_from_favorites);
        } else {
            favorites.setIcon(R.drawable.ic_favorite_outline);
            favorites.setTitle(R.string.add_to_favorites);
        }
        favorites.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        if (!DisplayUtils.isTablet()) {
            MenuItem previous = menu.add(Menu.NONE, R.id.menu_previous_news, Menu.NONE, R.string.news_previous);
            previous.setIcon(R.drawable.ic_news_previous);
            previous.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            // Previous is enabled when a higher position exists, or, in favorites mode for a
            // non-favorite message, while position is still in range, because the handler first
            // steps back. Example: count 3, position 2, non-favorite: 3 < 3 fails but 2 < 3 holds,
            // so it is enabled. With no terminal the item keeps its default enabled state.
            if (terminal != null)
                previous.setEnabled(adapter != null && (position + 1 < adapter.getCount() || (terminal.newsNeedFavorites() && !favorite && position < adapter.getCount())));


            MenuItem next = menu.add(Menu.NONE, R.id.menu_next_news, Menu.NONE, R.string.news_next);
            next.setIcon(R.drawable.ic_news_next);
            next.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            // Next moves to the lower index, so it is enabled from position 1 upward.
            next.setEnabled(position > 0);
        }
    }

    /**
     * Returns the cache path plus "/html/", with the trailing slash, creating the directory if
     * needed; returns null without a context or cache directory, or if mkdir fails.
     */
    private static String htmlDirectory(Context context) {
        if (context == null) return null;
        File cacheDir = context.getCacheDir();
        if (cacheDir == null) return null;
        String path = cacheDir.getPath() + "/html/";
        File d = new File(path);
        d.deleteOnExit();
        if (d.exists()) return path;
        if (d.mkdir()) return path;
        return null;
    }

    /**
     * Static, so the template is read once per process and shared by all instances; a failed read
     * leaves it null so the next call tries again.
     */
    private static String headerCache = null;

    private String loadHeaderTemplate() {
        if (headerCache != null) return headerCache;
        Activity activity = getActivity();
        Resources r = (activity == null) ? null : activity.getResources();
        if (r == null) return "";
        InputStream stream = r.openRawResource(R.raw.news_header);
        if (stream == null) return "";
        // Read in 2048-char chunks until read returns -1.
        char[] buffer = new char[2048];
        int size = -1;
        Reader reader;

        try {
            reader = new InputStreamReader(stream, "UTF-8");
            StringBuilder text = new StringBuilder();
            while ((size = reader.read(buffer)) >= 0) text.append(buffer, 0, size);
            headerCache = text.toString();
        } catch (IOException ex) {
            headerCache = null;
        } finally {
            try {
                stream.close();
            } catch (IOException e) {
            }
        }
        // Returns "" instead of null so callers can call replace on the result.
        if (headerCache == null) return "";
        return headerCache;
    }

    /**
     * When empty is true, the content placeholder becomes a "loading" paragraph; when false it
     * stays an HTML comment and shows nothing.
     */
    private void renderPage(boolean empty) {
        String date = "";
        String header = loadHeaderTemplate();
        String baseUrl = htmlDirectory(getActivity());
        if (message != null && header != null) {
            try {
                // The locale follows the message's category, so the month name uses that language;
                // the pattern gives day, full month name, year and 24-hour time, always in UTC.
                Locale locale = LocaleUtils.getLocale(message.category);
                SimpleDateFormat formatter = new SimpleDateFormat("d MMMM yyyy, HH:mm", locale);
                formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
                String timeText = formatter.format(message.time);
                if (timeText != null) date = timeText;

            } catch (IllegalArgumentException e) {
                date = "";
            }
            Activity a = getActivity();
            // Nothing is loaded once the fragment is detached.
            if (a == null) return;
            Resources r = getResources();
            if (r == null) return;
            String loading = "<p align=\"center\">" + r.getString(R.string.news_loading) + "</p>";
            header = header.replace("<!--DATE-->", date);
            // The title is HTML-escaped so markup in it shows as text; the date is inserted as it
            // is.
            header = header.replace("<!--TITLE-->", message.title == null ? "" : TextUtils.htmlEncode(message.title));
            if (empty) header = header.replace("<!--CONTENT-->", loading);
            webView.clearCache(true);
            // Using the html directory as base lets relative references in the page resolve to
            // files there.
            webView.loadDataWithBaseURL("file://" + baseUrl, header, "text/html", "utf-8", null);
        }
    }

    private void markRead() {
        if (message == null) return;
        Resources r = getResources();
        if (r == null) return;
        TerminalNews terminal = Terminal.getInstance();
        if (terminal == null) return;
        // Needs both resources and a terminal; on a tablet the screen title also becomes the
        // message title.
        terminal.setReaded(message.id);
        if (DisplayUtils.isTablet()) setTitle(message.title);
    }

    private void loadHtml(final String content) {
        final Activity a = getActivity();
        // Null content, no view, a load in progress or a detached fragment all skip the call;
        // empty content shows the header page without the loading note.
        if (content == null || webView == null || loading || a == null) return;
        if (content.length() == 0) {
            renderPage(false);
            return;
        }
        if (loaderThread != null) {
            loaderThread.interrupt();
            try {
                loaderThread.join();
            } catch (InterruptedException e) {
            }
        }
        // Set before dispatch and never cleared here, which blocks further calls until
        // showPosition or onCreateView resets it.
        loading = true;
        // Case-insensitive prefix test: content starting with "<html" or "<!DOCTYPE html" is
        // loaded as HTML directly.
        if (content.regionMatches(true, 0, "<html", 0, 5)
                || content.regionMatches(true, 0, "<!DOCTYPE html", 0, 14)) {
            String baseUrl = htmlDirectory(a);
            webView.clearCache(true);
            webView.loadDataWithBaseURL("file://" + baseUrl, content, "text/html", "utf-8", null);
        } else if ((!content.contains("MIME-Version:")) || (!content.contains("Content-Type:"))) {
            String baseUrl = htmlDirectory(getActivity());
            webView.clearCache(true);
            webView.loadDataWithBaseURL("file://" + baseUrl, content, "text/txt", "utf-8", null);
        } else {
            // MIME content is unpacked into the cache directory off the UI thread
            loaderThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    final String baseUrl = htmlDirectory(a);
                    // The parser gets the html directory, and its result is loaded with that same
                    // base URL.
                    final String loadContent = mimeParser.parseMhtml(content, baseUrl);
                    // Fetched again after parsing because the fragment may have been detached
                    // while the worker ran.
                    Activity a = getActivity();
                    if (a == null) return;
                    a.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            webView.clearCache(true);
                            // A null or empty parse result falls back to the header page with no
                            // loading note.
                            if (loadContent != null && !loadContent.isEmpty()) {
                                webView.loadDataWithBaseURL("file://" + baseUrl, loadContent,
                                  "text/html", "utf-8", null);
                            } else {
                                renderPage(false);
                            }
                        }
                    });
                }
            });
            loaderThread.start();
        }
    }

    private void showBody(Object object) {
        if (object == null) return;
        loadHtml(object.toString());
        // An MQString is released only after its toString result has been handed to loadHtml.
        if (object instanceof MQString) ((MQString) object).release();
    }

    public void showPosition(int position) {
        TerminalNews terminal = Terminal.getInstance();
        // An invalid position, no terminal or no adapter returns with the shown message unchanged.
        if (terminal == null || adapter == null || position < 0 || position >= adapter.getCount())
            return;
        this.position = position;
        message = (NewsMessage) adapter.getItem(position);
        // Picking the message already shown skips the reload, but the menu is still refreshed.
        if (message != null && message.id != lastNewsId) {
            Object body = terminal.newsBodyGetText(message.id);
            if (body != null) {
                // Cleared so loadHtml accepts this message's body even if the previous load set
                // the flag.
                loading = false;
                markRead();
                showBody(body);
            } else {
                // The body is requested from the terminal; a later event on code 5000 makes the
                // listener fetch and show it.
                terminal.newsBodyGet(message.id);
                loading = false;
                renderPage(true);
                markRead();
            }
            lastNewsId = message.id;
            // favorite is taken from the message only when it changes, so a repeat call keeps a
            // toggled value.
            favorite = message.isRead;
        }
        // refreshOptionsMenu is called only while attached.
        if (getActivity() != null) refreshOptionsMenu();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Taken from the list fragment when attached and cleared in onDetach, so navigation does
        // nothing while detached.
        adapter = NewsListFragment.getNewsAdapter();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A new view starts with no load in progress, so the next body is accepted.
        loading = false;
        return inflater.inflate(R.layout.fragment_news, container, false);
    }

    @Override
    public void onDetach() {
        adapter = null;
        super.onDetach();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item == null) return false;
        TerminalNews terminal = Terminal.getInstance();
        if (terminal == null) return false;
        switch (item.getItemId()) {
            case R.id.menu_news_favorites:
                if (message != null) {
                    if (favorite) {
                        terminal.newsRemoveFromFavorites(message.id);
                        item.setIcon(R.drawable.ic_favorite_outline);
                        item.setTitle(R.string.add_to_favorites);
                    } else {
                        terminal.newsAddToFavorites(message.id);
                        item.setIcon(R.drawable.ic_favorite);
                        item.setTitle(R.string.remove_from_favorites);
                    }
                    // Flipped after the terminal call and icon change, then written into the
                    // message and the menu rebuilt.
                    favorite = !favorite;
                    syncFavorite();
                    refreshOptionsMenu();
                }
                return true;
            case R.id.menu_previous_news:
                // Favorites list: step back one position before moving on
                if (terminal.newsNeedFavorites() && !favorite) position--;
                // Previous moves to the higher index. Example: favorites mode, non-favorite,
                // position 2 becomes 1, then position 2 is shown.
                if (adapter != null && position + 1 < adapter.getCount())
                    showPosition(position + 1);
                return true;
            case R.id.menu_next_news:
                // Next moves to the lower index and stops at 0.
                if (position > 0) showPosition(position - 1);
                return true;
            default:
                return false;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Forwarded so the WebView pauses and resumes with the fragment.
        if (webView != null) webView.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (webView != null) webView.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        setTitleResource(R.string.menu_news);
        updateMainActivity();
        Terminal terminal = Terminal.getInstance();
        if (terminal != null) terminal.subscribe((short) 5000, terminalListener);
        // Runs before the body is reloaded; it does nothing when no message has been chosen yet.
        markRead();
        if (terminal != null && message != null) {
            showBody(terminal.newsBodyGetText(message.id));
        } else {
            // First start: the position comes from the "NewsPosition" argument, which is 0 when
            // the key is missing.
            Bundle bundle = getArguments();
            if (bundle != null) showPosition(bundle.getInt("NewsPosition"));
            else {
                // Without arguments there is nothing to show, so the quotes screen and then the
                // chart screen are opened instead.
                openScreen(MainScreen.QUOTES);
                openScreen(MainScreen.CHART);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        Terminal terminal = Terminal.getInstance();
        if (terminal != null) {
            // Unsubscribes before asking the terminal to save news data; both are skipped with no
            // terminal.
            terminal.unsubscribe((short) 5000, terminalListener);
            terminal.newsSave();
        }
    }

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    public void onViewCreated(View v, Bundle savedInstanceState) {
        if (v == null) return;
        webView = v.findViewById(R.id.news_view);

        WebSettings settings = webView.getSettings();
        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String d) {
                if (d == null) return false;
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(d)));
                } catch (ActivityNotFoundException e) {
                    Journal.add("Android", "Unable to open browser: " + e);
                } catch (IllegalStateException ise) {
                    Journal.add("Android", "Unable to open browser: " + ise);
                }
                return true;
            }
        });
        if (settings != null) {
            // Pages loaded from file URLs cannot read other file or cross-origin content, while
            // JavaScript in the page itself can still run.
            settings.setAllowFileAccessFromFileURLs(false);
            settings.setAllowUniversalAccessFromFileURLs(false);
            settings.setJavaScriptEnabled(true);
        }
    }
}
