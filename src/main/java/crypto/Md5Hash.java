/*
 * Hashes text as MD5 over its UTF-8 bytes, rendered by CommonUtils.toHexChars; hashConcat hashes
 * input followed by salt, and repeatedHash applies that step count times.
 */
package crypto;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.util.CommonUtils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public abstract class Md5Hash {
    public static String md5(String content) {
        byte[] bytes = content.getBytes(StandardCharsets.UTF_8);
        return md5Hex(bytes);
    }

    /**
     * With count 2 the result is md5(md5(hash + salt) + salt); count 0 or less returns hash
     * unchanged.
     */
    public static String repeatedHash(String hash, int count, String salt) {
        String result = hash;
        for (int i = 0; i < count; i++) {
            result = hashConcat(result, salt);
        }
        return result;
    }

    public static String hashConcat(String input, String salt) {
        String key = input + salt;
        return md5(key);
    }

    private static String md5Hex(byte[] bytes) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] result = md.digest(bytes);
            return CommonUtils.toHexChars(result);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
            return "";
        }
    }
}
