/*
 * Enumerates the app's screens, each constant fixing at class initialisation whether it belongs in
 * the menu and which container id hosts it, and caching one fragment per constant. getFragment
 * returns that cache or calls createFragment. createFragment instantiates the matching fragment
 * class, stores it, and gives BaseFragment and BaseDialogFragment instances an action bar adapter
 * chosen by device type and container. Because enum constants are single instances, the cached
 * fragments are shared by every caller.
 */
package com.raldavo.serformance.tools;

import android.app.Fragment;

import com.raldavo.anader.tools.DisplayUtils;
import com.raldavo.anader.ui.FragmentMenu;
import com.raldavo.serformance.R;
import com.raldavo.serformance.ui.accounts.AccountsFragment;
import com.raldavo.serformance.ui.accounts.ChangePasswordFragment;
import com.raldavo.serformance.ui.charts.ChartWindowsFragment;
import com.raldavo.serformance.ui.charts.ChartsFragment;
import com.raldavo.serformance.ui.chat.ChatCreateFragment;
import com.raldavo.serformance.ui.chat.ChatCropDialog;
import com.raldavo.serformance.ui.chat.ChatDialogsFragment;
import com.raldavo.serformance.ui.chat.ChatFragment;
import com.raldavo.serformance.ui.chat.ChatGroupConstructor;
import com.raldavo.serformance.ui.chat.ChatLoginFragment;
import com.raldavo.serformance.ui.chat.ChatPropertiesFragment;
import com.raldavo.serformance.ui.chat.ChatSearchFragment;
import com.raldavo.serformance.ui.common.BaseDialogFragment;
import com.raldavo.serformance.ui.common.BaseFragment;
import com.raldavo.serformance.ui.history.HistoryFragment;
import com.raldavo.serformance.ui.indicators.IndicatorLevelsFragment;
import com.raldavo.serformance.ui.indicators.IndicatorParamsFragment;
import com.raldavo.serformance.ui.indicators.IndicatorsFragment;
import com.raldavo.serformance.ui.journal.JournalFragment;
import com.raldavo.serformance.ui.mail.MailFragment;
import com.raldavo.serformance.ui.mail.MailListFragment;
import com.raldavo.serformance.ui.mail.SendMailFragment;
import com.raldavo.serformance.ui.messages.fragments.PushCategoriesFragment;
import com.raldavo.serformance.ui.messages.fragments.PushMessagesFragment;
import com.raldavo.serformance.ui.news.fragments.NewsCategoriesFragment;
import com.raldavo.serformance.ui.news.fragments.NewsFragment;
import com.raldavo.serformance.ui.news.fragments.NewsListFragment;
import com.raldavo.serformance.ui.objects.ObjectAddFragment;
import com.raldavo.serformance.ui.objects.ObjectInfoFragment;
import com.raldavo.serformance.ui.objects.ObjectLevelsFragment;
import com.raldavo.serformance.ui.objects.ObjectsFragment;
import com.raldavo.serformance.ui.otp.OTPBindFragment;
import com.raldavo.serformance.ui.otp.OTPFragment;
import com.raldavo.serformance.ui.otp.OTPPassword;
import com.raldavo.serformance.ui.selected.SelectedEditFragment;
import com.raldavo.serformance.ui.selected.SelectedFragment;
import com.raldavo.serformance.ui.symbols.SymbolInfoFragment;
import com.raldavo.serformance.ui.symbols.SymbolsFoldersFragment;
import com.raldavo.serformance.ui.symbols.SymbolsFragment;
import com.raldavo.serformance.ui.trade.OrderCloseByFragment;
import com.raldavo.serformance.ui.trade.OrderFragment;
import com.raldavo.serformance.ui.trade.OrderSendFragment;
import com.raldavo.serformance.ui.trade.RiskWarningDialog;
import com.raldavo.serformance.ui.trade.TradeFragment;

import unnamed.AboutFragment;
import unnamed.BottomPaneActionBarAdapter;
import unnamed.DialogActionBarAdapter;
import unnamed.RightPaneActionBarAdapter;
import unnamed.SettingsFragment;

public enum MainScreen {
    
    /**
     * A boolean alone marks a menu screen placed in R.id.content; a container id alone marks a
     * non-menu screen that uses that pane only on tablets; both set each explicitly.
     */
    ACCOUNTS_LIST(true),
    QUOTES(true),
    /**
     * On a phone the constructor swaps content_right for R.id.content, so CHART.containerId equals
     * R.id.content there and its fragment gets the dialog adapter.
     */
    CHART(true, R.id.content_right),
    TRADE(true, R.id.content_bottom),
    HISTORY(true, R.id.content_bottom),
    SETTINGS(true),
    JOURNAL(true, R.id.content_bottom),
    ABOUT(true),
    /**
     * No arguments: not in the menu and always placed in R.id.content.
     */
    ORDERS,
    ORDER_SEND,
    ORDER_CLOSE_BY,
    MAIL_LIST(true),
    MAIL_VIEW(R.id.content_right),
    MAIL_WRITE(R.id.content_right),
    NEWS_LIST(true),
    NEWS_CATEGORIES,
    NEWS_MESSAGE(R.id.content_right),
    PUSH_CATEGORY(true),
    /**
     * false with a pane behaves exactly like the id-only constructor.
     */
    PUSH_MESSAGES(false, R.id.content_right),
    /**
     * PUSH_SEARCH and CHAT_SEARCH both build ChatSearchFragment but cache separate instances, one
     * per constant.
     */
    PUSH_SEARCH(false, R.id.content_right),
    CHAT_SEARCH(false, R.id.content_right),
    CHAT_DIALOGS(true),
    CHAT(false, R.id.content_right),
    CHAT_CREATE(false, R.id.content_right),
    CHAT_NEW_GROUP(false, R.id.content_right),
    CHAT_LOGIN,
    CHAT_PROPERTIES(false, R.id.content_right),
    CHAT_CROP(false, R.id.content_right),
    CHART_WINDOWS,
    INDICATORS_LIST,
    INDICATOR_PARAMS,
    INDICATOR_LEVELS,
    OBJECT_ADD,
    OBJECTS_LIST,
    OBJECT_INFO,
    OBJECT_LEVELS,
    SELECTED_EDIT,
    SELECTED_ADD_FOLDERS,
    SELECTED_ADD_ITEMS,
    SELECTED_SEARCH,
    SYMBOL_INFO,
    CHANGE_PASSWORD,
    RISK_WARNING,
    OTP_PASSWORD,
    OTP_BIND,
    OTP_MAIN,
    /**
     * These three have no case in createFragment, so their fragment field stays null and
     * getFragment returns null for them.
     */
    TRADAYS_APP,
    TRADERS_COMMUNITY,
    TRADING_APPS;


    /**
     * Read through isInMenu; the id-only and no-argument constructors set it false.
     */
    private final boolean inMenu;
    /**
     * DisplayUtils.isTablet is read only while the constants are built, so a later change in its
     * result does not move a screen to another container.
     */
    public final int containerId;

    /**
     * Last fragment created for this constant; replaced on each createFragment call for a constant
     * that has a case.
     */
    private Fragment fragment;

    /**
     * On tablets keeps the requested pane; on phones the screen uses R.id.content instead.
     */
    MainScreen(boolean inMenu, int containerId) {
        this.inMenu = inMenu;
        this.containerId = DisplayUtils.isTablet() ? containerId : R.id.content;
    }

    MainScreen(int containerId) {
        this.inMenu = false;
        this.containerId = DisplayUtils.isTablet() ? containerId : R.id.content;
    }

    /**
     * Skips the tablet check: menu screens built this way use R.id.content on every device.
     */
    MainScreen(boolean inMenu) {
        this.inMenu = inMenu;
        this.containerId = R.id.content;
    }

    MainScreen() {
        this.inMenu = false;
        this.containerId = R.id.content;
    }


    /**
     * Always builds a new instance for a constant with a case, overwriting the cache, then wires
     * the action bar host. For a constant without a case the field stays null, both instanceof
     * checks fail on null, and nothing is wired.
     */
    private Fragment createFragment() {

        switch (this) {
            case CHART:
                fragment = new ChartsFragment();
                break;
            case QUOTES:
                fragment = new SelectedFragment();
                break;
            case TRADE:
                fragment = new TradeFragment();
                break;
            case HISTORY:
                fragment = new HistoryFragment();
                break;
            case NEWS_LIST:
                fragment = new NewsListFragment();
                break;
            case NEWS_CATEGORIES:
                fragment = new NewsCategoriesFragment();
                break;
            case NEWS_MESSAGE:
                fragment = new NewsFragment();
                break;
            case MAIL_LIST:
                fragment = new MailListFragment();
                break;
            case MAIL_VIEW:
                fragment = new MailFragment();
                break;
            case MAIL_WRITE:
                fragment = new SendMailFragment();
                break;
            case JOURNAL:
                fragment = new JournalFragment();
                break;
            case PUSH_CATEGORY:
                fragment = new PushCategoriesFragment();
                break;
            case PUSH_MESSAGES:
                fragment = new PushMessagesFragment();
                break;
            case PUSH_SEARCH:
                fragment = new ChatSearchFragment();
                break;
            case CHAT_DIALOGS:
                fragment = new ChatDialogsFragment();
                break;
            case CHAT:
                fragment = new ChatFragment();
                break;
            case CHAT_CREATE:
                fragment = new ChatCreateFragment();
                break;
            case CHAT_SEARCH:
                fragment = new ChatSearchFragment();
                break;
            case CHAT_LOGIN:
                fragment = new ChatLoginFragment();
                break;
            case CHAT_PROPERTIES:
                fragment = new ChatPropertiesFragment();
                break;
            case CHAT_CROP:
                fragment = new ChatCropDialog();
                break;
            case CHAT_NEW_GROUP:
                fragment = new ChatGroupConstructor();
                break;
            case ABOUT:
                fragment = new AboutFragment();
                break;
            case SETTINGS:
                fragment = new SettingsFragment();
                break;
            case ACCOUNTS_LIST:
                fragment = new AccountsFragment();
                break;

            case CHART_WINDOWS:
                fragment = new ChartWindowsFragment();
                break;
            case INDICATORS_LIST:
                fragment = new IndicatorsFragment();
                break;
            case INDICATOR_PARAMS:
                fragment = new IndicatorParamsFragment();
                break;
            case INDICATOR_LEVELS:
                fragment = new IndicatorLevelsFragment();
                break;

            case SELECTED_EDIT:
                fragment = new SelectedEditFragment();
                break;
            case SELECTED_ADD_FOLDERS:
                fragment = new SymbolsFoldersFragment();
                break;
            case SELECTED_ADD_ITEMS:
                // SELECTED_ADD_ITEMS and SELECTED_SEARCH share SymbolsFragment, but each constant
                // keeps its own instance.
                fragment = new SymbolsFragment();
                break;
            case SELECTED_SEARCH:
                fragment = new SymbolsFragment();
                break;
            case SYMBOL_INFO:
                fragment = new SymbolInfoFragment();
                break;
            case ORDERS:
                fragment = new OrderFragment();
                break;
            case ORDER_SEND:
                fragment = new OrderSendFragment();
                break;
            case ORDER_CLOSE_BY:
                fragment = new OrderCloseByFragment();
                break;
            case CHANGE_PASSWORD:
                fragment = new ChangePasswordFragment();
                break;
            case RISK_WARNING:
                // RISK_WARNING, like CHAT_CROP, gets its host from whichever of the two instanceof
                // checks below its class passes.
                fragment = new RiskWarningDialog();
                break;
            case OTP_PASSWORD:
                fragment = new OTPPassword();
                break;
            case OTP_MAIN:
                fragment = new OTPFragment();
                break;
            case OTP_BIND:
                fragment = new OTPBindFragment();
                break;
            case OBJECT_ADD:
                fragment = new ObjectAddFragment();
                break;
            case OBJECTS_LIST:
                fragment = new ObjectsFragment();
                break;
            case OBJECT_INFO:
                fragment = new ObjectInfoFragment();
                break;
            case OBJECT_LEVELS:
                fragment = new ObjectLevelsFragment();
                break;

        }

        // Host choice for BaseFragment: phones always get DialogActionBarAdapter, while tablets
        // map by pane. For example, TRADE in content_bottom gets BottomPaneActionBarAdapter and
        // MAIL_VIEW in content_right gets RightPaneActionBarAdapter.
        if (fragment instanceof BaseFragment) {
            FragmentMenu actionBarHost = null;
            if(!DisplayUtils.isTablet()){
                actionBarHost = new DialogActionBarAdapter(fragment);
            }
            else {
                // Every shown constant resolves to one of these three ids; a constant given any
                // other id would reach setActionBarHost with null.
                switch (containerId){
                    case R.id.content:
                        actionBarHost = new DialogActionBarAdapter(fragment);
                        break;
                    case R.id.content_right:
                        actionBarHost = new RightPaneActionBarAdapter(fragment);
                        break;
                    case R.id.content_bottom:
                        actionBarHost = new BottomPaneActionBarAdapter(fragment);
                        break;
                }
            }
            ((BaseFragment) fragment).setActionBarHost(actionBarHost);
        }

        // Dialog fragments get a host from this code only on phones; on tablets this branch sets
        // none.
        if (!DisplayUtils.isTablet() && fragment instanceof BaseDialogFragment) {
            ((BaseDialogFragment) fragment).setActionBarHost(new DialogActionBarAdapter(fragment));
        }

        // The returned object is the one now cached, so a later getFragment(false) hands it out
        // again.
        return fragment;
    }

    /**
     * Returns the cache unless it is empty or isRecreate is true. For example, getFragment(false)
     * twice yields the same object, then getFragment(true) builds a new one that later false calls
     * return.
     */
    public Fragment getFragment(boolean isRecreate) {
        return fragment == null || isRecreate ? createFragment() : fragment;
    }

    public boolean isInMenu() {
        return inMenu;
    }
}
