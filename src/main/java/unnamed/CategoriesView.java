package unnamed;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.raldavo.serformance.R;
import com.raldavo.serformance.terminal.Terminal;
import com.raldavo.serformance.tools.LocaleUtils;
import com.raldavo.serformance.types.NewsCategory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;

/**
 * The news categories page: "favorites" or "categories" as the news list's source, and the
 * categories with a tick for each one the list shows. The ticks are handed back to the terminal
 * through getCategories().
 */
public class CategoriesView extends LinearLayout implements AdapterView.OnItemClickListener {

    private final List<NewsCategory> categories = new ArrayList<>();
    private final ArrayAdapter<String> adapter;
    private final ListView listView;
    private final View favoritesRow;
    private final View categoriesRow;
    private final TextView favoritesCount;

    public CategoriesView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        inflate(context, R.layout.view_news_categories, this);

        favoritesRow = findViewById(R.id.layout_favorites);
        categoriesRow = findViewById(R.id.layout_categories);
        favoritesCount = findViewById(R.id.news_favorites_count);

        adapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_multiple_choice);
        listView = findViewById(R.id.news_categories_list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
    }

    /**
     * The news language, as NewsListFragment picks it: from the locale, 9 when unknown.
     */
    private int getNewsLanguage() {
        final Locale locale = getResources().getConfiguration().locale;
        if (locale == null)
            return 9;
        try {
            return LocaleUtils.toCategory(LocaleUtils.toLocaleKey(locale));
        } catch (final MissingResourceException ignored) {
            return 9;
        }
    }

    public List<NewsCategory> getCategories() {
        return categories;
    }

    /**
     * Reloads the categories from the terminal. A category already shown keeps the tick made on the
     * screen: the terminal gets the ticks only through getCategories() when the page stops.
     */
    public void refresh() {
        final Terminal terminal = Terminal.getInstance();
        final List<NewsCategory> shown = new ArrayList<>(categories);
        categories.clear();
        int favorites = 0;
        if (terminal != null) {
            terminal.newsGetCategories(getNewsLanguage(), categories);
            favorites = terminal.newsFavoritesCount();
        }
        Collections.sort(categories);
        for (NewsCategory category : categories) {
            final int i = shown.indexOf(category);
            if (i >= 0)
                category.isVisible = shown.get(i).isVisible;
        }

        adapter.clear();
        for (NewsCategory category : categories)
            adapter.add(category.name);
        for (int i = 0; i < categories.size(); i++)
            listView.setItemChecked(i, categories.get(i).isVisible);

        favoritesCount.setText(favorites > 0 ? String.valueOf(favorites) : null);
    }

    /**
     * Marks the chosen source and tells the terminal which one the news list shows.
     */
    public void setFavoritesMode(boolean favorites) {
        favoritesRow.setBackgroundResource(favorites ? R.color.list_header_selected : android.R.color.transparent);
        categoriesRow.setBackgroundResource(favorites ? android.R.color.transparent : R.color.list_header_selected);

        final Terminal terminal = Terminal.getInstance();
        if (terminal != null)
            terminal.newsShowFavorites(favorites);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (position < categories.size())
            categories.get(position).isVisible = listView.isItemChecked(position);
    }
}
