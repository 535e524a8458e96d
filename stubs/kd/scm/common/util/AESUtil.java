// Stand-in for the maker's library kd.scm.common.util.AESUtil: real AES (GCM, so text that was not encrypted here fails to decrypt) with the library's own fixed key.
package kd.scm.common.util;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AESUtil {

    /** The library's key text; the AES-128 key is the first 16 bytes of its SHA-256. */
    private static final String KEY_TEXT = "kd.scm.common.AESUtil.key";
    private static final int IV_LENGTH = 12;
    private static final int TAG_BITS = 128;

    /**
     * Encrypts the text: Base64 of a 12-byte IV followed by the AES-GCM cipher text and tag.
     * The IV is derived from the text, so the same text always gives the same result.
     */
    public static String encryptToStringNew(String text) throws Exception {
        byte[] plain = text.getBytes(StandardCharsets.UTF_8);
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        digest.update(KEY_TEXT.getBytes(StandardCharsets.UTF_8));
        byte[] iv = Arrays.copyOf(digest.digest(plain), IV_LENGTH);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key(), new GCMParameterSpec(TAG_BITS, iv));
        byte[] sealed = cipher.doFinal(plain);
        byte[] out = new byte[IV_LENGTH + sealed.length];
        System.arraycopy(iv, 0, out, 0, IV_LENGTH);
        System.arraycopy(sealed, 0, out, IV_LENGTH, sealed.length);
        return Base64.getEncoder().encodeToString(out);
    }

    /** Decrypts a text made by encryptToStringNew; anything else (plain text, blank, null) throws. */
    public static String decryptToStringNew(String text) throws Exception {
        if (text == null || text.trim().isEmpty()) {
            throw new IllegalArgumentException("nothing to decrypt");
        }
        byte[] plain;
        try {
            byte[] in = Base64.getDecoder().decode(text.trim());
            if (in.length <= IV_LENGTH) {
                throw new IllegalArgumentException("too short");
            }
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(TAG_BITS, in, 0, IV_LENGTH));
            plain = cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH);
        } catch (GeneralSecurityException | RuntimeException e) {
            throw new IllegalArgumentException("not an encrypted text: " + e.getMessage(), e);
        }
        return new String(plain, StandardCharsets.UTF_8);
    }

    private static SecretKeySpec key() throws Exception {
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(KEY_TEXT.getBytes(StandardCharsets.UTF_8));
        return new SecretKeySpec(Arrays.copyOf(hash, 16), "AES");
    }
}
