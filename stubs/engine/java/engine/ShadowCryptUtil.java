/*
 * Stand-in for the app's absent native trading engine and the trade server behind it: a Robolectric
 * shadow of com.raldavo.serformance.tools.CryptUtil's native method, run in memory. It encrypts
 * with AES (ECB, PKCS#5 padding) under a fixed key, so the same input always gives the same bytes.
 */
package engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import com.raldavo.serformance.tools.CryptUtil;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

@Implements(value = CryptUtil.class, isInAndroidSdk = false)
public class ShadowCryptUtil {
    private static final byte[] KEY = Arrays.copyOf(Engine.md5("com.raldavo.serformance".getBytes(StandardCharsets.UTF_8)), 16);

    /** Encrypts the first size bytes of raw; null when raw is null or size is out of range. */
    @Implementation
    protected byte[] encryptAES(byte[] raw, int size) {
        if (raw == null || size < 0 || size > raw.length)
            return null;
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"));
            return cipher.doFinal(raw, 0, size);
        } catch (GeneralSecurityException e) {
            return null;
        }
    }
}
