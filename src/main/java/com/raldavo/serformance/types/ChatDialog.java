/*
 * Immutable snapshot of one chat dialog (private, group or channel), with helpers that decode it.
 * Bit tests on flags and permissions answer questions about visibility and rights, and
 * canInviteUser combines them. The text helpers build initials, a preview of the last message
 * using ChatMessage flag and mime constants, and a subtitle. That subtitle is either a user count
 * from string resources or a value the ChatFacade singleton looks up by dialog id.
 */
package com.raldavo.serformance.types;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import com.raldavo.anader.tools.Keep;
import com.raldavo.serformance.R;
import com.raldavo.terr.ChatFacade;

@Keep
@SuppressWarnings({"WeakerAccess", "unused"})
public class ChatDialog {

    public static final short T_PRIVATE = 1;
    public static final short T_GROUP = 2;
    public static final short T_CHANNEL = 3;

    // Bit masks tested against flags; each getter below checks one bit, so a dialog can carry
    // several at once.
    private static final long F_PUBLIC = 0x00000002;
    private static final long F_LIMITED = 0x00000004;
    private static final long F_HIDDEN = 0x00000008;
    private static final long F_CLOSED = 0x00000010;
    private static final long F_MUTE = 0x00000020;

    // A group needs more than this many users before subTitle shows a user count.
    private static final int TITLE_SIMPLIFY_BORDER = 8;

    private static final short CHAT_PERMISSION_FLAG_WRITE = 1;
    private static final short CHAT_PERMISSION_FLAG_MODERATE = 2;
    private static final short CHAT_PERMISSION_FLAG_ADMIN = 4;

    public final String name;
    public final String titleMessage;

    public final long titleMessageId;
    public final long titleUser;
    public final int titleMessageFlags;

    public final short titleType;
    public final short titleMime;

    public final byte[] avatarHash;
    public final String avatar;
    public final String description;
    public final String links;
    public final String url;

    public final long id;
    public final long author;
    public final long lastAccess;
    public final long time;
    public final short type;
    public final long flags;

    public final int unreadCount;
    public final int permissions;
    public final int totalUsers;

    public final long lastSeen;

    @Keep
    public ChatDialog(String name, String titleMessage, long titleMessageId, long titleUser, int titleMessageFlags, short titleType, short titleMime, byte[] avatarHash, String avatar, String description, String links, String url, long id, long author, long lastAccess, long time, short type, long flags, int unreadCount, int permissions, int totalUsers, long lastSeen) {
        this.name = name;
        this.titleMessage = titleMessage;
        this.titleMessageId = titleMessageId;
        this.titleUser = titleUser;
        this.titleMessageFlags = titleMessageFlags;
        this.titleType = titleType;
        this.titleMime = titleMime;
        this.avatarHash = avatarHash;
        this.avatar = avatar;
        this.description = description;
        this.links = links;
        this.url = url;
        this.id = id;
        this.author = author;
        this.lastAccess = lastAccess;
        this.time = time;
        this.type = type;
        this.flags = flags;
        this.unreadCount = unreadCount;
        this.permissions = permissions;
        this.totalUsers = totalUsers;
        this.lastSeen = lastSeen;
    }

    public boolean isPublic() {
        return (flags & F_PUBLIC) != 0;
    }

    public boolean isLimited() {
        // A channel counts as limited whatever the F_LIMITED bit says.
        return (flags & F_LIMITED) != 0 || type == T_CHANNEL;
    }

    public boolean isHidden() {
        return (flags & F_HIDDEN) != 0;
    }

    public boolean isClosed() {
        return (flags & F_CLOSED) != 0;
    }

    public boolean isMuted() {
        return (flags & F_MUTE) != 0;
    }

    public boolean isDescriptionEnable() {
        return type == T_CHANNEL;
    }

    public boolean isLinksEnable() {
        return type == T_CHANNEL;
    }

    public boolean isMql5SystemUser() {
        return author == 18799;
    }

    public boolean hasPermissionWriter() {
        return (permissions & CHAT_PERMISSION_FLAG_WRITE) != 0;
    }

    public boolean hasPermissionModerator() {
        return (permissions & CHAT_PERMISSION_FLAG_MODERATE) != 0;
    }

    public boolean hasPermissionAdmin() {
        return (permissions & CHAT_PERMISSION_FLAG_ADMIN) != 0;
    }

    public boolean canInviteUser() {
        // A closed dialog never allows invites. Otherwise admins and moderators may invite, and in
        // a dialog that is not limited any positive permissions value allows it. Example:
        // permissions 1 (write only) in an open, unlimited group gives true, while the same value
        // in a channel gives false.
        return !isClosed() && (hasPermissionAdmin() || hasPermissionModerator() || (!isLimited() && permissions > 0));
    }

    public boolean isUnseen() {
        // A dialog is unseen while the last seen id is below the id of the title message.
        return lastSeen < titleMessageId;
    }

    public String displayText() {
        return !TextUtils.isEmpty(name) ? name : "";
    }

    public String twoLettersTitle() {
        return twoLettersTitle(name);
    }

    // Appends the character at pos, keeping surrogate pairs together
    private static String addChar(String str, String text, int pos) {
        if (pos < str.length()) {
            char c = str.charAt(pos);
            if (Character.isHighSurrogate(c) && pos + 1 < str.length()) {
                return text + str.substring(pos, pos + 2);
            } else {
                text += c;
            }
        }
        return text;
    }

    // Builds initials from the first character and the character after the first space. "John
    // Smith" gives "JS" and "Anna" gives "A". A leading space is found at index 0, so only the
    // first character is used, and a null or empty name gives "??".
    public static String twoLettersTitle(String name) {
        String initials;
        if (!TextUtils.isEmpty(name)) {
            initials = "";
            initials = addChar(name, initials, 0);

            int pos = name.indexOf(' ');
            if (pos > 0) {
                initials = addChar(name, initials, pos + 1);
            }

        } else {
            initials = "??";
        }

        return initials;
    }

    public String lastMessageText(Resources resources) {
        if (resources == null) {
            return "";
        }

        String rv;
        // A file message shows a localized image, video or generic file label instead of its text.
        // Any other message shows its trimmed text, or an empty string if there is none.
        if ((titleMessageFlags & ChatMessage.IS_FILE) != 0) {
            if (titleMime == ChatMessage.MIME_IMAGE) {
                rv = ChatFacade.imageLabel(resources);
            } else if (titleMime == ChatMessage.MIME_VIDEO) {
                rv = ChatFacade.videoLabel(resources);
            } else {
                rv = ChatFacade.fileLabel(resources);
            }
        } else {
            rv = titleMessage != null ? titleMessage.trim() : "";
        }
        return rv;
    }

    public String subTitle(Context context) {
        // A group above the border and every channel show the user count, but only when a context
        // is given. With a null context both fall through to the ChatFacade lookup.
        if (type == T_GROUP && totalUsers > TITLE_SIMPLIFY_BORDER && context != null) {
            return context.getString(R.string.chat_users_subtitle, String.valueOf(totalUsers));
        } else if (type == T_CHANNEL && context != null) {
            return context.getString(R.string.chat_users_subtitle, String.valueOf(totalUsers));
        } else {
            // A looked-up subtitle is used only when it is non-empty; otherwise the method returns
            // null, which callers must handle.
            String title = ChatFacade.getInstance().getDialogSubTitle(id);
            if (!TextUtils.isEmpty(title)) {
                return title;
            }
        }
        return null;
    }
}
