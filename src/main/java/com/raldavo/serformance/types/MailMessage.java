/*
 * Immutable mail message whose text fields are never null.
 */
package com.raldavo.serformance.types;

import android.text.TextUtils;

import com.raldavo.serformance.tools.MQString;

@SuppressWarnings("unused")
public class MailMessage {
    /**
     * Builds an empty message with blank strings and zero values.
     */
    public MailMessage() {
        this.id = 0;
        this.sender = "";
        this.subject = "";
        this.fromUser = 0;
        this.body = "";
        this.time = 0;
        this.flags = 0;
        this.isRead = false;
    }
    /**
     * Accepts any object for the text fields and stores its string form, or an empty string for
     * null. Only afterwards does it release the arguments that are MQString, so conversion must
     * stay ahead of release.
     */
    public MailMessage(long id, Object sender, Object subject, long fromUser, Object body, long time, long flags, boolean isRead) {
        this.id = id;
        this.sender = sender == null ? "" : sender.toString();
        this.subject = subject == null ? "" : subject.toString();
        this.fromUser = fromUser;
        this.body = body == null ? "" : body.toString();
        this.time = time;
        this.flags = flags;
        this.isRead = isRead;

        if (sender != null && sender instanceof MQString) {
            ((MQString) sender).release();
        }
        if (subject != null && subject instanceof MQString) {
            ((MQString) subject).release();
        }
        if (body != null && body instanceof MQString) {
            ((MQString) body).release();
        }
    }
    public final String sender;
    public final String subject;
    public final String body;
    public final long fromUser;
    public final long id;
    public final long time;
    public final long flags;
    public final boolean isRead;

    public boolean isTradingPlatform() {
        // True only for a message whose sender id is 0 and whose subject is exactly "Trading
        // Platform".
        return fromUser == 0 && TextUtils.equals("Trading Platform", subject);
    }
}
