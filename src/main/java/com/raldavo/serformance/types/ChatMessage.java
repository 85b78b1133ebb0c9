/*
 * Immutable chat message, except for fileHash, with helpers that decode its flag bits, render
 * service messages and locate its attachment. displayText is static, so it can render a payload
 * for any subtype, and it picks channel or group wording from the dialog. fileDownload builds a
 * file name from the hex of fileHash plus the payload's extension. It asks AttachmentFile for a
 * download location and falls back to a cache one. isDownloaded then compares that file's size
 * with fileSize.
 */
package com.raldavo.serformance.types;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import com.raldavo.anader.tools.Keep;
import com.raldavo.serformance.R;
import com.raldavo.serformance.tools.AttachmentFile;

@Keep
@SuppressWarnings({"WeakerAccess", "unused"})
public class ChatMessage {

    public static final short MIME_NONE = 0;
    public static final short MIME_IMAGE = 1;
    public static final short MIME_AUDIO = 2;
    public static final short MIME_VIDEO = 2;

    // Bit masks tested against flags; several can be set together.
    public static final int TRIMMED = 1;
    public static final int TRIMMED_BY_SENDER = 2;
    public static final int HAS_ATTACHMENT = 4;
    public static final int IS_FILE = 8;
    public static final int IS_PENDING = 16;
    public static final int IS_HIDDEN = 32;
    public static final int IS_SERVICE = 64;
    public static final int IS_IMAGE = 128;
    public static final int NOT_SENT = 256;

    // Service-message subtypes that select the text built by displayText; SUBTYPE_LOADER and any
    // unlisted value render the payload unchanged.
    public static final short SUBTYPE_USER_ADD = 1;
    public static final short SUBTYPE_USER_REMOVE = 2;
    public static final short SUBTYPE_IS_PUBLIC = 3;
    public static final short SUBTYPE_IS_LIMITED = 4;
    public static final short SUBTYPE_IS_CLOSED = 5;
    public static final short SUBTYPE_NAME = 6;
    public static final short SUBTYPE_CREATE = 7;
    public static final short SUBTYPE_LOADER = 252;
    public static final short SUBTYPE_NO_PUBLIC = 253;
    public static final short SUBTYPE_NO_LIMITED = 254;
    public static final short SUBTYPE_REOPEN = 255;
    public static final short SUBTYPE_USER_SUICIDE = 251;

    public final long id;
    public final long author;
    public final long time;
    public final String payload;
    public final int flags;
    public final int fileSize;
    public byte[] fileHash;
    public final short subType;
    public final short mineInt;

    @Keep
    public ChatMessage(long id, long author, String payload, long time, int flags, int fileSize, byte[] fileHash, short subType, short mineInt) {
        this.id = id;
        this.author = author;
        this.time = time;
        this.payload = payload;
        this.flags = flags;
        this.fileSize = fileSize;
        this.fileHash = fileHash;
        this.subType = subType;
        this.mineInt = mineInt;
    }

    public final boolean hasAttach() {
        // Either the attachment bit or the file bit counts as having an attachment.
        return (flags & HAS_ATTACHMENT) != 0 || (flags & IS_FILE) != 0;
    }

    public final boolean isFile() {
        return (flags & IS_FILE) != 0;
    }

    public final boolean isPending() {
        return (flags & IS_PENDING) != 0;
    }

    public final boolean isService() {
        return (flags & IS_SERVICE) != 0;
    }

    public final boolean isImage() {
        return (flags & IS_IMAGE) != 0;
    }

    public final boolean isError() {
        return (flags & NOT_SENT) != 0;
    }

    public static String displayText(Resources resources, String payload, String authorLogin, short subType, ChatDialog dialog) {
        String rv;

        // Without a dialog, channel wording is never chosen and the dialog name becomes an empty
        // string.
        boolean channel = dialog != null && dialog.type == ChatDialog.T_CHANNEL;
        String name = dialog != null ? dialog.displayText() : "";

        if (resources == null) {
            return "";
        }
        switch (subType) {
            case SUBTYPE_USER_ADD:
                rv = resources.getString(R.string.chat_system_invite, authorLogin, payload);
                break;
            case SUBTYPE_USER_REMOVE: {
                // In a channel a removal names the channel; elsewhere it names the acting author.
                if (channel) {
                    rv = resources.getString(R.string.chat_system_remove_channel, name, payload);
                } else {
                    rv = resources.getString(R.string.chat_system_remove, authorLogin, payload);
                }
                break;
            }
            case SUBTYPE_IS_PUBLIC:
                rv = resources.getString(R.string.chat_system_mk_public, name);
                break;
            case SUBTYPE_IS_LIMITED:
                rv = resources.getString(R.string.chat_system_mk_limited, authorLogin);
                break;
            case SUBTYPE_IS_CLOSED:
                if (channel) {
                    rv = resources.getString(R.string.chat_system_closed_channel);
                } else {
                    rv = resources.getString(R.string.chat_system_closed, authorLogin);
                }
                break;
            case SUBTYPE_NAME: {
                if (channel) {
                    rv = resources.getString(R.string.chat_system_rename_channel, payload);
                } else {
                    rv = resources.getString(R.string.chat_system_rename, authorLogin, payload);
                }
                break;
            }
            case SUBTYPE_CREATE: {
                if (channel) {
                    rv = resources.getString(R.string.chat_system_created_channel, payload);
                } else {
                    rv = resources.getString(R.string.chat_system_created, authorLogin, payload);
                }
                break;
            }
            case SUBTYPE_USER_SUICIDE:
                rv = resources.getString(R.string.chat_system_suicide, authorLogin);
                break;
            case SUBTYPE_NO_PUBLIC:
                rv = resources.getString(R.string.chat_system_mk_private, name);
                break;
            case SUBTYPE_NO_LIMITED:
                rv = resources.getString(R.string.chat_system_mk_unlimited, authorLogin);
                break;
            case SUBTYPE_REOPEN:
                if (channel) {
                    rv = resources.getString(R.string.chat_system_reopen_channel);
                } else {
                    rv = resources.getString(R.string.chat_system_reopen, authorLogin);
                }
                break;
            // Loader rows and unknown subtypes show the raw payload, which may be null.
            case SUBTYPE_LOADER:
            default:
                rv = payload;
                break;
        }

        return rv;
    }

    @Override
    public String toString() {
        return payload;
    }

    public AttachmentFile fileDownload(Context context) {
        // Only a file or image message with a nonzero size and a non-negative id gets a location;
        // every other message gets null.
        if ((isFile() || isImage()) && fileSize != 0 && id >= 0) {
            String name = payload;

            // only the extension of the original name is kept
            if (!TextUtils.isEmpty(name)) {
                int pos = name.lastIndexOf(".");
                // With no dot, or a dot only at index 0, the whole payload is kept; for example
                // "readme" stays "readme".
                if (pos > 0) {
                    name = name.substring(pos);
                }
            }

            // Example: fileHash {0x0A, 0xFF} with payload "report.pdf" gives "0AFF.pdf", and a
            // null hash adds no prefix.
            name = byteArrayToHex(fileHash) + name;
            AttachmentFile file = AttachmentFile.createDownloadAttachment(name, "MQL5");

            // When no download location is returned, the attachment goes into the app cache under
            // chat_attaches.
            if (file == null) {
                file = AttachmentFile.createCacheAttachment(context, name, "chat_attaches");
            }
            return file;
        } else {
            return null;
        }
    }

    public boolean isDownloaded(Context context) {
        AttachmentFile file = fileDownload(context);
        return isDownloaded(file, fileSize);
    }

    public static boolean isDownloaded(AttachmentFile file, long fileSize) {
        // A file counts as downloaded only if it exists and its size matches exactly, so a shorter
        // file reads as not downloaded.
        return file != null && file.exists() && file.getSize() == fileSize;
    }

    private static String byteArrayToHex(byte[] a) {
        if (a == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(a.length * 2);
        // Each byte is masked to 0..255 and written as two uppercase hex digits; for example, byte
        // -1 becomes "FF".
        for (byte b : a)
            sb.append(String.format("%02X", b & 0xff));
        return sb.toString();
    }
}
