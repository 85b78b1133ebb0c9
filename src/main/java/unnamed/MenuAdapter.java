/*
 * Builds the menu list once, in the constructor, from the MainScreen values flagged as in the
 * menu, dropping some screens on tablets, and then appends the three link screens. getView binds
 * each row from its item: the title, a connection-state line on the accounts row, and an unread
 * counter on the push, chat and mail rows. selectedPosition indexes into items and is -1 when
 * nothing is selected. getSelectedScreen maps it back through getItem, which tolerates
 * out-of-range values. Every data-set change also asks the DrawerCallback to refresh.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.raldavo.anader.tools.DisplayUtils;
import com.raldavo.serformance.R;
import com.raldavo.serformance.terminal.Terminal;
import com.raldavo.serformance.tools.MainScreen;
import com.raldavo.terr.NotificationsBase;

import java.util.ArrayList;
import java.util.List;

/**
 * The main menu: the drawer list on phones, the permanent menu list on tablets. It holds the menu
 * screens and the three outside links. On tablets the side panes (chart, trade, history, journal)
 * and the footer items (settings, about) are not listed.
 */
public class MenuAdapter extends BaseAdapter {

    /**
     * One menu row: the screen it opens and the string resource of its title, both fixed at
     * construction.
     */
    public static class Item {
        public final MainScreen screen;
        final int titleRes;

        Item(MainScreen screen, int titleRes) {
            this.screen = screen;
            this.titleRes = titleRes;
        }
    }

    private final LayoutInflater inflater;
    private final DrawerCallback drawerCallback;
    private final List<Item> items = new ArrayList<>();
    /**
     * -1 means no row is highlighted; getView compares it with the row position, so any value
     * outside the rows highlights nothing.
     */
    private int selectedPosition = -1;
    /**
     * -1 until setNetworkState is called; getView shows 0 as disconnected, 1 and 2 as connecting
     * and 3 as connected, and any other value hides the info line.
     */
    private int networkState = -1;

    public MenuAdapter(Context context, DrawerCallback drawerCallback) {
        this.inflater = LayoutInflater.from(context);
        this.drawerCallback = drawerCallback;

        final boolean tablet = DisplayUtils.isTablet();
        for (MainScreen screen : MainScreen.values()) {
            if (!screen.isInMenu())
                continue;
            // A screen whose containerId is not R.id.content is dropped, and SETTINGS and ABOUT
            // are dropped whatever their container.
            if (tablet && (screen.containerId != R.id.content
                    || screen == MainScreen.SETTINGS || screen == MainScreen.ABOUT))
                continue;
            items.add(new Item(screen, getTitle(screen)));
        }
        // These three are added after the loop on phones and tablets alike, without the isInMenu
        // check, so they always end the list.
        items.add(new Item(MainScreen.TRADAYS_APP, getTitle(MainScreen.TRADAYS_APP)));
        items.add(new Item(MainScreen.TRADERS_COMMUNITY, getTitle(MainScreen.TRADERS_COMMUNITY)));
        items.add(new Item(MainScreen.TRADING_APPS, getTitle(MainScreen.TRADING_APPS)));
    }

    /**
     * Any screen not listed, TRADING_APPS included, falls to the default trading-apps title.
     */
    private static int getTitle(MainScreen screen) {
        switch (screen) {
            case ACCOUNTS_LIST:
                return R.string.menu_accounts;
            case QUOTES:
                return R.string.menu_quotes;
            case CHART:
                return R.string.menu_chart;
            case TRADE:
                return R.string.menu_trade;
            case HISTORY:
                return R.string.menu_history;
            case SETTINGS:
                return R.string.menu_settings;
            case JOURNAL:
                return R.string.menu_journal;
            case ABOUT:
                return R.string.menu_about;
            case MAIL_LIST:
                return R.string.menu_mail;
            case NEWS_LIST:
                return R.string.menu_news;
            case PUSH_CATEGORY:
                return R.string.push_notifications;
            case CHAT_DIALOGS:
                return R.string.menu_chat;
            case TRADAYS_APP:
                return R.string.menu_tradays;
            case TRADERS_COMMUNITY:
                return R.string.menu_traders_community;
            default:
                return R.string.menu_trading_apps;
        }
    }

    @Override
    public int getCount() {
        return items.size();
    }

    /**
     * Returns null outside the items, for example for the tablet footer row.
     */
    @Override
    public Object getItem(int position) {
        return position >= 0 && position < items.size() ? items.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Linear search by identity; returns the first matching row, or -1 when the screen is not
     * listed, for example a screen filtered out on a tablet.
     */
    public int getPosition(MainScreen screen) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).screen == screen)
                return i;
        }
        return -1;
    }

    public MainScreen getSelectedScreen() {
        // getItem gives null for -1 or any out-of-range position, so this yields null instead of
        // throwing.
        Item item = (Item) getItem(selectedPosition);
        return item == null ? null : item.screen;
    }

    public void setSelectedScreen(MainScreen screen) {
        // A screen that is not in the list also gives -1 through getPosition, which clears the
        // highlight.
        selectedPosition = screen == null ? -1 : getPosition(screen);
    }

    public void setSelectedPosition(int position) {
        selectedPosition = position;
    }

    public void resetSelection() {
        selectedPosition = -1;
    }

    public void setNetworkState(int state) {
        networkState = state;
        // Notifying observers makes the list rebind its rows, which is how the new state reaches
        // the accounts row; it also triggers the drawer refresh.
        notifyDataSetChanged();
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        // The drawer header shows the account, which changes with the same events.
        if (drawerCallback != null)
            drawerCallback.refresh();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is reused without a type check, so any view handed back must have been
        // inflated from record_menu_item.
        View view = convertView != null ? convertView : inflater.inflate(R.layout.record_menu_item, parent, false);
        Item item = items.get(position);

        ((TextView) view.findViewById(R.id.menu_title)).setText(item.titleRes);

        TextView info = view.findViewById(R.id.menu_info);
        // 0 means no info text; only the accounts row can get a nonzero resource.
        int infoRes = 0;
        if (item.screen == MainScreen.ACCOUNTS_LIST) {
            switch (networkState) {
                case 0:
                    infoRes = R.string.disconnected;
                    break;
                case 1:
                case 2:
                    infoRes = R.string.connecting;
                    break;
                case 3:
                    infoRes = R.string.connected;
                    break;
            }
        }
        // Text is set only for a nonzero resource, but visibility is set on every bind, so a
        // recycled view that showed the accounts info is hidden again on other rows.
        if (infoRes != 0)
            info.setText(infoRes);
        info.setVisibility(infoRes != 0 ? View.VISIBLE : View.GONE);

        TextView counter = view.findViewById(R.id.menu_counter);
        // Push and chat rows both show the notifications unread count. The mail row reads the
        // terminal's count only when a Terminal instance exists; otherwise the count stays 0 and
        // the counter hides.
        long unread = 0;
        if (item.screen == MainScreen.PUSH_CATEGORY || item.screen == MainScreen.CHAT_DIALOGS)
            unread = NotificationsBase.getInstance().getUnreadCount();
        else if (item.screen == MainScreen.MAIL_LIST && Terminal.getInstance() != null)
            unread = Terminal.getInstance().mailUnreadCount();
        counter.setText(String.valueOf(unread));
        counter.setVisibility(unread > 0 ? View.VISIBLE : View.GONE);

        // The background is set on every bind so that a recycled view does not keep the previous
        // row's highlight.
        view.setBackgroundResource(position == selectedPosition ? R.color.list_header_selected : android.R.color.transparent);
        return view;
    }
}
