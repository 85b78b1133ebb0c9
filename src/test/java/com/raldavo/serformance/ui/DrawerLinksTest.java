/*
 * Checks the drawer entries that leave the app, using AppTestBase's start, openFromMenu and
 * fragmentIn helpers. These are the traders community link, the trading apps market and the
 * economic calendar app. The community entry depends on whether a chat user is logged in. The
 * calendar entry depends on whether a package with a launcher activity is installed. Each call to
 * opened() takes one recorded launch, so a null means nothing was started.
 */
package com.raldavo.serformance.ui;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;

import com.raldavo.serformance.AppTestBase;
import com.raldavo.serformance.R;
import com.raldavo.serformance.tools.MainScreen;
import com.raldavo.serformance.ui.chat.ChatLoginFragment;
import com.raldavo.terr.ChatFacade;
import com.raldavo.terr.server.ChatServer;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowPackageManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class DrawerLinksTest extends AppTestBase {

    private Intent opened() {
        // getNextStartedActivity removes the intent from Robolectric's queue, so a second call
        // only sees a later launch.
        return Shadows.shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void tradersCommunityAsksToSignInElseOpensTheBrowser() throws InterruptedException {
        start();
        openFromMenu(MainScreen.TRADERS_COMMUNITY);
        // With no chat user logged in, no browser is started. Instead, the chat login fragment
        // opens in registration mode.
        assertNull(opened());
        ChatLoginFragment login = fragmentIn(R.id.content);
        assertTrue(login.getArguments().getBoolean("registration"));

        ChatServer.get().addUser("trader5", "Trader Five", "trader5@mail.test", "secret55");
        ChatFacade.getInstance().login("trader5", "secret55");
        // The login completes asynchronously. The loop polls up to 50 times at 100 ms, about five
        // seconds, until a user id is set.
        for (int i = 0; i < 50 && ChatFacade.getInstance().getCurrentUserId() == 0; i++) Thread.sleep(100);
        openFromMenu(MainScreen.TRADERS_COMMUNITY);
        Intent browser = opened();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://community.example", browser.getDataString());
    }

    @Test
    public void tradingAppsMarketOpensTheBrowser() {
        start();
        openFromMenu(MainScreen.TRADING_APPS);
        Intent browser = opened();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // Only the market address up to its query string is fixed; the query parameters are not
        // checked.
        assertTrue(browser.getDataString().startsWith("https://www.community.example/ru/market/app?"));
    }

    @Test
    public void economicCalendarDownloadPageThenTheInstalledApp() {
        start();
        openFromMenu(MainScreen.TRADAYS_APP);
        // With no calendar package installed, the entry opens the download page in the browser.
        Intent download = opened();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertTrue(download.getDataString().startsWith("https://download.community.example/cdn/mobile/calendar/android"));

        // Installs the calendar package and gives it a Main activity with a MAIN/LAUNCHER filter,
        // so the package has an activity that can be launched.
        ShadowPackageManager packages = Shadows.shadowOf(activity.getPackageManager());
        PackageInfo calendar = new PackageInfo();
        calendar.packageName = "com.raldavo.economiccalendar";
        packages.installPackage(calendar);
        ComponentName main = new ComponentName(calendar.packageName, calendar.packageName + ".Main");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addActivityIfNotPresent(main);
        packages.addIntentFilterForActivity(main, launcher);

        openFromMenu(MainScreen.TRADAYS_APP);
        // Once the package is installed, the same entry starts that activity directly instead of
        // the download page.
        assertEquals(main, opened().getComponent());
    }
}
