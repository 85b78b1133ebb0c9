/*
 * Immutable chat user with helpers for display text, two-letter initials and an avatar color pair.
 * generateAvatar hashes the login with MD5 through a static digest that is created lazily. It uses
 * the first hash byte to pick one row of _sColors, so a given login maps to the same row each
 * time.
 */
package com.raldavo.serformance.types;

import android.text.TextUtils;

import com.raldavo.anader.tools.Keep;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

@Keep
@SuppressWarnings("unused")
public class ChatUser {

    /**
     * Each role value equals ORed permission flags: 3 is WRITE|MODERATE and 7 is all three.
     */
    public static final int CHAT_USER_ROLE_NONE = 0;
    public static final int CHAT_USER_ROLE_INVITED = 1;
    public static final int CHAT_USER_ROLE_MODERATOR = 3;
    public static final int CHAT_USER_ROLE_ADMIN = 7;

    public static final int CHAT_PERMISSION_FLAG_WRITE = 1;
    public static final int CHAT_PERMISSION_FLAG_MODERATE = 2;
    public static final int CHAT_PERMISSION_FLAG_ADMIN = 4;

    private static MessageDigest _sDigest;

    public final long id;
    public final String name;
    public final String login;
    public final String avatar;

    @Keep
    public ChatUser(long id, String login, String name, String avatar) {
        this.id = id;
        this.login = login;
        this.name = name;
        this.avatar = avatar;
    }

    // Appends the character of name at pos, keeping surrogate pairs together
    private String addChar(String text, int pos) {
        if (pos < name.length()) {
            char c = name.charAt(pos);
            if (Character.isHighSurrogate(c) && pos + 1 < name.length()) {
                return text + name.substring(pos, pos + 2);
            } else {
                text += c;
            }
        }
        return text;
    }

    /**
     * Applies the same rule as ChatDialog.twoLettersTitle to this user's name: the first character
     * plus the one after the first space, or "??" when the name is empty.
     */
    public String twoLettersTitle() {
        String initials;
        if (!TextUtils.isEmpty(name)) {
            initials = "";
            initials = addChar(initials, 0);

            int pos = name.indexOf(' ');
            if (pos > 0) {
                initials = addChar(initials, pos + 1);
            }

        } else {
            initials = "??";
        }

        return initials;
    }

    /**
     * Each row is a pair of color ints that generateAvatar returns together.
     */
    private static final int[][] _sColors = {
            {-1273801, -408524},
            {-1484027, -876526},
            {-2337945, -1931937},
            {-5046179, -690570},
            {-7229909, -4203431},
            {-14578382, -9714854},
            {-13397558, -10702107},
            {-9921808, -6959621},
            {-14458202, -10314018},
            {-8308572, -4881715},
            {-10323290, -6771762},
    };

    public static int[] generateAvatar(String login) {
        return _sColors[generateAvatarId(login) % _sColors.length];
    }

    private static int generateAvatarId(String login) {
        if (login == null) {
            return 0;
        }
        try {
            // The digest is created once and reset before each use, so earlier input does not
            // affect the next hash.
            if (_sDigest == null) {
                _sDigest = MessageDigest.getInstance("MD5");
            }
            _sDigest.reset();
            _sDigest.update(login.getBytes());

            byte[] hash = _sDigest.digest();
            // The signed first byte is shifted into 0..255 and reduced by the row count. Byte -128
            // gives 0, and byte 5 gives 133 % 11 = 1.
            return hash != null && hash.length > 0 ? ((hash[0] + 128) % _sColors.length) : 0;

        } catch (NoSuchAlgorithmException | NullPointerException e) {
        }

        // Any failure in hashing falls back to row 0.
        return 0;
    }

    public String displayText() {
        // Falls back to the login when the name is null or empty.
        return !TextUtils.isEmpty(name) ? name : login;
    }

    @Override
    public String toString() {
        return displayText();
    }
}
