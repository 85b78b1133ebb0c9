/*
 * Shows the tail of date-named log files from the Journal log directory and lets the user switch
 * files, refresh, or send the current file. loadLogFiles turns every name of eight digits plus
 * ".log" into a LogFile and sorts the list newest first. onViewCreated then selects the first
 * entry, sets the subtitle and calls watchLog, which puts a FileObserver on that path and
 * re-renders through showLogText on each modification. showLogText reads at most the last 64 KB
 * and hands it either to a LogLineAdapter (tablet layout) or to a scrolling TextView. The logFiles
 * list is shared with LogFileAdapter, so popup positions index it directly.
 */
package com.raldavo.serformance.ui.journal;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.FileObserver;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.raldavo.anader.tools.DisplayUtils;
import com.raldavo.anader.ui.WrappedPopup;
import com.raldavo.serformance.R;
import com.raldavo.serformance.tools.Analytics;
import com.raldavo.serformance.tools.Journal;
import com.raldavo.serformance.ui.common.BaseFragment;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;

public class JournalFragment extends BaseFragment {

    public JournalFragment() {
        super(true);
    }


    /**
     * Remembered so onStart can restore the subtitle when the fragment becomes visible again.
     */
    private String fileSubtitle = null;
    private ListView logList;
    private TextView logText;
    private LogLineAdapter logAdapter;
    private LogFileAdapter fileAdapter;
    private FileObserver logObserver;
    private String logPath;
    /**
     * Reused between calls to readLogTail and only reallocated when it is shorter than the current
     * file size.
     */
    private byte[] readBuffer;



    /**
     * Takes a 0-based month (0 to 11) and returns its standalone name in the default locale, or
     * "?" for an out-of-range value or any failure. For example, monthName(0) gives the locale's
     * name for January.
     */
    private String monthName(int month) {
        if (month < 0 || month >= 12) {
            return "?";
        }
        try {
            Calendar calendar = Calendar.getInstance();
            if (calendar == null) {
                return "?";
            }
            // The day is set to 1 before the month so the lenient calendar cannot roll over. If
            // today were the 31st and the month were set first, February would resolve into March.
            calendar.set(Calendar.DAY_OF_MONTH, 1);
            calendar.set(Calendar.MONTH, month);
            DateFormat formatter = new SimpleDateFormat("LLLL");
            formatter.setCalendar(calendar);

            Date firstDate = calendar.getTime();
            if (firstDate == null) {
                return "?";
            }
            String result = formatter.format(firstDate);
            if (result == null) {
                return "?";
            }
            return result;
        }
        catch (IllegalArgumentException e) {
            return "?";
        }
    }

    /**
     * Set once in onCreate and read by loadLogFiles to list the directory.
     */
    private String logDir;

    /**
     * Returns at most the last 64 KB of the file as text and toggles the log_is_cut notice to
     * match. It returns null when the path or view is null, on an I/O error, when the buffer
     * cannot be allocated, or when one read does not fill the expected size.
     */
    private String readLogTail(String path) {

        final View view = getView();
        if (path == null || view == null) {
            return null;
        }

        final View cutNotice = view.findViewById(R.id.log_is_cut);
        if (cutNotice != null) {
            cutNotice.setVisibility(View.GONE);
        }

        final int kbyte = 1024;
        final int maxFileSize = 64 * kbyte;

        InputStream is = null;
        try {
            final File file = new File(path);
            is = new FileInputStream(file);
            // The length is cast to int, and the read size is capped at 64 KB.
            int fileSize = (int)file.length();
            int readSize = Math.min(maxFileSize, fileSize);

            if (readBuffer == null || readBuffer.length < fileSize) {
                readBuffer = null;
                try {
                   // The buffer gets readSize bytes, so for large files it never holds more than
                   // the 64 KB tail.
                   readBuffer  = new byte[readSize];
                }
                catch (OutOfMemoryError e) {
                    readBuffer  = null;
                    is.close();
                    return null;
                }
            }

            // Skipping the head makes the read cover only the end of the file. For a 100 KB file,
            // 36 KB are skipped and the last 64 KB are read.
            is.skip(fileSize - readSize);
            // A single read call must return exactly readSize bytes; a short read is treated as a
            // failure and yields null.
            int l = is.read(readBuffer);
            if (l != readSize) {
                is.close();
                return null;
            }
            is.close();

            try {
                // The bytes are decoded with the platform default charset.
                String logText = new String(readBuffer, 0, readSize);
                if (fileSize != readSize) {
                    // First line starts not from its beginning now. Cut it.
                    int cutPos = logText.indexOf('\n');
                    if (cutPos >= 0) {
                        logText = logText.substring(cutPos + 1);
                    }
                    if (cutNotice != null) {
                        cutNotice.setVisibility(View.VISIBLE);
                    }
                }
                return logText;
            } catch (OutOfMemoryError e) {
                return null;
            }

        } catch (IOException e) {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ignored) {
                }
            }
            return null;
        }
    }

    /**
     * Replaces any previous observer so only one file is watched at a time. The Journal is flushed
     * first so buffered entries are on disk before the first read. A null path leaves nothing
     * watched, and showLogText then shows the unavailable state. The method always returns true.
     */
    private boolean watchLog(String path) {

        if (logObserver != null) {
            logObserver.stopWatching();
        }

        logPath = path;

        Journal.flush();

        if (logPath != null) {
            logObserver = new FileObserver(logPath) {
                @Override
                public void onEvent(int event, String path) {
                    if ((event & FileObserver.MODIFY) != 0) {
                        Activity activity = getActivity();
                        if (activity == null) {
                            return;
                        }
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showLogText();
                            }
                        });
                    }
                }
            };
            logObserver.startWatching();
        }
        showLogText();

        return true;
    }

    /**
     * Opens SendDescriptionDialog with the currently watched file as the attachment. The value 20
     * is used both in the hint text and as the minimum description length, so they agree. Tablets
     * show it as a dialog; phones push it as a fragment.
     */
    private void sendLog() {

        Activity activity = getActivity();
        Resources r = activity != null ? activity.getResources() : null;

        SendDescriptionDialog dialog = new SendDescriptionDialog();
        if (r != null) {
            dialog.setHintText(r.getString(R.string.log_describe_problem, 20));
        }
        dialog.setMinLength(20);
        dialog.setAttachmentPath(logPath);

        if (DisplayUtils.isTablet()) {
            dialog.show(getFragmentManager(), null);
        }
        else {
            pushFragment(dialog, null);
        }
    }

    private FileObserver dirObserver;

    /**
     * label is built as month name, day, comma and year; shortLabel as day.month.year without zero
     * padding. date holds only year, month and day, with time fields zero, which lets it be
     * compared with a "today" calendar built the same way.
     */
    private static class LogFile {
        final String label;
        final String path;
        final String shortLabel;
        final Calendar date;

        LogFile(String label, String path, String shortLabel, Calendar date) {
            this.label = label;
            this.path = path;
            this.shortLabel = shortLabel;
            this.date = date;
        }
    }

    /**
     * Kept sorted newest first by loadLogFiles. LogFileAdapter reads it directly, so a popup
     * position is an index into this list.
     */
    private ArrayList<LogFile> logFiles = new ArrayList<>();

    /**
     * Both today and file.date are built from year, month and day only, so equals matches exactly
     * when the file is dated today; that file is labelled with the "today" string instead of its
     * date. If resources are unavailable, the plain label is used.
     */
    private void updateTitle(LogFile file) {

        Calendar calendar = new GregorianCalendar();
        Calendar today = new GregorianCalendar(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));

        Activity activity = getActivity();
        Resources resources = activity == null ? null : activity.getResources();

        if (file == null) {
            fileSubtitle = null;
        }
        else if (today.equals(file.date) && resources != null) {
            fileSubtitle = resources.getString(R.string.today);
        }
        else {
            fileSubtitle = file.label;
        }

        setSubtitle(fileSubtitle);
    }

    /**
     * On tablets the raw text goes to LogLineAdapter, which splits it into columns. On phones tabs
     * become spaces, a null read shows "file is unavailable", and the scroll view jumps to the
     * bottom so the newest lines are visible.
     */
    private void showLogText() {

        String logText = readLogTail(logPath);
        if (DisplayUtils.isTablet()) {
            if (logAdapter != null) {
                logAdapter.loadLogText(logText);
            }
        }
        else {
            if (logText != null) {
                logText = logText.replace('\t', ' ');
            }
            if (logText != null) {
                if (this.logText != null) {
                    this.logText.setText(logText);
                }
            } else {
                if (this.logText != null) {
                    this.logText.setText("file is unavailable");
                }
            }

            View view = getView();
            if (view == null) {
                return;
            }
            final ScrollView scrollView = view.findViewById(R.id.scroll);
            if (scrollView != null && this.logText != null) {
                scrollView.scrollTo(0, this.logText.getHeight() - scrollView.getHeight());
            }
        }
    }

    @Override
    public void addMenuItems(Menu menu, MenuInflater inflater) {

        // Adds three always-shown action items; their ids are dispatched in onOptionsItemSelected.
        // Each icon depends on whether the tablet layout is in use.
        MenuItem sendLog = menu.add(Menu.NONE, R.id.send_log, 0, R.string.send_log);
        sendLog.setIcon(DisplayUtils.isTablet() ?
                R.drawable.ic_send_mail_wide_normal : R.drawable.ic_send_mail);
        sendLog.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        MenuItem file = menu.add(Menu.NONE, R.id.show_logs_list, 0, R.string.show_log_list);
        file.setIcon(DisplayUtils.isTablet() ? R.drawable.ic_menu_period_day : R.drawable.ic_date);
        file.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        MenuItem refresh = menu.add(Menu.NONE, R.id.show_logs_reload, 0, R.string.refresh);
        refresh.setIcon(DisplayUtils.isTablet() ? R.drawable.ic_update_wide : R.drawable.ic_update);
        refresh.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        clearActivityState();

        logDir = Journal.getLogDirectory();

        final Activity activity = getActivity();
        // Reloads the file list on the UI thread when a new file is created in the log directory.
        // The switch matches the event value exactly, so only a plain CREATE triggers it. The
        // activity is captured here, so events are ignored if it was null at creation.
        dirObserver = new FileObserver(Journal.getLogDirectory()) {
            @Override
            public void onEvent(int event, String path) {
                switch (event) {
                    case FileObserver.CREATE: {
                        if (activity != null) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    loadLogFiles();
                                }
                            });
                        }
                        break;
                    }
                }
            }
        };
        dirObserver.startWatching();

        // fileAdapter stays null when there is no activity, and every later use checks for that.
        if (activity != null) {
            fileAdapter = new LogFileAdapter(activity);
        }
    }

    @Override
    public void onDestroy() {
        // Both observers are stopped so no further events post work to a destroyed fragment.
        if (dirObserver != null) {
            dirObserver.stopWatching();
        }
        if (logObserver != null) {
            logObserver.stopWatching();
        }
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Both layouts use the id log_view, for a ListView on tablets and a TextView on phones;
        // onViewCreated picks the matching field.
        return inflater.inflate(DisplayUtils.isTablet() ?
                R.layout.fragment_journal_wide :
                R.layout.fragment_journal, container, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        Activity activity = getActivity();
        if (item == null || activity == null) {
            return false;
        }

        Resources r = activity.getResources();

        switch (item.getItemId()) {
            case R.id.show_logs_reload: {
                // Flushing first makes entries written since the last read appear in the refreshed
                // text.
                Journal.flush();
                showLogText();
                return true;
            }
            case R.id.show_logs_list: {
                // The popup is anchored to the action item's view, looked up in the activity by
                // its menu id.
                View listButton = activity.findViewById(R.id.show_logs_list);
                WrappedPopup.WrappedPopupBuilder popup = new WrappedPopup.WrappedPopupBuilder(activity);
                if (fileAdapter != null) {
                    popup.setAdapter(fileAdapter);
                }
                popup.setOnItemSelectListener(new WrappedPopup.WrappedPopupBuilder.ItemSelectListener() {
                    @Override
                    public void onItemSelected(int position) {
                        // Positions are checked against the current list, because loadLogFiles can
                        // rebuild it from the directory observer.
                        if (position < 0 || position >= logFiles.size()) {
                            return;
                        }
                        LogFile file = logFiles.get(position);
                        if (file == null) {
                            return;
                        }
                        if (fileAdapter != null) {
                            fileAdapter.setSelectedIndex(position);
                        }
                        watchLog(file.path);
                        updateTitle(file);
                    }
                });
                showPopupAnchored(popup, listButton);
                return true;
            }
            case R.id.send_log: {
                sendLog();
                // After sending, control falls through to the superclass, whose result is
                // returned.
                break;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {

        super.onResume();

        View view = getView();
        if (view == null) {
            return;
        }
        final ScrollView scrollView =  view.findViewById(R.id.scroll);
        // Posted so the scroll runs after layout, when the text and scroll view heights are
        // measured.
        view.post(new Runnable() {
            @Override
            public void run() {
                if (scrollView != null && logText != null) {
                    scrollView.scrollTo(0, logText.getHeight() - scrollView.getHeight());
                }
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();

        Resources r = getResources();
        // Restores the title and the remembered subtitle each time the fragment starts.
        setTitle(r.getString(R.string.menu_journal));
        setSubtitle(fileSubtitle);

        clearActivityState();
        Journal.flush();
    }

    /**
     * Rebuilds logFiles from the log directory and notifies the file adapter even when nothing is
     * found. A file qualifies only if its name is exactly eight digits plus ".log". The digits are
     * read as four of year, two of month and two of day.
     */
    public void loadLogFiles() {
        if (logFiles == null) {
            return;
        }
        logFiles.clear();
        File dir = new File(logDir);
        File[] files = dir.listFiles();
        // listFiles returns null when the directory is missing or cannot be read; the list is then
        // left empty.
        if (files == null) {
            if (fileAdapter != null) {
                fileAdapter.notifyDataSetChanged();
            }
            return;
        }

        for (File file: files) {
            String name = file.getName();
            if (name.endsWith(".log")) {
                name = name.substring(0, name.length() - 4);

                if (name.matches("\\d{8}")) {
                    StringBuilder fileName = new StringBuilder();
                    StringBuilder shortName = new StringBuilder();
                    // Month comes from name positions 4 and 5, and day from positions 6 and 7.
                    // Names whose month is outside 1 to 12 or whose day is outside 1 to 31 are
                    // skipped.
                    int month = (name.charAt(name.length() - 4) - '0') * 10 + (name.charAt(name.length() - 3) - '0');
                    if (month <= 0 || month > 12) {
                        continue;
                    }
                    // monthName expects a 0-based month, hence month - 1.
                    fileName.append(monthName(month - 1)).append(' ');
                    int day = (name.charAt(name.length() - 2) - '0') * 10 + (name.charAt(name.length() - 1) - '0');
                    if (day <= 0 || day > 31) {
                        continue;
                    }
                    // substring(0, length - 4) is the four-digit year.
                    fileName.append(day).append(", ").append(name.substring(0, name.length() - 4));
                    shortName.append(day).append('.').append(month).append('.').append(name.substring(0, name.length() - 4));

                    int y1 = name.charAt(0) - '0';
                    int y2 = name.charAt(1) - '0';
                    int y3 = name.charAt(2) - '0';
                    int y4 = name.charAt(3) - '0';
                    int year = y1 * 1000 + y2 * 100 + y3 * 10 + y4;
                    Calendar calendar = new GregorianCalendar(year, month - 1, day);

                    logFiles.add(new LogFile(fileName.toString(), file.getAbsolutePath(), shortName.toString(), calendar));
                }
            }
        }

        // Sorts descending by date so the newest file is at index 0, which onViewCreated and the
        // adapter's default selection rely on.
        Collections.sort(logFiles, new Comparator<LogFile>() {
            @Override
            public int compare(LogFile o1, LogFile o2) {
                if (o2.date == null) {
                    return -1;
                }
                return o2.date.compareTo(o1.date);
            }
        });
        if (fileAdapter != null) {
            fileAdapter.notifyDataSetChanged();
        }

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        // The layout choice must match onCreateView, since log_view is a ListView on tablets and a
        // TextView otherwise.
        if (DisplayUtils.isTablet()) {
            logList = view.findViewById(R.id.log_view);
            logAdapter = new LogLineAdapter(getActivity());
            logList.setAdapter(logAdapter);
        }
        else {
            logText = view.findViewById(R.id.log_view);
        }

        // When files exist, the newest is selected, titled and watched. With none, logPath stays
        // null and showLogText shows the unavailable state.
        loadLogFiles();
        if (logFiles.size() > 0) {
            LogFile file = logFiles.get(0);
            if (fileAdapter != null) {
                fileAdapter.setSelectedIndex(0);
            }
            if (file != null) {
                updateTitle(file);
                watchLog(file.path);
            }
        }

        showLogText();

        Analytics.WindowEvent.JOURNAL.trackWindow();
    }

    /**
     * Popup adapter over the enclosing fragment's logFiles. It marks the selected row with a check
     * and labels today's file with the "today" string. today is fixed when the adapter is built in
     * onCreate, not per row.
     */
    public class LogFileAdapter extends BaseAdapter {

        /**
         * Held weakly so the adapter does not keep the activity alive.
         */
        private final WeakReference<Context> contextRef;
        private final Calendar today;

        public LogFileAdapter(Context context) {
            contextRef = new WeakReference<>(context);
            Calendar calendar = new GregorianCalendar();
            today = new GregorianCalendar(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        }

        /**
         * Index of the checked row; it defaults to 0 to match the newest file chosen in
         * onViewCreated.
         */
        private int selected = 0;

        public void setSelectedIndex(int position) {
            selected = position;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return logFiles.size();
        }

        @Override
        public Object getItem(int position) {
            Context context = contextRef.get();
            // Negative positions and a released context are rejected with
            // IllegalArgumentException.
            if (position < 0 || position > logFiles.size() || context == null) {
                throw new IllegalArgumentException();
            }
            return logFiles.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {

            if (view == null) {
                final LayoutInflater vi = (LayoutInflater) contextRef.get().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Reuses the record_sorting_field row layout, which provides the title and check
                // views.
                view = vi.inflate(R.layout.record_sorting_field, viewGroup, false);
            }
            if (view == null) {
                return null;
            }

            LogFile file = (LogFile)getItem(position);

            if (file == null) {
                return null;
            }

            TextView title = view.findViewById(R.id.title);
            if (title != null) {
                if (today.equals(file.date)) {
                    title.setText(R.string.today);
                }
                else {
                    title.setText(file.label);
                }
            }

            ImageView checkBox = view.findViewById(R.id.check);
            if (checkBox != null) {
                if (selected == position) {
                    checkBox.setImageResource(R.drawable.ic_check_actionmode);
                    checkBox.setVisibility(View.VISIBLE);
                }
                else {
                    // INVISIBLE rather than GONE, so unselected rows keep the check's space and
                    // titles stay aligned.
                    checkBox.setVisibility(View.INVISIBLE);
                }
            }

            return view;
        }

    }
}
