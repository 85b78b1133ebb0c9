/*
 * Shows the terminal's mail messages in a list with avatars, bold unread rows, time stamps and a
 * checkbox selection mode for deleting. The static MailAdapter caches only the row count and the
 * account's server record, re-reading both from Terminal on each notifyDataSetChanged, and fetches
 * each row's MailMessage from the terminal by index whenever it is needed. A listener subscribed
 * in onStart and removed in onStop moves each terminal event to the UI thread, where it refreshes
 * the adapter and switches between the list and an empty-state icon. Tapping a row either toggles
 * its selection or marks it read and opens the mail view screen with its id and list position.
 */
package com.raldavo.serformance.ui.mail;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.raldavo.anader.tools.DisplayUtils;
import com.raldavo.serformance.R;
import com.raldavo.serformance.terminal.Terminal;
import com.raldavo.serformance.terminal.TerminalEventListener;
import com.raldavo.serformance.terminal.TerminalMail;
import com.raldavo.serformance.terminal.TerminalNews;
import com.raldavo.serformance.terminal.TerminalPublisher;
import com.raldavo.serformance.tools.Analytics;
import com.raldavo.serformance.tools.MainScreen;
import com.raldavo.serformance.types.MailMessage;
import com.raldavo.serformance.types.ServerRecord;
import com.raldavo.serformance.ui.chat.ChatListAdapter;
import com.raldavo.serformance.ui.common.BaseListFragment;
import com.raldavo.terr.Api;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * The adapter is static, so every instance of this fragment shares one adapter and its selection
 * state. It is recreated in each onAttach, so it always belongs to the attached instance.
 */
public class MailListFragment extends BaseListFragment implements AdapterView.OnItemClickListener {
    /**
     * Null until the first onAttach, so most callbacks check it before use.
     */
    private static MailAdapter adapter = null;
    /**
     * Static formatters shared by all instances; each constructor call sets them to UTC, so
     * bindTime shows times in UTC rather than in the device's zone.
     */
    private static final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy");

    /**
     * Paints a white filled circle sized to the intrinsic dimensions and, when a bitmap was given,
     * scales the whole bitmap into a smaller square centred inside it.
     */
    public static class CircleBitmapDrawable extends Drawable {
        /**
         * Static scratch rectangles reused by every draw call of every instance; in the shown code
         * only draw writes to them.
         */
        private static final Rect srcRect = new Rect();
        private static final Rect dstRect = new Rect();

        private final Paint paint = new Paint();
        private final Bitmap bitmap;
        private final int width; // Intrinsic Width
        private final int height; // Intrinsic Height

        public CircleBitmapDrawable(Bitmap bitmap) {
            paint.setAntiAlias(true);
            this.bitmap = bitmap;

            // A null bitmap still gets a 48dp square, so the white circle has a size to draw at.
            if (null != this.bitmap) {
                width = bitmap.getWidth();
                height = bitmap.getHeight();
            } else {
                width = (int) DisplayUtils.dpToPx(48.0F);
                height = width;
            }

            // draw centres on the intrinsic size, not on getBounds(), so later setBounds calls do
            // not move the circle within its bounds.
            setBounds(0, 0, width, height);
        }

        @Override
        public void draw(Canvas canvas) {
            final int centerX = getIntrinsicWidth() / 2;
            final int centerY = getIntrinsicHeight() / 2;

            final int backgroundColor = 0xFFFFFFFF;
            // Radius is half the shorter side, so a non-square drawable still gets a full circle
            // that touches the nearer edges.
            final float backgroundRadius = Math.min(centerX, centerY);

            paint.setColor(backgroundColor);
            canvas.drawCircle(centerX, centerY, backgroundRadius, paint);

            if (null != bitmap) {
                // The image square's side is the shorter side divided by 1.44 and truncated; for a
                // 48 px drawable, 48 / 1.44 = 33.3 becomes 33, so the bitmap is drawn smaller than
                // the circle.
                final int sourceRadius = (int) (Math.min(getIntrinsicWidth(), getIntrinsicHeight()) / 1.44);

                srcRect.set(0, 0, bitmap.getWidth(), bitmap.getHeight());

                // Centres a square of side sourceRadius: with centre 24 and side 33, left and top
                // are 24 - 16 = 8 and right and bottom are 24 + 33 - 16 = 41, so an odd side puts
                // the extra pixel on the right and bottom.
                dstRect.set(centerX - sourceRadius / 2, centerY - sourceRadius / 2,
                        centerX + sourceRadius - sourceRadius / 2, centerY + sourceRadius - sourceRadius / 2);

                canvas.drawBitmap(bitmap, srcRect, dstRect, paint);
            }
        }

        @Override
        public int getIntrinsicHeight() {
            return height;
        }

        @Override
        public int getIntrinsicWidth() {
            return width;
        }

        @Override
        public void setAlpha(int i) {
            paint.setAlpha(i);
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            paint.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            // TRANSLUCENT because the corners outside the circle are left unpainted.
            return PixelFormat.TRANSLUCENT;
        }
    }

    public MailListFragment() {
        super(2);
        // Because the formatters are static, every new fragment resets the shared instances, which
        // also affects instances created earlier.
        TimeZone timeZone = TimeZone.getTimeZone("UTC");
        timeFormat.setTimeZone(timeZone);
        dateFormat.setTimeZone(timeZone);
    }

    /**
     * Shows the empty icon and hides the list when there is no adapter or no rows, and does the
     * reverse otherwise; it does nothing before the view exists. Each view is null-checked on its
     * own, so a layout that lacks one of them still updates the other.
     */
    public void updateEmptyState() {
        View view = getView();

        if (null == view) {
            return;
        }

        View listView = view.findViewById(R.id.content_list);
        View imageView = view.findViewById(R.id.empty_list_icon);

        if ((null == adapter) || (adapter.getCount() == 0)) {
            if (null != imageView) {
                imageView.setVisibility(View.VISIBLE);
            }

            if (null != listView) {
                listView.setVisibility(View.GONE);
            }
        } else {
            if (null != imageView) {
                imageView.setVisibility(View.GONE);
            }

            if (null != listView) {
                listView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Ignores type, param and object, so every subscribed event causes a full refresh. The work is
     * posted to the UI thread because adapter notification and view visibility must change there;
     * a fragment with no activity drops the event.
     */
    private TerminalEventListener terminalListener = new TerminalEventListener() {
        @Override
        public void onEvent(int type, int param, Object object) {
            Activity activity = getActivity();

            if (null == activity) {
                return;
            }

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (null != adapter) {
                        adapter.notifyDataSetChanged();
                    }

                    updateEmptyState();
                }
            });
        }
    };

    /**
     * Bound to the looper of the thread that constructs the fragment; used only for the delayed
     * second refresh in openMail.
     */
    private Handler handler = new Handler();

    /**
     * Returns early when there is no terminal or when the tapped row is already the selected one,
     * so tapping the open mail again does nothing. The selected id is stored only on tablets, and
     * that id drives this early return and the reopen check in deleteSelectedItems.
     */
    private void openMail(int position) {
        TerminalNews terminal = Terminal.getInstance();

        if (null == terminal) {
            return;
        }

        MailMessage message = (MailMessage) adapter.getItem(position);

        if (null == message) {
            return;
        }

        if (adapter.getSelectedId() == message.id) {
            return;
        }

        // Marks the mail read before the refresh below, so the row loses its bold style.
        terminal.setReaded(message.id);

        if (DisplayUtils.isTablet()) {
            adapter.setSelectedId(message.id);
        }

        Bundle args = new Bundle();
        args.putLong("MailId", message.id);
        args.putInt("ListPosition", position);

        openScreenWithArgs(MainScreen.MAIL_VIEW, args);

        // Refreshes now and once more 500 ms later; the second pass re-reads every row from the
        // terminal after the mail screen has been opened.
        refreshList();

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshList();
	        }
        }, 500);
	}

	@Override
	public void addMenuItems(Menu menu, MenuInflater inflater) {
		// The base class's menu items are added only when the list has messages. The create-mail
		// item is always added, and it is enabled only when a terminal exists and reports mail as
		// enabled.
		if ((null != adapter) && (adapter.getCount() != 0)) {
			super.addMenuItems(menu, inflater);
		}

		final TerminalMail terminal = Terminal.getInstance();

		final MenuItem item = menu.add(Menu.NONE,
                R.id.menu_mail_add,
                Menu.NONE,
                R.string.mail_create);

		item.setIcon(R.drawable.ic_create_mail);
		item.setEnabled((null != terminal) && terminal.mailIsMailEnabled());
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	}

	@Override
	public void deleteSelectedItems() {
        TerminalMail terminal = Terminal.getInstance();

	    if ((null == terminal) || (null == adapter)) {
	        return;
        }

        // The count comes from the last notify. When every row is selected (for example 5 of 5),
        // one mailDeleteAll call replaces the per-id deletes, and tablets switch to the chart
        // screen.
        if (selectedIds.size() == adapter.getCount()) {
            terminal.mailDeleteAll();

            if (DisplayUtils.isTablet()) {
                openScreen(MainScreen.CHART);
            }
        } else {
            for (Long id : selectedIds) {
                terminal.mailDelete(id);
            }
        }

        // If the mail open on screen was among a partial deletion, the first row is opened
        // instead. This runs before refreshList, but getItem reads row 0 straight from the
        // terminal, so it sees the list after the deletion.
        if ((selectedIds.size() != adapter.getCount()) && selectedIds.contains(adapter.getSelectedId())) {
            openMail(0);
        }

        // Clears the selection, refreshes the list and empty state, then leaves selection mode;
        // setSelectionMode clears the selection again when it succeeds.
        selectedIds.clear();
		refreshList();
		updateEmptyState();
        setSelectionMode(false);
	}

    @Override
    protected boolean areAllItemsSelected() {
        return (adapter.getCount() != selectedIds.size());
    }

    @Override
    protected void selectAllItems() {
        if ((null == adapter) || (adapter.getCount() == 0)) {
            return;
        }

        // When the selection size equals the row count, this clears the selection; otherwise it
        // adds each row's id, so the action toggles. Each getItemId call is one terminal lookup.
        if (!areAllItemsSelected()) {
            selectedIds.clear();
        } else {
            for (int i = 0; i < adapter.getCount(); i++) {
                selectedIds.add(adapter.getItemId(i));
            }
        }

        adapter.notifyDataSetChanged();
    }

    @Override
    protected boolean setSelectionMode(boolean enable) {
        // The selection is cleared after every switch the base class accepts, in either direction.
        // A rejected switch returns false and leaves the selection as it was.
        if (!super.setSelectionMode(enable)) {
            return false;
        }

        selectedIds.clear();

        if (null != adapter) {
	        adapter.notifyDataSetChanged();
	    }

        return true;
    }

    public final void refreshList() {
		if (null != adapter) {
			adapter.notifyDataSetChanged();
		}
	}

    @Override
    public void onAttach(Activity activity) {
	    super.onAttach(activity);

	    // The new adapter starts with selectedId -1 and loads its count and server through the
	    // notify call in its constructor.
	    adapter = new MailAdapter(activity);
    }

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_mails_list, container, false);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        TerminalNews terminal = Terminal.getInstance();

        if (null == terminal) {
            return;
        }

        MailMessage message = (MailMessage) adapter.getItem(position);

        if (null == message) {
            return;
        }

		// In selection mode a tap toggles the row's id instead of opening it; the notify redraws
		// the checkboxes.
		if (isSelectionMode()) {
			super.toggleSelection(message.id);
			adapter.notifyDataSetChanged();
		} else {
			openMail(position);
		}
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if ((null == item) || (null == adapter)) {
            return super.onOptionsItemSelected(item);
        }

        if (item.getItemId() != R.id.menu_mail_add) {
            return super.onOptionsItemSelected(item);
        }

        // Clears the list highlight before opening the write screen, so no row stays marked as the
        // open mail.
        adapter.setSelectedId(-1);
        adapter.notifyDataSetChanged();

        openScreen(MainScreen.MAIL_WRITE);

        return true;
    }

    @Override
    public void onStart() {
        super.onStart();

        clearActivityState();

        setTitleResource(R.string.menu_mail);

        // Re-reads from the terminal before subscribing, so the rows show changes made while the
        // fragment was stopped.
        if (null != adapter) {
            adapter.notifyDataSetChanged();
            updateEmptyState();
        }

        TerminalPublisher terminal = Terminal.getInstance();

        if (null != terminal) {
            // Pairs with the unsubscribe in onStop, which uses the same event code and the same
            // listener object.
            terminal.subscribe((short) 6000, terminalListener);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

	    if (null != adapter) {
	        // Moves the selected id to Integer.MIN_VALUE, so openMail's same-id early return no
	        // longer matches the mail that was open before the stop.
	        adapter.setSelectedId(Integer.MIN_VALUE);
	    }

        TerminalPublisher terminal = Terminal.getInstance();

        if (null != terminal) {
            terminal.unsubscribe((short) 6000, terminalListener);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // With no adapter, all setup is skipped, including super.onViewCreated.
        if (null == adapter) {
            return;
        }

        ListView list = view.findViewById(R.id.content_list);

        if (null != list) {
	        list.setAdapter(adapter);
	        registerForContextMenu(list);
	        list.setOnItemClickListener(this);
	    }

        updateEmptyState();

        Analytics.WindowEvent.MAIL.trackWindow();

        // The base class's onViewCreated runs last, after the adapter, click listener and empty
        // state are in place.
        super.onViewCreated(view, savedInstanceState);
    }

	/**
	 * An inner class so that rows can read the fragment's selection mode and selectedIds. It keeps
	 * only a cached count and server; rows are never stored.
	 */
	public class MailAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private int count = 0;
        private long selectedId = -1;
        private ServerRecord server;

        public MailAdapter(Context context) {

            super();

            // With a null context the early return skips the first notifyDataSetChanged, so count
            // stays 0 and inflater stays null.
            if (context == null) {
                return;
            }

            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            Resources r = context.getResources();

            int colorListItem = r.getColor(R.color.news_list_item_default);
            int colorSelectedItem = r.getColor(R.color.news_list_item_selected);
            int colorHintText = r.getColor(R.color.hint_text);

            notifyDataSetChanged();
        }

        /**
         * flags is treated as a time in epoch milliseconds, and 0 clears the text. Times less than
         * a day old show as HH:mm and older ones as dd MMM yyyy; for example, a mail 3 hours old
         * shows its clock time and one 30 hours old shows its date. The time is hidden in
         * selection mode, where the checkbox is shown instead.
         */
        private void bindTime(TextView time, long flags) {
            if (time == null) {
                return;
            }

            if (flags != 0) {
                long currentTime = System.currentTimeMillis();
                long timeDiff = currentTime - flags;

                if (timeDiff < DateUtils.DAY_IN_MILLIS) {
                    time.setText(timeFormat.format(new Date(flags)));
                } else {
                    time.setText(dateFormat.format(new Date(flags)));
                }

                if (isSelectionMode()) {
                    time.setVisibility(View.GONE);
                } else {
                    time.setVisibility(View.VISIBLE);
                }
            } else {
                time.setText(null);
            }
        }

        public long getSelectedId() {
            return selectedId;
        }

        public void setSelectedId(long selectedId) {
            this.selectedId = selectedId;
        }

        @Override
        public int getCount() {
            return count;
        }

        @Override
        public Object getItem(int i) {
            // Positions are indexes into the terminal's mail view list, read live on every call.
            TerminalMail terminal = Terminal.getInstance();

            MailMessage message = null;

            if (null != terminal) {
                message = terminal.mailViewGet(i);
            }

            // We need to have a record object always
            if (message == null) {
                message = new MailMessage();
            }

            return message;
        }

        @Override
        public long getItemId(int i) {
            // selectedIds holds these ids, so they must equal the message.id values used by
            // toggleSelection and the checkbox state.
            MailMessage message = (MailMessage) getItem(i);

            return ((null != message) ? message.id : 0L);
        }

        @Override
        public View getView(int i, View rowView, ViewGroup viewGroup) {
            MailMessage message = (MailMessage) getItem(i);

            // Rows are recycled, so each field below is set again on every bind.
            if (rowView == null) {
                rowView = inflater.inflate(R.layout.record_mail_message, viewGroup, false);
            }

            ImageView icon = rowView.findViewById(R.id.icon);
            TextView subjectText = rowView.findViewById(R.id.name);
            TextView senderText = rowView.findViewById(R.id.last_message);
            TextView timeText = rowView.findViewById(R.id.time);

            if (null == message) {
                return rowView;
            }

            if (subjectText != null) {
                subjectText.setText(message.subject);
                // Unread messages get a bold subject and, when a sender exists, a bold sender.
                subjectText.setTypeface(null, message.isRead ? Typeface.NORMAL : Typeface.BOLD);
            }

            if (senderText != null) {
                if (message.sender != null) {
                    senderText.setText(message.sender.trim());
                    senderText.setTypeface(null, message.isRead ? Typeface.NORMAL : Typeface.BOLD);
                } else {
                    senderText.setText(null);
                }
            }

            if (icon != null) {
                // The icon comes from one of three cases: a subject equal to the account server's
                // host or name gets the server icon, or a default one; messages for which
                // isTradingPlatform() holds get the small logo; all others get a letter avatar.
                if ((null != server) && (TextUtils.equals(server.host, message.subject) || TextUtils.equals(server.name, message.subject))) {
                    Bitmap serverIcon = Api.getServerIcon(server, true);

                    if (serverIcon == null) {
                        // getResources is the enclosing fragment's, so the fragment must be
                        // attached.
                        serverIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_server_default);
                    }

                    CircleBitmapDrawable drawable = new CircleBitmapDrawable(serverIcon);

                    icon.setImageDrawable(drawable);
                } else if (message.isTradingPlatform()) {
                    Bitmap serverIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_logo_small_version);

                    CircleBitmapDrawable drawable = new CircleBitmapDrawable(serverIcon);

                    icon.setImageDrawable(drawable);
                } else {
                    String md5 = message.subject;

                    // md5 becomes the subject's first character; an empty or null subject is
                    // passed unchanged.
                    if ((null != md5) && (md5.length() >= 1)) {
                        md5 = md5.substring(0, 1);
                    }

                    ChatListAdapter.AvatarDrawable drawable = new ChatListAdapter.AvatarDrawable(rowView.getContext(), md5, message.subject);

                    icon.setImageDrawable(drawable);
                }
            }

            bindTime(timeText, message.flags);

            CheckBox checkBox = rowView.findViewById(R.id.delete_checkbox);

            if (checkBox != null) {
                if (!isSelectionMode()) {
                    checkBox.setVisibility(View.GONE);
                } else {
                    checkBox.setVisibility(View.VISIBLE);
                    // Checked state comes from the fragment's selectedIds, so a recycled row shows
                    // the right state.
                    checkBox.setChecked(selectedIds.contains(message.id));
                }
            }

            return rowView;
        }

        @Override
        public void notifyDataSetChanged() {
            // Every refresh path in the fragment ends here, so each one picks up the current mail
            // count and server. With no terminal the list becomes empty.
            Terminal terminal = Terminal.getInstance();

            if (null != terminal) {
                server = terminal.seversGetForAccount(terminal.getAccountId());
                count = terminal.mailTotal();
            } else {
                server = null;
                count = 0;
            }

            super.notifyDataSetChanged();
        }
    }
}
