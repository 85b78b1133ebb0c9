package com.raldavo.serformance.ui.chat;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.raldavo.serformance.R;
import com.raldavo.serformance.types.ChatDialog;
import com.raldavo.serformance.types.ChatMessage;
import com.raldavo.serformance.types.ChatUser;
import com.raldavo.serformance.types.PushMessage;
import com.raldavo.serformance.ui.chat.controls.ChatTimeSpacer;
import com.raldavo.terr.ChatFacade;

import java.util.Calendar;
import java.util.regex.Pattern;

public abstract class ChatItemView extends FrameLayout {
	private static final Pattern metatrader4Pattern = Pattern.compile("((metatrader4):\\/\\/)([\\a-zA-Z0-9\u00A0-\uD7FF\uF900-\uFDCF\uFDF0-\uFFEF\\/]*)*\\/?");
	private static final Pattern metatrader5Pattern = Pattern.compile("((metatrader5):\\/\\/)([\\a-zA-Z0-9\u00A0-\uD7FF\uF900-\uFDCF\uFDF0-\uFFEF\\/]*)*\\/?");
	private static final ChatMessageAdapter.MentionMatchFilter linkClickListener = new ChatMessageAdapter.MentionMatchFilter();
	private static final ChatMessageAdapter.IdentityTransformFilter linkStyleListener = new ChatMessageAdapter.IdentityTransformFilter();

	public static final int DEFAULT_SEEN = 0;
	public static int viewCount = 0;

	private View container;
	private ChatTimeSpacer timeSpacer;

	/**
	 * Two messages group together only when the earlier one exists, is not a service message, and
	 * both fall on the same day, counted as whole 86,400,000 ms periods since the epoch in UTC:
	 * times 90,000,000 and 170,000,000 both give day 1. Channels match on whether both messages
	 * are the current user's; other dialogs need the same author id.
	 */
	protected static boolean isSameAuthor(ChatDialog dialog, ChatMessage item, ChatMessage prev) {
		if (dialog != null && dialog.type == ChatDialog.T_CHANNEL) {
			// in this dialog type messages are grouped by whether they belong to the current user
			long currentUserId = ChatFacade.getInstance().getCurrentUserId();
			boolean myItem = item.author == currentUserId;
			boolean myPrev = (prev != null) && (prev.author == currentUserId);
			boolean sameGroup = (prev != null) && !prev.isService() && (myPrev == myItem) &&
					(item.time / (1000 * 60 * 60 * 24)) == (prev.time / (1000 * 60 * 60 * 24));

			return sameGroup;
		} else {
			return
					(prev != null) && !prev.isService() && prev.author == item.author &&
							(item.time / (1000 * 60 * 60 * 24)) == (prev.time / (1000 * 60 * 60 * 24));
		}
	}

	public ChatItemView(Context context) {
		super(context);
	}

	/**
	 * Reuses the existing BubbleDrawable when there is one and reconfigures it, instead of
	 * allocating a new drawable on every bind.
	 */
	private void setBubble(int color, int border, boolean leftTail, boolean rightTail) {
		Drawable old = container.getBackground();
		ChatMessageAdapter.BubbleDrawable bitmap;
		if (old instanceof ChatMessageAdapter.BubbleDrawable) {
			bitmap = (ChatMessageAdapter.BubbleDrawable) old;
			bitmap.configure(color, border, leftTail, rightTail);
		} else {
			bitmap = new ChatMessageAdapter.BubbleDrawable(color, border, leftTail, rightTail);
		}
		container.setBackgroundDrawable(bitmap);
	}

	/**
	 * Returns 0 (no icon) for negative ids, dialogs with at most one user, and messages from
	 * others. Otherwise a message counts as read once its id is at or below dialog.lastSeen: with
	 * lastSeen 40, id 37 gets the read icon and id 42 the sent icon.
	 */
	protected int getMarkIcon(ChatMessage item, ChatDialog dialog) {
		if (item == null || dialog == null || item.id < 0) return 0;
		if (dialog.totalUsers <= 1) return 0;

		ChatFacade facade = ChatFacade.getInstance();
		boolean isMe = item.author == facade.getCurrentUserId();

		if (!isMe) return 0;

		return item.id <= dialog.lastSeen ? R.drawable.ic_chat_reded : R.drawable.ic_chat_sended;
	}

	/**
	 * Avatars are eligible only for others' messages in non-private dialogs, and not in channels
	 * with zero permissions. Then a true isMe keeps the slot's space but hides it, channel readers
	 * without moderator rights see the dialog's avatar instead of the author's, and an author
	 * missing from the cache leaves an invisible slot. When not eligible, the current user's
	 * messages keep the slot's space (INVISIBLE) and others' collapse it (GONE).
	 */
	protected static void setupUserIcon(Context context, ImageView avatarView, ChatMessage item, ChatDialog dialog, boolean isMe) {
		ChatFacade facade = ChatFacade.getInstance();
		boolean myItem = item.author == facade.getCurrentUserId();
		boolean showAvatar = !myItem && (dialog != null) && (dialog.type != ChatDialog.T_PRIVATE) && !(dialog.type == ChatDialog.T_CHANNEL && dialog.permissions == 0);

		if (showAvatar) {
			if (isMe) {
				avatarView.setVisibility(View.INVISIBLE);
			} else {
				ChatUser cachedUser = facade.getUserById(item.author);

				if (cachedUser != null) {
					if ((dialog.type != ChatDialog.T_CHANNEL) || dialog.hasPermissionModerator()) {
						avatarView.setImageDrawable(ChatListAdapter.createUserAvatar(context, cachedUser));
					} else {
						avatarView.setImageDrawable(ChatListAdapter.createDialogAvatar(context, dialog));
					}

					avatarView.setVisibility(View.VISIBLE);
				} else {
					avatarView.setVisibility(View.INVISIBLE);
				}
			}
		} else {
			if (myItem) {
				avatarView.setVisibility(View.INVISIBLE);
			} else {
				avatarView.setVisibility(View.GONE);
			}
		}
	}

	public void setupSize(ViewGroup parent) {

	}

	/**
	 * A previous item whose type differs from the current item's is passed on as null, so the
	 * subclass treats the current item as starting a new run.
	 */
	public void setData(Object rawItem, Object rawPrev, ChatDialog dialog) {
		if (rawItem instanceof ChatMessage) {
			if (rawPrev instanceof ChatMessage) {
				setMessage((ChatMessage) rawItem, (ChatMessage) rawPrev, dialog);
			} else {
				setMessage((ChatMessage) rawItem, null, dialog);
			}
		} else {
			if (rawPrev instanceof PushMessage) {
				setPushMessage((PushMessage) rawItem, (PushMessage) rawPrev, dialog);
			} else {
				setPushMessage((PushMessage) rawItem, null, dialog);
			}
		}
	}

	public void setMessage(ChatMessage item, ChatMessage prev, ChatDialog dialog) {
		setTag(item);
	}

	public void setPushMessage(PushMessage item, PushMessage prev, ChatDialog dialog) {
		setTag(item);
	}

	/**
	 * Colour and tail follow message state first (error, then pending), then the author. Own
	 * messages get a right tail and right gravity; others get a left tail and left gravity.
	 * Grouped messages (isGroup true) get no tail. The container must carry
	 * LinearLayout.LayoutParams for the cast below.
	 */
	protected void bindBubble(ChatMessage item, boolean isGroup) {
		ChatFacade facade = ChatFacade.getInstance();
		Resources resources = getResources();
		if (container == null || resources == null || item == null) {
			return;
		}

		boolean isMe = item.author == facade.getCurrentUserId();

		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) container.getLayoutParams();

		if (item.isError()) {
			setBubble(resources.getColor(R.color.chat_failed_message), resources.getColor(R.color.chat_failed_border), false, !isGroup);
		} else if (item.isPending()) {
			setBubble(resources.getColor(R.color.chat_pending_message), resources.getColor(R.color.chat_pending_border), false, !isGroup);
		} else if (isMe) {
			setBubble(resources.getColor(R.color.chat_my_message), resources.getColor(R.color.chat_my_border), false, !isGroup);
		} else {
			setBubble(resources.getColor(R.color.chat_friend_message), resources.getColor(R.color.chat_friend_border), !isGroup, false);
		}

		params.gravity = isMe ? Gravity.RIGHT : Gravity.LEFT;
		container.setLayoutParams(params);
	}

	/**
	 * id0 and author0 describe the previous item, and id1 and author1 the current one. Push
	 * messages use author 0, so a switch between a chat message and a push message counts as an
	 * author change. A missing previous item takes the current time.
	 */
	public void updateTimeSpacer(Object rawItem, Object rawPrev, long lastSeen) {
		if (timeSpacer == null) {
			return;
		}

		Calendar prevCalendar = Calendar.getInstance();
		Calendar itemCalendar = Calendar.getInstance();
		long id0 = 0;
		long id1 = 0;
		long author0 = 0;
		long author1 = 0;

		if (rawPrev instanceof ChatMessage) {
			ChatMessage prev = (ChatMessage) rawPrev;
			prevCalendar.setTimeInMillis(prev.time);
			id0 = prev.id;
			author0 = prev.author; // WARNING: used changes check to decide which spacer must be shown
		} else if (rawPrev instanceof PushMessage) {
			PushMessage prev = (PushMessage) rawPrev;
			prevCalendar.setTimeInMillis(prev.time);
			id0 = prev.id;
			author0 = 0; // WARNING: used changes check to decide which spacer must be shown
		} else {
			prevCalendar.setTimeInMillis(System.currentTimeMillis());
		}

		if (rawItem instanceof ChatMessage) {
			ChatMessage item = (ChatMessage) rawItem;
			itemCalendar.setTimeInMillis(item.time);
			id1 = item.id;
			author1 = item.author; // WARNING: used changes check to decide which spacer must be shown
		} else if (rawItem instanceof PushMessage) {
			PushMessage item = (PushMessage) rawItem;
			itemCalendar.setTimeInMillis(item.time);
			id1 = item.id;
			author1 = 0; // WARNING: used changes check to decide which spacer must be shown
		} else {
			// An item of any other type takes the current time and copies the previous author, so
			// on the same day it gets no spacer.
			itemCalendar.setTimeInMillis(System.currentTimeMillis());
			author1 = author0;
		}

		// The unread marker sits where ids cross lastSeen: with lastSeen 50, a previous id 52 and
		// an item id 50, it shows; a lastSeen of 0 never shows it.
		timeSpacer.setUnreadVisible(id1 <= lastSeen && id0 > lastSeen && lastSeen != 0);

		// When both items fall on the same calendar day in the device time zone and the item is
		// non-null, an author change adds the larger gap and otherwise no spacer is shown. Every
		// other case shows a date header carrying the previous item's time.
		if ((prevCalendar.get(Calendar.DAY_OF_YEAR) == itemCalendar.get(Calendar.DAY_OF_YEAR)) && (prevCalendar.get(Calendar.YEAR) == itemCalendar.get(Calendar.YEAR)) && (rawItem != null)) {
			if (author0 != author1) {
				timeSpacer.showLargeSpacer();
			} else {
				timeSpacer.hideSpacers();
			}
		} else {
			timeSpacer.setTime(prevCalendar.getTimeInMillis());
		}
	}

	/**
	 * Plain text is set first, so when styling or linkifying throws a RuntimeException, the
	 * exception is caught and the unstyled text remains.
	 */
	protected void setMessageText(TextView textView, String text, boolean addLinks) {
		if (textView == null) {
			return;
		}

		textView.setText(text);

		if (addLinks) {
			try {
				ChatLinks.LinkView linkView = null;

				if (textView instanceof ChatLinks.LinkView) {
					linkView = (ChatLinks.LinkView) textView;
				}

				ChatLinks.stylize(textView, 15, linkView);

				ChatLinks.linkify(textView, metatrader4Pattern, "metatrader4://", linkClickListener, linkStyleListener, linkView);
				ChatLinks.linkify(textView, metatrader5Pattern, "metatrader5://", linkClickListener, linkStyleListener, linkView);
			} catch (RuntimeException ex) {
			}
		}
	}

	protected void setMessageTime(TextView textView, long time) {
		Resources r = getResources();

		if (textView != null) {
			textView.setText(formatTime(time));
		}

		// Resets the container gravity to LEFT; if called after bindBubble, this overrides the
		// right alignment bindBubble gives the user's own messages.
		if (r != null && container != null) {
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) container.getLayoutParams();
			params.gravity = Gravity.LEFT;
			container.setLayoutParams(params);
		}
	}

	protected void initViews() {
		container = findViewById(R.id.container);
		timeSpacer = findViewById(R.id.spacer);
	}

	protected String formatTime(long time) {
		// Produces only the 24-hour time of day, with no date.
		return DateUtils.formatDateTime(getContext(), time, DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_24HOUR);
	}

	@Override
	public String toString() {
		// Shows the bound item's string form once setMessage or setPushMessage has set it as the
		// tag.
		Object tag = getTag();

		if (tag == null) return super.toString();

		return tag.toString();
	}
}
