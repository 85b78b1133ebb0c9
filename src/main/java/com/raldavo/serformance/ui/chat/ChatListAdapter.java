/*
 * Feeds the chat list from an array of ids returned by ChatFacade.getViewIndex. A non-negative id
 * names a dialog, a negative id names one of the placeholder entries, and each row is drawn by a
 * ChatDialogView. The array is reloaded on every notifyDataSetChanged, and refresh throttles those
 * reloads to one per 100 ms by posting the adapter itself as a Runnable to a Handler.
 * AvatarDrawable paints dialog and user avatars, either as a centre-cropped bitmap or as two
 * letters on a colour gradient, shaped as a circle or a rounded square.
 */
package com.raldavo.serformance.ui.chat;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.raldavo.anader.tools.DisplayUtils;
import com.raldavo.anader.ui.TypefaceCache;
import com.raldavo.serformance.types.ChatDialog;
import com.raldavo.serformance.types.ChatUser;
import com.raldavo.serformance.ui.chat.controls.ChatDialogView;
import com.raldavo.terr.ChatFacade;

import unnamed.ChatPlaceholderItem;

public class ChatListAdapter extends BaseAdapter implements Runnable {
	private final Context context;
	/**
	 * Negative ids -1..-5 select slots 1..5 in getItem; an id below -5 would index past the array.
	 * isListEmpty reads every slot, so all six must be filled.
	 */
	private final ChatPlaceholderItem[] placeholders = new ChatPlaceholderItem[6];

	/**
	 * Holds the current index; after loadItemIds it is never null.
	 */
	private long[] itemIds = new long[0];
	private Handler handler = null;
	/**
	 * True while a delayed run is posted; refresh ignores every call made in the meantime.
	 */
	private boolean notifyPending = false;
	private long lastNotifyTime = 0;
	private boolean showHidden = true;

	public ChatListAdapter(Context context, boolean showHidden) {
		this.context = context;
		this.showHidden = showHidden;
		// new Handler() binds to the constructing thread's Looper, so the adapter must be built on
		// a thread that has one, and run executes there.
		this.handler = new Handler();
		this.placeholders[0] = ChatPlaceholderItem.create(0);
		this.placeholders[1] = ChatPlaceholderItem.create(1);
		this.placeholders[2] = ChatPlaceholderItem.create(2);
		this.placeholders[3] = ChatPlaceholderItem.create(3);
		this.placeholders[5] = ChatPlaceholderItem.create(5);
		this.placeholders[4] = ChatPlaceholderItem.create(4);

		// The index is loaded at once so that getCount is valid before the first notify.
		loadItemIds();
	}

	/**
	 * Non-private dialogs are drawn as a rounded square, while private ones keep the circle. A
	 * null dialog gives a blank avatar with no bitmap.
	 */
	public static AvatarDrawable createDialogAvatar(Context context, ChatDialog dialog) {
		ChatFacade facade = ChatFacade.getInstance();

		if (dialog != null) {
			Bitmap avatar = facade.getDialogAvatar(dialog, true);
			AvatarDrawable drawable = new AvatarDrawable(context, dialog.twoLettersTitle(), dialog.displayText(), avatar);

			if (dialog.type != ChatDialog.T_PRIVATE) {
				drawable.setRounded();
			}

			return drawable;
		} else {
			return new AvatarDrawable(context, "", "", null);
		}
	}

	public static AvatarDrawable createUserAvatar(Context context, ChatUser user) {
		ChatFacade facade = ChatFacade.getInstance();

		if (user != null) {
			Bitmap avatar = facade.getUserAvatar(user, true);
			AvatarDrawable drawable = new AvatarDrawable(context, user.twoLettersTitle(), user.displayText(), avatar);

			return drawable;
		} else {
			return new AvatarDrawable(context, "", "", null);
		}
	}

	public void loadItemIds() {
		ChatFacade facade = ChatFacade.getInstance();

		// showHidden is passed through to the facade's index. A null index becomes an empty array
		// so that getCount and getItem never dereference null.
		itemIds = facade.getViewIndex(showHidden);

		if (itemIds == null) {
			itemIds = new long[0];
		}
	}

	/**
	 * Reuses a recycled ChatDialogView when the list offers one and otherwise creates one; both
	 * branches bind the placeholder item.
	 */
	public View createPlaceholderView(int position, View convertView, ViewGroup parent) {
		ChatPlaceholderItem item = (ChatPlaceholderItem) getItem(position);
		View view;

		if (convertView instanceof ChatDialogView) {
			view = convertView;
			((ChatDialogView) view).setData(item);
		} else {
			view = new ChatDialogView(context);
			((ChatDialogView) view).setData(item);
		}

		return view;
	}

	public View createDialogView(int position, View convertView, ViewGroup parent) {
		ChatDialog item = (ChatDialog) getItem(position);
		View view;

		if (convertView instanceof ChatDialogView) {
			view = convertView;
			((ChatDialogView) view).setData(item);
		} else {
			view = new ChatDialogView(context);
			((ChatDialogView) view).setData(item);
		}

		return view;
	}

	@Override
	public int getCount() {
		return itemIds.length;
	}

	@Override
	public Object getItem(int position) {
		// position must lie in 0..getCount()-1. A negative id is negated to index the
		// placeholders, so -3 returns placeholders[3].
		long id = itemIds[position];

		// negative ids refer to placeholder entries
		if (id < 0) {
			return placeholders[(int) -id];
		} else {
			return ChatFacade.getInstance().getDialogById(id);
		}
	}

	@Override
	public long getItemId(int position) {
		// Positions double as ids, so a dialog's id changes whenever the index reorders.
		return position;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		// Positions past the end are reported as placeholders instead of indexing outside itemIds.
		if (position >= itemIds.length) return 1;

		return (itemIds[position] < 0) ? 1 : 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// View type 0 means a dialog and 1 a placeholder, matching the count of 2, so recycled
		// views reach the matching creator.
		boolean isPlaceholder = getItemViewType(position) != 0;
		View view;

		if (isPlaceholder) {
			view = createPlaceholderView(position, convertView, parent);
		} else {
			view = createDialogView(position, convertView, parent);
		}

		return view;
	}

	public boolean isListEmpty() {
		ChatFacade facade = ChatFacade.getInstance();

		for (ChatPlaceholderItem placeholder : placeholders) {
			// The list is non-empty as soon as any placeholder has entries and a non-zero count;
			// otherwise the facade's dialog count decides.
			if (placeholder.size() > 0 && placeholder.count != 0) {
				return false;
			}
		}

		return facade.getDialogsCount() == 0;
	}

	public void refresh() {
		// Example: after a notify at 1000 ms, a refresh at 1040 gives diff 40, so run is posted 60
		// ms later and refreshes until then are dropped; a refresh at 1150 instead notifies at
		// once.
		if (notifyPending) return;

		final int THROTTLE_INTERVAL = 100;
		long now = System.currentTimeMillis();
		long diff = now - lastNotifyTime;

		if (diff > THROTTLE_INTERVAL) {
			notifyDataSetChanged();

			lastNotifyTime = now;
		} else {
			notifyPending = true;

			handler.postDelayed(this, Math.max(0, THROTTLE_INTERVAL - diff));
		}
	}

	@Override
	public void notifyDataSetChanged() {
		// The ids are reloaded before the observers are told, so views they re-request see the new
		// index.
		loadItemIds();

		super.notifyDataSetChanged();
	}

	@Override
	public void run() {
		this.notifyDataSetChanged();
		// Stamps the time and clears the flag, so a later refresh can notify or schedule again.
		this.lastNotifyTime = System.currentTimeMillis();
		this.notifyPending = false;
	}

	public static class AvatarDrawable extends Drawable {
		/**
		 * textBounds and rect are static and shared by every instance, so drawing relies on all
		 * instances being drawn from one thread.
		 */
		private final static Rect textBounds = new Rect();
		private final static RectF rect = new RectF();
		private final int width;
		private final int height;
		private final Shader shader;
		private final Paint paint = new Paint();
		private final Context context;
		private String letters = "";
		private boolean circle = true;

		public AvatarDrawable(Context context, String letters, String colorString, Bitmap avatar) {
			this.context = context;
			this.paint.setAntiAlias(true);

			if (avatar != null) {
				shader = new BitmapShader(avatar, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
				// The square side is the bitmap's longer side.
				width = height = Math.max(avatar.getWidth(), avatar.getHeight());
			} else {
				// Without a bitmap the avatar is a 48 dp square with a top-to-bottom gradient
				// between the two colours from generateAvatar, plus the letters.
				width = height = (int) DisplayUtils.dpToPx(48);

				int[] rgb = ChatUser.generateAvatar(colorString);

				this.letters = letters;
				this.shader = new LinearGradient(0, 0, 0, height, rgb[0], rgb[1], Shader.TileMode.CLAMP);
			}

			this.setBounds(0, 0, width, height);

			// scale a non-square image to cover the square bounds and center it
			if (avatar != null && avatar.getWidth() != avatar.getHeight()) {
				// Example: a 100×50 bitmap gives side 50, maxSide 100 and scale 2, so it scales to
				// 200×100; the translate of ((100-200)/2, (100-100)/2) = (-50, 0) centres it in
				// the 100×100 square.
				Matrix matrix = new Matrix();
				float side = Math.min(avatar.getWidth(), avatar.getHeight());
				float maxSide = Math.max(avatar.getWidth(), avatar.getHeight());
				float scale = maxSide / side;
				matrix.postScale(scale, scale);
				matrix.postTranslate((maxSide - scale * avatar.getWidth()) / 2, (maxSide - scale * avatar.getHeight()) / 2);
				shader.setLocalMatrix(matrix);
			}
		}

		/**
		 * Builds the letters-only variant, where an empty or null colour string gives a flat
		 * light-grey fill instead of generated colours.
		 */
		public AvatarDrawable(Context context, String letters, String colorString) {
			this.context = context;
			this.paint.setAntiAlias(true);

			width = (int) DisplayUtils.dpToPx(48);
			height = width;

			int[] rgb = ChatUser.generateAvatar(colorString);

			this.letters = letters;

			if (TextUtils.isEmpty(colorString)) {
				this.shader = new LinearGradient(0, 0, 0, height, 0xFFDDDDDD, 0xFFDDDDDD, Shader.TileMode.CLAMP);
			} else {
				this.shader = new LinearGradient(0, 0, 0, height, rgb[0], rgb[1], Shader.TileMode.CLAMP);
			}

			this.setBounds(0, 0, width, height);
		}

		/**
		 * Builds the bitmap variant, which keeps the bitmap's own width and height with no centre
		 * crop and no letters.
		 */
		public AvatarDrawable(Context context, Bitmap avatar) {
			this.context = context;
			this.paint.setAntiAlias(true);

			if (avatar != null) {
				shader = new BitmapShader(avatar, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
				width = avatar.getWidth();
				height = avatar.getHeight();
			} else {
				width = height = (int) DisplayUtils.dpToPx(48);

				int[] rgb = ChatUser.generateAvatar(null);

				this.shader = new LinearGradient(0, 0, 0, height, rgb[0], rgb[1], Shader.TileMode.CLAMP);
			}

			this.setBounds(0, 0, width, height);
		}

		public void setRounded() {
			// Switches from the default circle to a rounded square and redraws.
			circle = false;
			invalidateSelf();
		}

		@Override
		public void draw(Canvas canvas) {
			int cx = this.getIntrinsicWidth() / 2;
			int cy = this.getIntrinsicHeight() / 2;

			this.paint.setShader(shader);

			if (circle) {
				canvas.drawCircle(cx, cy, Math.min(cx, cy), this.paint);
			} else {
				// The corner radius is 2 dp in pixels divided by the ratio of canvas width to
				// intrinsic width: a 960-wide canvas and a 480 intrinsic width give ratio 2, so
				// the radius is half of 2 dp.
				float ratio = (float) canvas.getWidth() / (float) this.getIntrinsicWidth();
				float radius = DisplayUtils.dpToPx(2) / ratio;

				rect.set(0, 0, this.getIntrinsicWidth(), this.getIntrinsicHeight());
				canvas.drawRoundRect(rect, radius, radius, this.paint);
			}

			// The letters are drawn in white at the paint's current alpha, at a third of the
			// height. They are centred horizontally by their measured bounds and vertically by the
			// midpoint of ascent and descent. Bitmap avatars have empty letters, so nothing is
			// drawn.
			this.paint.setColor((this.paint.getAlpha() << 24) | 0x00FFFFFF);
			this.paint.setTextSize(height / 3);
			this.paint.setShader(null);
			this.paint.setTypeface(TypefaceCache.getTypeface(3, context));
			this.paint.getTextBounds(letters, 0, letters.length(), textBounds);

			this.paint.setColor((this.paint.getAlpha() << 24) | 0x00FFFFFF);

			canvas.drawText(letters, cx - textBounds.width() / 2, cy - (paint.ascent() + paint.descent()) / 2, paint);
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
		public int getOpacity() {
			// Translucent, because the area outside the circle or rounded square is left
			// transparent.
			return PixelFormat.TRANSLUCENT;
		}

		@Override
		public void setAlpha(int opacity) {
			// The alpha affects both the shape and the letters, since the letter colour reuses the
			// paint's alpha.
			this.paint.setAlpha(opacity);
		}

		@Override
		public void setColorFilter(ColorFilter cf) {
			this.paint.setColorFilter(cf);
		}
	}
}
