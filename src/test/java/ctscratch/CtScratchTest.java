package ctscratch;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.raldavo.serformance.terminal.Terminal;
import com.raldavo.serformance.tools.MQString;
import com.raldavo.serformance.tools.MainScreen;
import com.raldavo.serformance.types.IndicatorInfo;
import com.raldavo.serformance.types.ServerRecord;
import com.raldavo.serformance.types.TradeTransaction;
import com.raldavo.serformance.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.time.Duration;
import java.nio.ByteBuffer;

@RunWith(RobolectricTestRunner.class)
public class CtScratchTest {
    static final long LOGIN = 5001001;

    static void idle() { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)); }

    static void dump(View v, String indent, StringBuilder sb) {
        sb.append(indent).append(v.getClass().getSimpleName());
        if (v.getId() != View.NO_ID) try { sb.append(" #").append(v.getResources().getResourceEntryName(v.getId())); } catch (Exception e) {}
        if (v instanceof TextView) sb.append(" '").append(((TextView) v).getText()).append("'");
        sb.append(v.getVisibility() == View.VISIBLE ? "" : " (hidden)").append('\n');
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), indent + "  ", sb);
    }

    @Test
    public void screens() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        Terminal terminal = Terminal.getInstance();
        assertNotNull(terminal);
        ServerRecord server = terminal.serversGet("Acme-Demo");
        MQString name = new MQString(); name.addString(String.valueOf(LOGIN));
        terminal.accountsAdd(server.hash, name, LOGIN, "demo1pass"); name.release();
        assertTrue(terminal.connect(LOGIN, "demo1pass", true));
        for (int i = 0; i < 500 && terminal.networkConnectionState() != 3; i++) { Thread.sleep(10); idle(); }
        assertEquals(3, terminal.networkConnectionState());
        idle();

        // open a position through the engine
        TradeTransaction buy = new TradeTransaction();
        buy.command = 66; buy.side = 0; buy.symbol = "EURUSD"; buy.volume = 10; buy.digits = 5;
        System.out.println("buy sent " + terminal.tradeTransaction(buy));
        idle();

        for (MainScreen s : new MainScreen[] {MainScreen.TRADE, MainScreen.CHART, MainScreen.ORDERS}) {
            Bundle b = new Bundle();
            System.out.println("== " + s + " " + a.openDialog(s, s == MainScreen.ORDERS ? b : null));
            idle();
            Fragment f = s.getFragment(false);
            StringBuilder sb = new StringBuilder();
            if (f != null && f.getView() != null) dump(f.getView(), "", sb);
            System.out.println(f + "\n" + sb);
        }

        int r = terminal.historyIndicatorCreate(0, "Moving Average");
        System.out.println("create " + r);
        Bundle args = new Bundle(); args.putString("name", "Moving Average");
        a.openDialog(MainScreen.INDICATOR_PARAMS, args);
        idle();
        Fragment f = MainScreen.INDICATOR_PARAMS.getFragment(false);
        StringBuilder sb = new StringBuilder();
        if (f != null && f.getView() != null) dump(f.getView(), "", sb);
        System.out.println(f + "\n" + sb);

        a.showFragment(new unnamed.ChartColorSettingsFragment(), null);
        idle();
        sb.setLength(0);
        View content = a.findViewById(android.R.id.content);
        ListView lv = content.findViewById(com.raldavo.serformance.R.id.colors_list);
        System.out.println("colors list " + (lv == null ? null : lv.getCount()));
        if (lv != null) { lv.performItemClick(null, 0, 0); idle(); }
    }
}
