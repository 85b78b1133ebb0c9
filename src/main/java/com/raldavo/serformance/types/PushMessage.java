/*
 * Holds one push message and turns it into an Android Notification. The final fields are set by
 * several constructors: plain field copies, a chat-invitation form built from a string resource,
 * and a form that parses a "Category:Tail" string through parseCategory to choose the category and
 * sender title. buildNotification then uses category, id, by and payload to pick the pending
 * intent, channel, title, ticker and icon.
 */
package com.raldavo.serformance.types;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.raldavo.serformance.R;

public class PushMessage {

    public final long id;
    public final int category;
    public final String by;
    public final String payload;
    public final long time;
    public final boolean isNew;
    public final long refId;

    public PushMessage(long mId, int mCategory, String mBy, String mPayload, long mTime, boolean mIsNew, long mRefId, long seller_id) {

        this.id = mId;
        this.category = mCategory;
        this.by = mBy;
        this.time = mTime;
        this.isNew = mIsNew;
        this.payload = mPayload;
        this.refId = mRefId;
    }

    public PushMessage(long mId, int mCategory, String mBy, String mPayload, long mTime, boolean mIsNew) {
        this(mId, mCategory, mBy, mPayload, mTime, mIsNew, 0, 0);
    }

    /**
     * Builds a chat invitation: category 0, sender title fixed to "Chat", payload formatted from
     * the chat_invitation resource with the sender name, and refId holding the friend id.
     */
    public PushMessage(Context context, long mId, String mSender, long mFriend, long mTime) {

        this.id = mId;
        this.by = "Chat";
        this.payload = context.getString(R.string.chat_invitation, mSender);
        this.time = mTime;
        this.refId = mFriend;
        this.category = 0;
        this.isNew = true;
    }

    public PushMessage(long mId, String _category, String _payload, long _time, boolean _is_new, long _ref_id, long seller_id, String _by, String senderName) {

        this.id = mId;
        this.payload = _payload;
        this.time = _time;
        this.isNew = _is_new;
        this.refId = _ref_id;

        // When _category has no colon, indexOf gives -1 and the tail below becomes the whole
        // string; for example "Hosting Server" gives category 5 and tail "Hosting Server".
        int mCategoryNameBorder = _category.indexOf(":");
        this.category = parseCategory(_category);
        String categoryTail = _category.substring(mCategoryNameBorder + 1, _category.length());

        // Chat messages (category 0) prefer a non-empty senderName, then _by, then "Chat"; every
        // other category shows the text after the first colon, so "Broker:XYZ" yields the title
        // "XYZ".
        String by = _by;
        if (category == 0) {
            if (!TextUtils.isEmpty(senderName)) {
                by = senderName;
            } else if (TextUtils.isEmpty(by)) {
                by = "Chat";
            }
        } else {
            by = categoryTail;
        }

        // Titles of 32 characters or more are cut to their first 29 and given "...", giving
        // exactly 32 characters; a 40-character title becomes 29 characters plus the dots, while a
        // 31-character one is kept as is.
        String truncated = by;
        if (truncated != null) {
            if (truncated.length() >= 32) {
                truncated = truncated.substring(0, 29);
                if (truncated != null) {
                    truncated = truncated.concat("...");
                }
            }
        }

        this.by = (truncated != null) ? truncated : "Unknown";
    }

    // 0 - chat, 1 - broker, 2 - terminal, 3 - MQL5.com, 4 - other, 5 - hosting server
    public static int parseCategory(String _category) {

        // Only the text before the first colon is matched, and only when it is non-empty:
        // "Chat:abc" gives 0, while ":Chat" and a bare "Chat" give 4. "Hosting Server" must match
        // the whole string, so "Hosting Server:x" gives 4.
        int border = _category.indexOf(":");

        if (border > 0) {
            switch (_category.substring(0, border)) {

                case "Chat":
                    return 0;

                case "Broker":
                    return 1;

                case "MetaTrader 4 Terminal":
                case "MetaTrader 5 Terminal":
                    return 2;

                case "MQL5.com":
                    return 3;
            }
        }

        if (_category.equals("Hosting Server")) {
            return 5;
        }

        return 4;
    }

    private int getIconRes() {
        return "MQL5.com".equals(by) ? R.drawable.ic_notify_mql5_small : R.drawable.ic_notify_blue_small;
    }

    private Bitmap loadLargeIcon(Resources res) {
        return BitmapFactory.decodeResource(res, getIconRes());
    }

    public Notification buildNotification(Context context, Intent intent, int flags, Uri sound, int count, boolean demo) {

        if (context == null || intent == null) {
            return null;
        }

        // The request code keeps chat messages apart by their id, while all messages of one other
        // category share the code -category, e.g. -1 for broker, so with FLAG_UPDATE_CURRENT a
        // newer message of that category updates the extras of the intent the older one holds.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, category == 0 ? (int) (id % Integer.MAX_VALUE) : -category, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Only the ticker uses the shortened payload, 110 characters plus an ellipsis; the content
        // text keeps the full payload.
        String truncatedPayload = payload;
        if (payload != null && payload.length() > 110) {
            truncatedPayload = payload.substring(0, 110) + "\u2026";
        }

        Notification.Builder builder = new Notification.Builder(context);

        builder.setContentTitle(by).setContentText(payload)
                .setTicker(truncatedPayload)
                .setSmallIcon(R.drawable.ic_status_notify)
                .setLargeIcon(loadLargeIcon(context.getResources()))
                .setAutoCancel(true)
                .setDefaults(flags)
                .setContentIntent(pendingIntent);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel id is the categoryName string, so categories 4 and 5 both land on the
            // "Other" channel.
            builder.setChannelId(categoryName(category));
        }

        if (Build.VERSION.SDK_INT >= 16) {
            builder.setPriority(Notification.PRIORITY_HIGH);
        }

        if (sound != null) {
            builder.setSound(sound);
        }

        if (count > 1) {
            builder.setNumber(count);
        }

        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ? builder.build() : builder.getNotification();

    }

    public static String categoryName(int category) {
        switch (category) {

            case 0:
                return "Chat";

            case 1:
                return "Broker";

            case 2:
                return "MetaTrader Terminal";

            case 3:
                return "MQL5.com";

            default:
                return "Other";
        }
    }
}
