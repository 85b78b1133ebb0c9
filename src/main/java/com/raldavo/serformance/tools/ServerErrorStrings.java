/*
 * Maps numeric server result codes to string resource ids through a fixed table filled once in the
 * static initializer. getMessageId returns the resource id for a listed code and 0 for any other
 * code, so callers should treat 0 as no message.
 */
package com.raldavo.serformance.tools;

import com.raldavo.serformance.R;

import java.util.HashMap;

public class ServerErrorStrings {
    private static final HashMap<Integer, Integer> messageIds;

    static {
        messageIds = new HashMap<>();
        messageIds.put(0x0002, R.string.request_common_error);
        messageIds.put(0x0003, R.string.request_invalid);
        messageIds.put(0x0006, R.string.request_no_connection);
        messageIds.put(0x0009, R.string.ret_auth_account_disabled);
        messageIds.put(0x0004, R.string.ret_auth_server_busy);
        messageIds.put(0x000E, R.string.ret_auth_otp_invalid);
        messageIds.put(0x000D, R.string.ret_auth_otp_need_secret);
    }

    public static int getMessageId(int code) {
        // The int code is autoboxed for the lookup. For example, 0x0003 returns
        // R.string.request_invalid, while 0x0005 is not listed and returns 0.
        Integer messageId = messageIds.get(code);
        return messageId != null ? messageId : 0;
    }
}
