/*
 * Shows the news messages of one category as a list, opens a message on tap, and lets the user
 * mark several messages for deletion. A single static adapter is built in onAttach and reloads its
 * rows from the Terminal singleton whenever notifyDataSetChanged runs, filtered by the static
 * categoryMode that updateCategoryFromLocale derives from the current locale. A tap either toggles
 * an id in the base class's selectedIds or opens the message screen, and deletions go back through
 * the Terminal before the list reloads. Between onStart and onStop the fragment is subscribed to
 * terminal events, each of which refreshes the list and empty state on the UI thread.
 */
package com.raldavo.serformance.ui.news.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.raldavo.anader.tools.DisplayUtils;
import com.raldavo.serformance.R;
import com.raldavo.serformance.terminal.Terminal;
import com.raldavo.serformance.terminal.TerminalEventListener;
import com.raldavo.serformance.terminal.TerminalNews;
import com.raldavo.serformance.terminal.TerminalPublisher;
import com.raldavo.serformance.tools.Analytics;
import com.raldavo.serformance.tools.LocaleUtils;
import com.raldavo.serformance.tools.MainScreen;
import com.raldavo.serformance.tools.ValueFormatter;
import com.raldavo.serformance.types.NewsMessage;
import com.raldavo.serformance.ui.common.BaseListFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;

public class NewsListFragment extends BaseListFragment
        implements AdapterView.OnItemClickListener
{
    public NewsListFragment()
    {
        super(2);
    }

    /**
     * Created anew in onAttach with the activity being attached, so it serves the latest instance,
     * and it keeps the categoryMode in effect at each reload.
     */
    private static NewsAdapter newsAdapter;

    /** Current category. */
    private static int categoryMode = 9;

    /** Adapter for news messages. */
    public static NewsAdapter getNewsAdapter()
    {
        // Returns null until the first onAttach has run; because the field is static, every
        // instance of this fragment shares the same adapter.
        return newsAdapter;
    }

    /**
     * Holds a snapshot of messages copied from the terminal into items; only notifyDataSetChanged
     * replaces it, so any change to news data or categoryMode shows up only after that call.
     */
    public class NewsAdapter extends BaseAdapter
    {
        public NewsAdapter(final Context context)
        {
            // With a null context the inflater and colours stay unset and the initial load is
            // skipped, which leaves items empty.
            if (context == null)
                return;

            inflater = (LayoutInflater)context.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);

            final Resources resources = context.getResources();
            itemTextColor = resources.getColor(R.color.list_item_base_color);
            infoColor = resources.getColor(R.color.news_list_item_info_color);
            defaultColor = resources.getColor(R.color.news_list_item_default);
            selectedColor = resources.getColor(R.color.news_list_item_selected);
            selectedTextColor = resources.getColor(
                    R.color.news_list_item_selected_text);

            // Performs the first load so the adapter already has rows before any list is attached.
            notifyDataSetChanged();
        }

        /** Selected item id. */
        public long getSelectedId()
        {
            return selectedId;
        }

        public void setSelectedId(final long id)
        {
            selectedId = id;
        }

        @Override
        public int getCount()
        {
            return items.size();
        }

        @Override
        public Object getItem(final int position)
        {
            // Out-of-range positions yield a blank placeholder with id 0 and category 9 instead of
            // throwing, so getItemId returns 0 for them.
            if (position < 0 || position >= items.size())
                return new NewsMessage(
                        0L, "", "", 0L,
                        false, false, 9);

            return items.get(position);
        }

        @Override
        public long getItemId(final int position)
        {
            final NewsMessage item = (NewsMessage)getItem(position);
            return (item == null) ? 0 : item.id;
        }

        @Override
        public View getView(final int position,
                            final View view,
                            final ViewGroup viewGroup)
        {
            final NewsMessage item = (NewsMessage)getItem(position);
            // Reuses the recycled row when the list supplies one, else inflates a new
            // record_news_message row; every colour and visibility below is set on each call
            // because a recycled row still carries the previous item's styling.
            final View result = (view == null) ? inflater.inflate(
                    R.layout.record_news_message, viewGroup, false) : view;

            if (item == null)
                return result;

            // Only the row whose id equals selectedId is highlighted, and openNews sets that id on
            // tablets only.
            if (item.id == selectedId)
                result.setBackgroundColor(selectedColor);
            else
                result.setBackgroundColor(defaultColor);

            final TextView message = result.findViewById(R.id.message);

            if (message != null)
            {
                //noinspection AndroidLintSetTextI18n
                message.setText(item.body);

                // Text colour priority is the selected row first, then gray for messages not
                // marked important, then the base item colour.
                if (item.id == selectedId)
                    message.setTextColor(selectedTextColor);
                else if (!item.isImportant)
                    message.setTextColor(Color.GRAY);
                else
                    message.setTextColor(itemTextColor);
            }

            // Builds the info line as the title, a comma and the time, or the time alone when the
            // title is empty; for a title "Markets" the line reads "Markets, " followed by the
            // formatted time.
            StringBuilder builder = new StringBuilder();

            if (item.title.length() > 0)
                builder.append(item.title).append(", ");

            final View favorite = result.findViewById(R.id.favorite);

            // The favorite marker follows item.isRead: visible when true, removed from the layout
            // when false.
            if (favorite != null)
                favorite.setVisibility(item.isRead ? View.VISIBLE : View.GONE);

            builder.append(ValueFormatter.formatTime(item.time));

            final TextView outer = result.findViewById(
                    R.id.message_outer);

            if (outer != null)
            {
                if (item.id == selectedId)
                    outer.setTextColor(selectedTextColor);
                else
                    outer.setTextColor(infoColor);

                //noinspection AndroidLintSetTextI18n
                outer.setText(builder);
            }

            final CheckBox checkBox = result.findViewById(
                    R.id.delete_checkbox);
            if (checkBox != null)
            {
                // Checkboxes appear only in selection mode, ticked when the item's id is among the
                // fragment's selectedIds; outside that mode they are GONE.
                if (!NewsListFragment.this.isSelectionMode())
                    checkBox.setVisibility(View.GONE);
                else
                {
                    checkBox.setVisibility(View.VISIBLE);
                    checkBox.setChecked(
                            NewsListFragment.this.selectedIds.contains(item.id));
                }
            }

            return result;
        }

        @Override
        public void notifyDataSetChanged()
        {
            // Clears and refills items in place from the terminal for the current categoryMode;
            // with no terminal instance the list ends up empty instead of keeping stale rows.
            final TerminalNews news = Terminal.getInstance();
            items.clear();

            if (news != null)
            {
                news.newsGetByCategoriesOrFavorites(
                        categoryMode, items);
            }

            // The base notification comes last so the views redraw only after items holds the new
            // data.
            super.notifyDataSetChanged();
        }

        private final List<NewsMessage> items = new ArrayList<>();
        private int itemTextColor;
        private int infoColor;
        private int defaultColor;
        private int selectedColor;
        private int selectedTextColor;
        private LayoutInflater inflater;
        private long selectedId = -1L;
    }

    /**
     * Opens the message at position in the message screen after marking it read, passing the
     * position rather than the id under NewsPosition.
     */
    private void openNews(int position)
    {
        final TerminalNews news = Terminal.getInstance();

        if (news == null)
            return;

        final NewsMessage message =
                (NewsMessage)newsAdapter.getItem(position);

        if (message == null)
            return;

        // Nothing happens when the tapped message is already the recorded selection, so a repeated
        // tap does not reopen it.
        if (newsAdapter.getSelectedId() == message.id)
            return;

        news.setReaded(message.id);

        if (DisplayUtils.isTablet())
            newsAdapter.setSelectedId(message.id);

        final Bundle extras = new Bundle();
        extras.putInt("NewsPosition", position);

        openScreenWithArgs(MainScreen.NEWS_MESSAGE, extras);

        // Refreshes at once so the read state shows, then once more 500 ms later through the
        // fragment's handler.
        refreshAdapter();
        handler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                refreshAdapter();
            }
        }, 500L);
    }

    /**
     * Starts from 9 so that each early return, whether on a missing activity, resources,
     * configuration or locale, and a MissingResourceException from the lookup, leaves the default
     * 9 in place.
     */
    private void updateCategoryFromLocale()
    {
        categoryMode = 9;

        final Activity activity = getActivity();
        if (activity == null)
            return;

        final Resources resources = activity.getResources();
        if (resources == null)
            return;

        final Configuration configuration = resources.getConfiguration();
        if (configuration == null)
            return;

        final Locale locale = configuration.locale;
        if (locale == null)
            return;

        try
        {
            categoryMode = LocaleUtils.toCategory(LocaleUtils.toLocaleKey(locale));
        }
        catch (final MissingResourceException ignored)
        {
            categoryMode = 9;
        }
    }

    /**
     * The category is computed before the adapter is built because the adapter's constructor loads
     * rows using categoryMode.
     */
    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);

        updateCategoryFromLocale();

        newsAdapter = new NewsAdapter(activity);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container,
                             final Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_news_list,
                container, false);
    }

    @Override
    public void onViewCreated(final View view,
                              final Bundle savedInstanceState)
    {
        // Without an adapter the view is left unwired and the base onViewCreated is not reached.
        if (newsAdapter == null)
            return;

        final ListView contentList =
                (ListView)view.findViewById(R.id.content_list);

        if (contentList != null)
        {
            contentList.setAdapter(newsAdapter);
            registerForContextMenu(contentList);
            contentList.setOnItemClickListener(this);
        }

        updateEmptyState();
        Analytics.WindowEvent.NEWS.trackWindow();

        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view,
                            int position, long id)
    {
        final TerminalNews news = Terminal.getInstance();

        if (news == null)
            return;

        final NewsMessage item =
                (NewsMessage)newsAdapter.getItem(position);

        if (item == null)
            return;

        // In selection mode a tap toggles the item's id and redraws so its checkbox updates;
        // otherwise it opens the message.
        if (isSelectionMode())
        {
            super.toggleSelection(item.id);
            newsAdapter.notifyDataSetChanged();
        }
        else
            openNews(position);
    }

    @Override
    public void addMenuItems(Menu menu,
                             MenuInflater inflater)
    {
        final TerminalNews news = Terminal.getInstance();

        // The categories action is added only when both the adapter and terminal exist, and it is
        // disabled while the terminal holds no news; the base class's items are added only when
        // the list has rows.
        if (newsAdapter != null && news != null)
        {
            final MenuItem newsCategories = menu.add(
                    0, R.id.menu_news_categories, 0, R.string.categories);
            newsCategories.setIcon(R.drawable.ic_folder_category);
            newsCategories.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS |
                    MenuItem.SHOW_AS_ACTION_WITH_TEXT);
            newsCategories.setEnabled(news.newsTotal() != 0);
        }

        if (newsAdapter != null && newsAdapter.getCount() != 0)
            super.addMenuItems(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(final Menu menu)
    {
        // Re-evaluates the enabled state each time the menu is prepared, since the news total may
        // have changed after addMenuItems ran.
        final MenuItem newsCategories = menu.findItem(R.id.menu_news_categories);
        final TerminalNews news = Terminal.getInstance();

        if (news != null && newsCategories != null)
            newsCategories.setEnabled(news.newsTotal() != 0);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item == null)
            return false;

        switch (item.getItemId())
        {
            case R.id.menu_news_categories:
                openScreen(MainScreen.NEWS_CATEGORIES);
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void deleteSelectedItems()
    {
        final TerminalNews news = Terminal.getInstance();

        if (news == null || newsAdapter == null)
            return;

        // When the selection count equals the terminal's total, a single deleteAll call replaces
        // the per-id deletes; 3 selected of 3 deletes all, 2 of 3 deletes each id.
        if (news.newsTotal() == selectedIds.size())
        {
            news.newsDeleteAll();
        }
        else
        {
            for (Long selectedId : selectedIds)
                news.newsDelete(selectedId);
        }

        // Reloads first so that openNews(0) below works on the surviving messages.
        refreshAdapter();

        // If the message currently shown was among the deleted ones and rows remain, the first
        // remaining message is opened in its place.
        if (newsAdapter.getCount() != 0 && selectedIds.contains(newsAdapter.getSelectedId()))
            openNews(0);

        // The selection is cleared only after the check above, which needs the deleted ids.
        selectedIds.clear();
        refreshAdapter();
        updateEmptyState();
        setSelectionMode(false);
    }

    @Override
    protected boolean areAllItemsSelected()
    {
        // Returns true when the selected count differs from the row count; selectAllItems treats
        // true as the cue to select every row and false as the cue to clear.
        return (newsAdapter.getCount() != selectedIds.size());
    }

    @Override
    protected void selectAllItems()
    {
        if (newsAdapter == null || newsAdapter.getCount() == 0)
            return;

        // Acts as a toggle: with 5 rows and 2 selected the counts differ, so all 5 ids are added;
        // with 5 of 5 selected the selection is cleared.
        if (areAllItemsSelected())
        {
            for (int position = 0; position < newsAdapter.getCount(); ++position)
                selectedIds.add(newsAdapter.getItemId(position));
        }
        else
            selectedIds.clear();

        newsAdapter.notifyDataSetChanged();
    }

    @Override
    protected boolean setSelectionMode(boolean value)
    {
        // Only a mode change the base class accepts clears the selection and redraws the
        // checkboxes; a rejected change returns false and leaves state as it was.
        if (!super.setSelectionMode(value))
            return false;

        selectedIds.clear();

        if (newsAdapter != null)
            newsAdapter.notifyDataSetChanged();

        return true;
    }

    public final void refreshAdapter()
    {
        if (newsAdapter != null)
            newsAdapter.notifyDataSetChanged();
    }

    private final Handler handler = new Handler();

    /**
     * Each event is forwarded to the UI thread, where the list reloads unless the terminal reports
     * newsNeedFavorites and the empty state is refreshed either way; events arriving while no
     * activity is attached are dropped.
     */
    private TerminalEventListener terminalListener = new TerminalEventListener()
    {
        @Override
        public void onEvent(int dataType, int streamId, Object data)
        {
            final Activity activity = getActivity();

            if (activity != null)
            {
                activity.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        final TerminalNews news = Terminal.getInstance();

                        if (newsAdapter != null && news != null && !news.newsNeedFavorites())
                            newsAdapter.notifyDataSetChanged();

                        updateEmptyState();
                    }
                });
            }
        }
    };

    @Override
    public void onStart()
    {
        super.onStart();

        clearActivityState();
        setTitleResource(R.string.menu_news);

        // The category is recomputed on every start so a locale change since attach applies to the
        // reload below.
        updateCategoryFromLocale();

        if (newsAdapter != null)
        {
            newsAdapter.notifyDataSetChanged();
            updateEmptyState();
        }

        final TerminalPublisher publisher = Terminal.getInstance();

        // Subscribes with key 5000; onStop unsubscribes with the same key and the same listener
        // object.
        if (publisher != null)
            publisher.subscribe((short) 5000, terminalListener);
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // Replaces the highlighted id with -2147483648, so afterwards no row is highlighted unless
        // a message has that id, and openNews no longer skips the previously opened message.
        if (newsAdapter != null)
            newsAdapter.setSelectedId(-2147483648L);

        final TerminalPublisher publisher = Terminal.getInstance();

        if (publisher != null)
            publisher.unsubscribe((short) 5000, terminalListener);
    }

    /**
     * Switches between the list and the empty-state icon by row count; when the list is empty and
     * the terminal reports newsNeedFavorites, the empty text changes to the favorites message.
     */
    public void updateEmptyState()
    {
        final View view = getView();

        if (view == null)
            return;

        final View list = view.findViewById(R.id.content_list);
        final View emptyState = view.findViewById(R.id.empty_list_icon);
        final TextView emptylist = view.findViewById(R.id.empty_list);
        final TerminalNews news = Terminal.getInstance();

        if (newsAdapter == null || newsAdapter.getCount() == 0)
        {
            if (emptyState != null)
                emptyState.setVisibility(View.VISIBLE);

            if (list != null)
                list.setVisibility(View.GONE);

            if (emptylist != null && news != null &&
                    news.newsNeedFavorites())
                emptylist.setText(R.string.empty_favorites_news);
        }
        else
        {
            if (emptyState != null)
                emptyState.setVisibility(View.GONE);

            if (list != null)
                list.setVisibility(View.VISIBLE);
        }
    }
}
