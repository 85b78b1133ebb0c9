/*
 * Checks the journal screen: today's log shown live, switching to an older day's file from the
 * logs popup, and mailing the log with a problem description. Log files are written straight into
 * Journal.getLogDirectory, so the screen's own file listing and parsing are what gets tested. The
 * sent mail is read back from the chooser intent Robolectric records for the activity.
 */
package com.raldavo.serformance.ui.journal;

import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.raldavo.serformance.AppTestBase;
import com.raldavo.serformance.R;
import com.raldavo.serformance.terminal.Terminal;
import com.raldavo.serformance.tools.Journal;
import com.raldavo.serformance.tools.MainScreen;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.File;
import java.io.FileWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class JournalTest extends AppTestBase {

    private TextView openJournal() {
        start();
        openFromMenu(MainScreen.JOURNAL);
        return activity.findViewById(R.id.log_view);
    }

    private static void write(String name, String text) throws Exception {
        // try-with-resources closes the writer, so the text is on disk before the screen reads it.
        try (FileWriter writer = new FileWriter(new File(Journal.getLogDirectory(), name))) {
            writer.write(text);
        }
    }

    @Test
    public void journalOfTodayShowsNewLinesAndRefreshes() throws Exception {
        TextView log = openJournal();
        assertTrue(texts(activity.getToolbar()).contains(activity.getString(R.string.today)));
        assertTrue(log.getText().toString().contains("Startup: "));

        // refresh re-reads the file at once
        Journal.add("Test", "first added line");
        activity.findViewById(R.id.show_logs_reload).performClick();
        assertTrue(log.getText().toString().contains("Test: first added line"));

        // later lines come in by themselves
        Journal.add("Test", "second added line");
        // Polls up to 50 times with a 100 ms sleep and an idle each time, about five seconds of
        // sleeping in all, because new lines arrive on the screen's own schedule.
        for (int i = 0; i < 50 && !log.getText().toString().contains("second added line"); i++) {
            Thread.sleep(100);
            idle(100);
        }
        assertTrue(log.getText().toString().contains("Test: second added line"));
    }

    @Test
    public void logsListSwitchesToAnotherDay() throws Exception {
        start();
        // Only a file whose name is a valid day is listed: month 13 and a name that is not a date
        // are both left out, which gives 2 entries.
        write("20200105.log", "10:00:01.000\tOld: line of that day\n");
        write("20201305.log", "no month 13\n");
        write("notes.log", "not a day\n");
        openFromMenu(MainScreen.JOURNAL);

        activity.findViewById(R.id.show_logs_list).performClick();
        PopupWindow popup = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView days = (ListView) popup.getContentView();
        assertEquals(2, days.getAdapter().getCount());
        assertEquals(activity.getString(R.string.today) + "\n", texts(days.getAdapter().getView(0, null, days)));
        assertEquals("January 5, 2020\n", texts(days.getAdapter().getView(1, null, days)));

        days.performItemClick(days.getAdapter().getView(1, null, days), 1, 0);
        idle(200);

        assertTrue(texts(activity.getToolbar()).contains("January 5, 2020"));
        String shown = ((TextView) activity.findViewById(R.id.log_view)).getText().toString();
        // The tab between the time and the text is shown as a space.
        assertEquals("10:00:01.000 Old: line of that day\n", shown);
    }

    @Test
    public void sendLogNeedsTwentyCharactersThenMailsTheLog() throws Exception {
        openJournal();
        activity.findViewById(R.id.send_log).performClick();
        idle(300);
        EditText description = activity.findViewById(R.id.problem_description);
        assertEquals("Describe the problem in at least 20 characters", description.getHint().toString());

        // "nineteen characters" has 19 characters, one short of the minimum, so no activity is
        // started.
        description.setText("nineteen characters");
        activity.findViewById(R.id.description_done).performClick();
        assertNull(Shadows.shadowOf(activity).getNextStartedActivity());

        // "twenty characters ok" has exactly 20 characters, the smallest accepted length.
        description.setText("twenty characters ok");
        activity.findViewById(R.id.description_done).performClick();
        Intent chooser = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the send intent in EXTRA_INTENT.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[] {"feedback@vendor.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        String text = mail.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains("twenty characters ok"));
        // The body carries the account id and server name joined by ", ".
        assertTrue(text, text.contains(Terminal.getInstance().getAccountId() + ", " + Terminal.getInstance().getServerName()));

        // the log goes out as a copy in the cache, shared through the file provider
        Uri attached = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        // The first 34 characters are the content scheme plus the package authority and its slash.
        assertEquals("content://com.raldavo.serformance/", attached.toString().substring(0, 34));
        // The copy lies under logs/ in the cache directory, named after the URI's last path
        // segment.
        File copy = new File(activity.getCacheDir(), "logs/" + attached.getLastPathSegment());
        assertTrue(new String(Files.readAllBytes(copy.toPath()), StandardCharsets.UTF_8).contains("Startup: "));
        idle(300);
        // After sending, the journal screen is still shown.
        assertTrue(fragmentIn(R.id.content) instanceof JournalFragment);
    }
}
