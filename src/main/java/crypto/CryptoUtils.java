/*
 * Encrypts and decrypts strings with AES-CBC using a key and IV kept in an encrypted preference
 * store, where each is written with a default value on first use. encrypt and decrypt fetch both
 * through getKey and getIv, run the cipher, and convert to or from Base64. encryptBytes bypasses
 * the store, taking key and IV from the caller and returning null on any cipher failure.
 */
package crypto;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

public abstract class CryptoUtils {
    /**
     * Serializes the check-then-write of defaults in getIv and getKey, so two threads cannot both
     * find an entry missing and race to store it.
     */
    private static final Object LOCK = new Object();

    /**
     * Masking after the shift strips sign extension: byte -1 gives 15 and 15, so "FF", not a
     * negative index.
     */
    private static void appendHexByte(StringBuffer sb, byte b) {
        sb.append("0123456789ABCDEF".charAt(b >> 4 & 0x0F));
        sb.append("0123456789ABCDEF".charAt(b & 0x0F));
    }

    private static SharedPreferences getPreferences(Context context) {
        // A first failure is logged, then clearMasterKey deletes the store's file and master key
        // before one retry. Values stored before are lost, so getIv and getKey write their
        // defaults again. A second failure ends in a RuntimeException.
        try {
            return EncryptedSharedPreferences.create(
                    context,
                    "CoreCrypto",
                    new MasterKey.Builder(context, "_androidx_security_master_key_")
                            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                            .build(),
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
            clearMasterKey(context);
            try {
                return EncryptedSharedPreferences.create(
                        context,
                        "CoreCrypto",
                        new MasterKey.Builder(context, "_androidx_security_master_key_")
                                .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                                .build(),
                        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);
            } catch (Exception e2) {
                e2.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e2);
                throw new RuntimeException("Could not create shared preferences.");
            }
        }
    }

    public static String decrypt(Context context, String encrypted) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // Bytes become text with the platform default charset, as in encrypt. Input not made with
        // the same key and IV fails with BadPaddingException, which reaches the caller.
        byte[] result = decryptAes(context, getKey(context), Base64.decode(encrypted, 0));
        return new String(result);
    }

    private static byte[] decryptAes(Context context, byte[] key, byte[] ciphertext) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // Unlike runCipher, any cipher error propagates as an exception here.
        SecretKeySpec result = new SecretKeySpec(key, "AES");
        IvParameterSpec ivParameter = new IvParameterSpec(getIv(context));
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
        cipher.init(Cipher.DECRYPT_MODE, result, ivParameter);
        return cipher.doFinal(ciphertext);
    }

    private static void clearMasterKey(Context context) {
        try {
            // The path is the parent of the files directory plus shared_prefs, where the
            // CoreCrypto store lives as XML.
            File prefsFile = new File(String.format("%s/shared_prefs/%s.xml", context.getFilesDir().getParent(), "CoreCrypto"));
            if (prefsFile.exists()) {
                prefsFile.delete();
            }
            // Removing the keystore entry makes the next create build a new master key; failures
            // here are only logged.
            KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
            ks.load(null);
            ks.deleteEntry("_androidx_security_master_key_");
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    private static byte[] runCipher(int cipherMode, byte[] inputData, byte[] iv, byte[] secret) {
        byte[] outputData;
        // These specs are built outside the try blocks, so errors from them propagate instead of
        // becoming null.
        SecretKeySpec secretKey = new SecretKeySpec(secret, "AES");
        IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);
        Cipher cipher;
        // Each stage returns null on failure, so callers get either the whole output or null.
        try {
            cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        try {
            cipher.init(cipherMode, secretKey, ivParameterSpec);
        } catch (Exception e2) {
            e2.printStackTrace();
            return null;
        }
        try {
            outputData = cipher.doFinal(inputData);
            return outputData;
        } catch (Exception e3) {
            e3.printStackTrace();
            return null;
        }
    }

    public static String encrypt(Context context, String plaintext) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // Default Base64 flags may insert line breaks; decrypt accepts them.
        byte[] encrypted = encryptAes(context, getKey(context), plaintext.getBytes());
        return Base64.encodeToString(encrypted, 0);
    }

    private static byte[] encryptAes(Context context, byte[] key, byte[] plaintext) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        SecretKeySpec result = new SecretKeySpec(key, "AES");
        IvParameterSpec ivParameter = new IvParameterSpec(getIv(context));
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
        cipher.init(Cipher.ENCRYPT_MODE, result, ivParameter);
        return cipher.doFinal(plaintext);
    }

    /**
     * secret must be 16, 24 or 32 bytes and iV 16 bytes, or init fails and null is returned.
     */
    public static byte[] encryptBytes(byte[] inputData, byte[] iV, byte[] secret) {
        return runCipher(Cipher.ENCRYPT_MODE, inputData, iV, secret);
    }

    private static byte[] getIv(Context context) {
        synchronized (LOCK) {
            try {
                // A RuntimeException from getPreferences is caught below and replaced by the one
                // at the end.
                SharedPreferences prefs = getPreferences(context);
                boolean exists = prefs.contains("iv");
                if (!exists) {
                    // apply writes to disk later but updates memory at once, so the read below
                    // sees the value.
                    prefs.edit().putString("iv", Base64.encodeToString(new byte[]{83, 71, 26, 58, 54, 35, 22, 11, 83, 71, 26, 58, 54, 35, 22, 11}, Base64.NO_WRAP)).apply();
                }
                return Base64.decode(prefs.getString("iv", ""), Base64.DEFAULT);
            } catch (Exception e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
        throw new RuntimeException("Could not read iv data.");
    }

    private static byte[] getKey(Context context) {
        synchronized (LOCK) {
            try {
                SharedPreferences prefs = getPreferences(context);
                boolean exists = prefs.contains("key");
                if (!exists) {
                    prefs.edit().putString("key", "KEY_PLACEHOLDER!").apply();
                }
                // the bytes of the stored string are used as the AES key
                return hexToBytes(toHex(prefs.getString("key", "")));
            } catch (Exception e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
        throw new RuntimeException("Could not read key data.");
    }

    /**
     * Parses digit pairs; "FF" gives 255, which byteValue wraps to -1, and an odd trailing digit
     * is dropped.
     */
    private static byte[] hexToBytes(String hex) {
        byte[] data = new byte[hex.length() / 2];
        for (int i = 0; i < data.length; i++) {
            int intVal = Integer.valueOf(hex.substring(i * 2, (i * 2) + 2), 16).intValue();
            data[i] = Integer.valueOf(intVal).byteValue();
        }
        return data;
    }

    /**
     * "AB" gives "4142"; getKey passes this to hexToBytes, getting the same bytes back.
     */
    private static String toHex(String arg) {
        return bytesToHex(arg.getBytes());
    }

    private static String bytesToHex(byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        int length = bytes.length;
        StringBuffer buf = new StringBuffer(length * 2);
        for (int i = 0; i < bytes.length; i++) {
            byte b = bytes[i];
            appendHexByte(buf, b);
        }
        return buf.toString();
    }
}
