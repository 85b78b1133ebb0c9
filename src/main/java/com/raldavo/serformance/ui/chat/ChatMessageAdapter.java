/*
 * Shows the messages of one chat dialog in a list, reading each item by index from the ChatFacade
 * singleton instead of keeping its own copy. getItemViewType sorts every item into one of five row
 * kinds: plain, file, image, service and loader. createView then calls the matching factory, which
 * reuses the recycled view when it has the right class. The row count is cached in itemCount and
 * refreshed only in the constructor and notifyDataSetChanged; notifyDataSetChanged also reloads
 * the dialog. The adapter also listens for clicks on each row's delete checkbox, and nested
 * classes supply Linkify filters and the speech-bubble background.
 */
package com.raldavo.serformance.ui.chat;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.util.Linkify;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.raldavo.anader.tools.DisplayUtils;
import com.raldavo.serformance.types.ChatDialog;
import com.raldavo.serformance.types.ChatMessage;
import com.raldavo.serformance.types.PushMessage;
import com.raldavo.serformance.ui.common.MetaTraderBaseActivity;
import com.raldavo.terr.ChatFacade;

import java.util.HashSet;
import java.util.regex.Matcher;

@SuppressWarnings("WeakerAccess")
public class ChatMessageAdapter extends BaseAdapter implements View.OnClickListener {

    /**
     * Set of message ids chosen for deletion; the caller passes it in and shares it, and onClick
     * adds and removes ids here.
     */
    protected final HashSet<Long> selectedIds;

    private ChatDialog dialog;
    /**
     * Cached row count that getCount returns; it stays 0 when there is no dialog.
     */
    private int itemCount = 0;
    private final Context context;
    /**
     * Passed to every row's updateTimeSpacer; clearSelection resets it to 0.
     */
    private long selectedId = 0L;

    public ChatMessageAdapter(ChatDialog dialog, HashSet<Long> selectedIds,
                              Context context)
    {
        this.context = context;
        this.dialog = dialog;
        this.selectedIds = selectedIds;

        ChatFacade facade = ChatFacade.getInstance();
        // A missing dialog or facade gives an empty list; the long count is cast down to int.
        itemCount = dialog == null || facade == null ? 0 : (int) facade.getMessagesCount(dialog.id);
    }

    @SuppressWarnings("UnusedParameters")
    private View createFileView(int position, View convertView, ViewGroup parent) {

        // getViewTypeCount and getItemViewType keep type ids stable, so ListView usually hands
        // back a FileMessageView here; any other view is replaced.
        ChatItemView cv = convertView instanceof FileMessageView ?
                (FileMessageView) convertView :
                new FileMessageView(parent.getContext());

        // The item after this one, or null past the last row, because getDataAt checks bounds.
        Object next = getDataAt(position + 1, true);
        cv.setData(getDataAt(position, true), next, dialog);
        cv.setupSize(parent);

        return cv;
    }

    @SuppressWarnings("UnusedParameters")
    private View createImageView(int position, View convertView, ViewGroup parent) {
        ChatItemView cv = convertView instanceof ImageFileMessageView ?
                (ImageFileMessageView) convertView :
                new ImageFileMessageView(parent.getContext());
        Object next = getDataAt(position + 1, true);
        cv.setData(getDataAt(position, true), next, dialog);
        cv.setupSize(parent);
        return cv;
    }

    @SuppressWarnings("UnusedParameters")
    private View createDividerView(int position, View convertView, ViewGroup parent) {
        // Loader rows carry no message data, so a recycled LoaderView is returned unchanged.
        return convertView instanceof LoaderView ?
                (LoaderView) convertView :
                new LoaderView(parent.getContext());
    }

    @SuppressWarnings("UnusedParameters")
    private View createChatView(int position, View convertView, ViewGroup parent) {
        ChatMessageView cv = convertView instanceof ChatMessageView ?
                (ChatMessageView) convertView :
                new ChatMessageView(parent.getContext());
        Object next = getDataAt(position + 1, true);
        cv.setData(getDataAt(position, true), next, dialog);
        // getItemId yields the message id, or 0 for items that are neither ChatMessage nor
        // PushMessage.
        bindDeleteCheck(cv, getItemId(position));
        cv.setupSize(parent);
        return cv;
    }

    @SuppressWarnings("UnusedParameters")
    private View createServiceView(int position, View convertView, ViewGroup parent) {
        ChatItemView cv = convertView instanceof ServiceMessageView ?
                (ServiceMessageView) convertView :
                new ServiceMessageView(parent.getContext());
        Object next = getDataAt(position + 1, true);
        cv.setData(getDataAt(position, true), next, dialog);
        cv.setupSize(parent);
        return cv;
    }

    private void bindDeleteCheck(ChatMessageView view, long id) {
        // The checkbox is shown only in selection mode with a non-null set, and it is checked when
        // the set holds this id.
        if (isSelectionMode() && selectedIds != null) {
            view.setDeleteCheckState(View.VISIBLE, selectedIds.contains(id));
        } else {
            view.setDeleteCheckState(View.GONE, false);
        }
        // getView later replaces this tag with the row's item, and onClick reads that item.
        view.setTag(id);
        // The row keeps this listener only through a weak reference, so the list that owns the
        // adapter keeps it alive.
        view.setOnDeleteListener(this);
    }

    public void clearSelection() {
        setSelectedId(0);
    }

    /**
     * Returns the facade's message at position, or null outside 0..count-1; the second argument
     * does not change the result.
     */
    protected Object getDataAt(int position, boolean next) {
        Object result = null;
        ChatFacade facade = ChatFacade.getInstance();

        // Checks against the facade's live count rather than itemCount. With 10 messages,
        // positions -1 and 10 both give null.
        if (position >= 0 && position < facade.getMessagesCount(dialog.id)) {
            result = facade.getMessage(dialog.id, position);
        }
        return result;
    }

    /**
     * Type 0 is a text row, 3 a service row, 2 an image, 4 the loader, and any other value (1) a
     * file row.
     */
    public View createView(int position, View convertView, ViewGroup parent) {
        int viewType = getItemViewType(position);
        if (viewType == 0) {
            return createChatView(position, convertView, parent);
        } else if (viewType == 3) {
            return createServiceView(position, convertView, parent);
        } else if (viewType == 2) {
            return createImageView(position, convertView, parent);
        } else if (viewType == 4) {
            return createDividerView(position, convertView, parent);
        } else {
            return createFileView(position, convertView, parent);
        }
    }

    @Override
    public int getCount() {
        return itemCount;
    }

    @Override
    public Object getItem(int position) {
        return getDataAt(position, false);
    }

    @Override
    public long getItemId(int position) {
        // Items of other types, and null, get id 0.
        final Object item = getItem(position);
        long id = 0;
        if (item instanceof ChatMessage) {
            ChatMessage m = (ChatMessage) item;
            id = m.id;
        } else if (item instanceof PushMessage) {
            PushMessage m = (PushMessage) item;
            id = m.id;
        }
        return id;
    }

    @Override
    public int getItemViewType(int position) {
        // The checks run in order image, file, service, so a message flagged as more than one kind
        // takes the first match. Items that are not ChatMessage, such as push messages, become
        // type 0.
        final Object item = getDataAt(position, false);

        if (item instanceof ChatMessage) {
            ChatMessage msg = (ChatMessage) item;
            if (msg.isImage()) {
                return 2;
            } else if (msg.isFile()) {
                return 1;
            } else if (msg.isService()) {
                // A service message whose subType is SUBTYPE_LOADER becomes the loader row (4);
                // every other service message is type 3.
                return msg.subType == ChatMessage.SUBTYPE_LOADER ? 4 : 3;
            }
        }

        return 0;
    }

    @Override
    public int getViewTypeCount() {
        // This must stay above the highest id that getItemViewType returns (4).
        return 5;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ChatItemView rowView = (ChatItemView) createView(position, convertView, parent);

        // Despite the names, item is the previous row's data and next is this row's data. For
        // position 0 the previous value is null.
        final Object item = getDataAt(position - 1, true);
        final Object next = getDataAt(position, true);
        rowView.updateTimeSpacer(item, next, selectedId);
        // onClick relies on this tag being the row's item.
        rowView.setTag(next);
        return rowView;
    }

    protected boolean isSelectionMode() {
        // False in this class, so checkboxes stay hidden and onClick never toggles ids unless a
        // subclass overrides this.
        return false;
    }

    public void setSelectedId(long selectedId) {
        this.selectedId = selectedId;
    }

    @Override
    public void notifyDataSetChanged() {
        ChatFacade facade = ChatFacade.getInstance();
        // The dialog is looked up again by id so that changes reach the rows; if the lookup
        // returns null, the old object is kept.
        ChatDialog updated = dialog == null ? null :
                facade.getDialogById(dialog.id);

        if (updated != null) {
            dialog = updated;
        }
        // The count is refreshed before super, so ListView sees the new size when it asks
        // getCount.
        itemCount = dialog == null ? 0 :
                (int) facade.getMessagesCount(dialog.id);
        super.notifyDataSetChanged();
    }

    @Override
    public void onClick(View view) {
        Object tag = view.getTag();

        if (tag instanceof PushMessage) {
            PushMessage message = (PushMessage) tag;
            if (isSelectionMode()) {
                long id = message.id;
                // The id is boxed to Long, so this toggles membership in the shared set.
                if (selectedIds.contains(id)) {
                    selectedIds.remove(id);
                } else {
                    selectedIds.add(id);
                }
            }
        }

        // Outside selection mode, a click on a chat message opens it through the facade, but only
        // when the context is a MetaTraderBaseActivity.
        if (!isSelectionMode() && tag instanceof ChatMessage) {
            ChatFacade facade = ChatFacade.getInstance();
            final Context ctx = context;
            if (ctx instanceof MetaTraderBaseActivity) {
                facade.openInBrowser((MetaTraderBaseActivity) ctx, (ChatMessage) tag);
            }
        }

        // Redraws the rows so that checkbox states follow the set.
        notifyDataSetChanged();
    }

    static class MentionMatchFilter implements Linkify.MatchFilter {
        @Override
        public boolean acceptMatch(CharSequence s, int start, int end) {
            // Rejects a link match that directly follows '@'; a match at the start of the text is
            // always accepted. In "@abc", a match starting at index 1 is refused.
            return start <= 0 || s.charAt(start - 1) != '@';
        }
    }

    static class IdentityTransformFilter implements Linkify.TransformFilter {
        @Override
        public String transformUrl(Matcher match, String url) {
            // Keeps the matched text unchanged as the link target.
            return url;
        }
    }

    public static class BubbleDrawable extends Drawable {
        /**
         * These are static, so every bubble shares them; bounds is rewritten on each draw and the
         * tail paths are built once.
         */
        private static final RectF bounds = new RectF();
        private static final Path leftTailPath = new Path();
        private static final Path rightTailPath = new Path();
        private final Paint paint = new Paint();
        private int fillColor;
        private int borderColor;
        private boolean hasLeftTail;
        private boolean hasRightTail;

        public BubbleDrawable(int fillColor, int borderColor, boolean hasLeftTail, boolean hasRightTail) {
            configure(fillColor, borderColor, hasLeftTail, hasRightTail);
        }

        public void configure(int fillColor, int borderColor, boolean hasLeftTail, boolean hasRightTail) {
            this.fillColor = fillColor;
            this.borderColor = borderColor;
            this.hasLeftTail = hasLeftTail;
            this.hasRightTail = hasRightTail;

            // The paths are built only while still empty. Each is a triangle around its origin:
            // the left one points left, the right one points right, and both are 2h tall.
            if (leftTailPath.isEmpty()) {
                float w = DisplayUtils.dpToPx(0);
                float h = DisplayUtils.dpToPx(0);
                leftTailPath.setFillType(Path.FillType.EVEN_ODD);
                leftTailPath.moveTo(0, -h);
                leftTailPath.lineTo(-h - w, 0);
                leftTailPath.lineTo(0, h);

                rightTailPath.setFillType(Path.FillType.EVEN_ODD);
                rightTailPath.moveTo(0, -h);
                rightTailPath.lineTo(h + w, 0);
                rightTailPath.lineTo(0, h);
            }

            // Triggers a redraw so that a reconfigured, recycled drawable shows its new colours
            // and tails.
            invalidateSelf();
        }

        @Override
        public void draw(Canvas canvas) {
            int radius = (int) DisplayUtils.dpToPx(8);
            float lineWidth = DisplayUtils.dpToPx(1);
            // The rectangle is inset by the stroke width so the border stays inside the drawable.
            // For a 100x40 px bound with a 2 px line, it runs from (2,2) to (98,38).
            bounds.set(lineWidth, lineWidth, getBounds().width() - lineWidth, getBounds().height() - lineWidth);

            // The fill is drawn first and the border on top, both with an 8dp corner radius.
            paint.setColor(fillColor);
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
            canvas.drawRoundRect(bounds, radius, radius, paint);

            paint.setColor(borderColor);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(lineWidth);
            canvas.drawRoundRect(bounds, radius, radius, paint);

            paint.setStyle(Paint.Style.FILL_AND_STROKE);
            paint.setAntiAlias(true);

            // Distance from the bottom edge at which the tail's origin sits.
            float tailOffset = lineWidth + DisplayUtils.dpToPx(0) * 2;

            if (hasLeftTail) {
                // save and restore keep this translation from shifting the right tail.
                canvas.save();
                // Moves the origin onto the left edge near the bottom, where the left-pointing
                // path sticks out past the bubble.
                canvas.translate(1 + lineWidth, getBounds().height() - tailOffset);
                paint.setColor(fillColor);
                paint.setStyle(Paint.Style.FILL_AND_STROKE);
                canvas.drawPath(leftTailPath, paint);
                paint.setColor(borderColor);
                paint.setStyle(Paint.Style.STROKE);
                canvas.drawPath(leftTailPath, paint);
                canvas.restore();
            }
            if (hasRightTail) {
                canvas.save();
                // The origin sits two line widths inside the right edge, and the path points
                // outward from there.
                canvas.translate(getBounds().width() - lineWidth - lineWidth, getBounds().height() - tailOffset);
                paint.setColor(fillColor);
                paint.setStyle(Paint.Style.FILL_AND_STROKE);
                canvas.drawPath(rightTailPath, paint);
                paint.setColor(borderColor);
                paint.setStyle(Paint.Style.STROKE);
                canvas.drawPath(rightTailPath, paint);
                canvas.restore();
            }
        }

        @Override
        public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter cf) {
            paint.setColorFilter(cf);
        }

        @Override
        public int getOpacity() {
            // The rounded corners leave pixels transparent, so the drawable cannot report itself
            // as opaque.
            return PixelFormat.TRANSLUCENT;
        }
    }
}
