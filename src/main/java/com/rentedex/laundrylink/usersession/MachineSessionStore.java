/*
 * Keeps one installation token for the app in an encrypted file named machine.session in the app's
 * files directory. The constructor loads that file if it exists. When the file is missing,
 * unreadable, of unknown version or fails its MD5 check, the constructor creates a new version
 * 1.01 session with a random UUID token and writes it. Loading decrypts the file once to read the
 * header's Version, then again with the Gson adapter for that version; a 1.00 file is converted to
 * 1.01 and saved again. Saving hashes the JSON with Hash blank, stores that digest and writes the
 * re-serialized JSON encrypted.
 */
package com.rentedex.laundrylink.usersession;

import android.content.Context;

import app.serial.MachineSessionData100Serializer;
import app.serial.MachineSessionData101Serializer;
import app.util.BooleanHolder;

import com.rentedex.laundrylink.usersession.data.MachineSessionData100;
import com.rentedex.laundrylink.usersession.data.MachineSessionData101;
import com.rentedex.laundrylink.usersession.data.MachineSessionDataHeader;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import crypto.CryptoUtils;
import crypto.Md5Hash;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

final class MachineSessionStore {

    private final Context context;

    /**
     * context is set first because sessionFile, used by every later step, needs it.
     */
    MachineSessionStore(Context context) {
        this.context = context;
        
        // loadExistingSession runs only when the file exists, and a false result falls through to
        // building a new session.
        if(sessionFileExists()&&loadExistingSession())
            return;

        // session already holds the blank object from its field initializer. This path overwrites
        // any existing file, including one that failed to load, so that file's token is replaced.
        this.session.Version = "1.01";
        this.session.InstallationToken = generateInstallationToken();
        saveSession();
    }

    private File sessionFile() {

        File filesDir = this.context.getFilesDir();
        File file = new File(filesDir,"machine.session");
        return file;
    }

    private MachineSessionData101 readVersion100Session(File file) {

        Gson gson = createVersion100Gson();

        MachineSessionData100 parsed = (MachineSessionData100) readDecryptedJson(this.context,file,MachineSessionData100.class,gson);
        if(parsed==null)
            return null;

        // Hash is blanked before re-serializing, matching how saveSession computed it. getLabel()
        // must give the same text that gson.toJson gave on save, or every load fails this check.
        String hash = parsed.Hash;
        parsed.Hash = "";
        String computedHash = Md5Hash.md5(parsed.getLabel());
        if(hash!=null&&hash.equalsIgnoreCase(computedHash)) {
            // Only the token is carried over; Hash stays unset here and is filled when
            // loadExistingSession saves the converted session.
            MachineSessionData101 cpy = new MachineSessionData101();
            cpy.Version = "1.01";
            cpy.InstallationToken = parsed.InstallationToken;
            return cpy;
        } else
            return null;
    }

    private MachineSessionData101 readVersion101Session(File file) {
        Gson gson = createVersion101Gson();

        MachineSessionData101 parsed = (MachineSessionData101) readDecryptedJson(this.context,file,MachineSessionData101.class,gson);
        if(parsed==null)
            return null;

        // Same rule as the 1.00 reader: the stored hash must equal the MD5 of the JSON written
        // with Hash blank. The comparison ignores case, and a missing Hash rejects the file.
        String hash = parsed.Hash;
        parsed.Hash = "";
        String computedHash = Md5Hash.md5(parsed.getLabel());
        if(hash!=null&&hash.equalsIgnoreCase(computedHash)) {
            // Put back so the in-memory session carries the verified hash.
            parsed.Hash = computedHash;
            return parsed;
        } else
            return null;
    }

    private boolean sessionFileExists() {

        boolean exists = false;
        File file = sessionFile();
        try {
            // Any exception from the check, such as a SecurityException, is logged and treated as
            // no file.
            exists = file.exists();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        return exists;
    }

    String getInstallationToken() {
        // Returns an empty string when no session object is held.
        if(this.session!=null) {
            return this.session.InstallationToken;
        } else
            return "";
    }

    private static String generateInstallationToken() {
        // A random UUID in its 36-character hyphenated text form.
        UUID uuid = UUID.randomUUID();
        return uuid.toString();
    }

    private static Gson createVersion100Gson() {
        GsonBuilder builder = new GsonBuilder();
        MachineSessionData100Serializer serializer = new MachineSessionData100Serializer();
        // Registered for MachineSessionData100 only; other types go through Gson's defaults.
        builder.registerTypeAdapter(MachineSessionData100.class,serializer);

        Gson gson = builder.create();
        return gson;
    }

    private static Gson createVersion101Gson() {
        GsonBuilder builder = new GsonBuilder();
        MachineSessionData101Serializer serializer = new MachineSessionData101Serializer();
        builder.registerTypeAdapter(MachineSessionData101.class,serializer);

        Gson gson = builder.create();
        return gson;
    }

    private MachineSessionData101 loadSessionByVersion(File file,BooleanHolder mustSaveAgain) {
        try {

            // A plain Gson reads only the header, and both Version and Hash must be present or the
            // file is rejected. The version reader then reads and decrypts the whole file a second
            // time.
            MachineSessionDataHeader header = (MachineSessionDataHeader) readDecryptedJson(this.context,file,MachineSessionDataHeader.class,new Gson());
            if(header!=null&&header.Version!=null&&header.Hash!=null) {
                if(header.Version.equalsIgnoreCase("1.00")) {
                    // The flag is set before the read, but loadExistingSession only looks at it
                    // when a session came back.
                    mustSaveAgain.setValue(true);
                    MachineSessionData101 cpy = readVersion100Session(file);
                    return cpy;
                } else if(header.Version.equalsIgnoreCase("1.01")) {
                    MachineSessionData101 session = readVersion101Session(file);
                    return session;
                } else {
                    //  Unknown version...
                    return null;
                }
            }
        } catch(Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        return null;
    }

    static Object readDecryptedJson(Context context,File file,Class theClass,Gson gson) {

        try {
            FileInputStream input;

            try {
                input = new FileInputStream(file);
            } catch (FileNotFoundException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                e.printStackTrace();
                return null;
            }
            // The whole file is read into one array sized by file.length(), cast to int.
            int len = (int) file.length();
            byte[] bytes = new byte[len];

            try {
                input.read(bytes,0,len);
            } catch (IOException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                e.printStackTrace();
                bytes = null;
            }

            try {
                input.close();
            } catch (IOException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                e.printStackTrace();
            }
            if (bytes == null)
                return null;

            String encryptedString = new String(bytes, StandardCharsets.UTF_8);

            String json;
            try {
                // Any decryption failure becomes an empty string and so a null result, the same as
                // empty decrypted text.
                json = CryptoUtils.decrypt(context, encryptedString);
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                json = "";
            }
            if (json.length() == 0)
                return null;

            // Parse errors reach the outer catch, so every failure path returns null rather than
            // throwing.
            Object obj = gson.fromJson(json, theClass);
            return obj;
        } catch(Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        return null;
    }

    private boolean loadExistingSession() {
        File file = sessionFile();
        BooleanHolder mustSaveAgain = new BooleanHolder(false);
        MachineSessionData101 session = loadSessionByVersion(file,mustSaveAgain);
        if (session == null) {
            return false;
        } else {
            // The field is replaced only on success, so after a failure the constructor still has
            // the blank default to fill.
            this.session = session;

            if (mustSaveAgain.getValue()) {
                // Rewrites a converted 1.00 file as 1.01 with a fresh hash.
                saveSession();
            }

            return true;
        }
    }

    private boolean saveSession() {
        File file = sessionFile();
        Gson gson = createVersion101Gson();

        // Serializes with Hash empty, takes the MD5 of that text, stores the digest, then
        // serializes again; the second text is the one written. Both readers recompute the hash
        // the same way.
        this.session.Hash = "";
        String json;

        try {
            json = gson.toJson(session);
            this.session.Hash = Md5Hash.md5(json);
            json = gson.toJson(session);
        } catch (Exception e)	//	Bad Json...
        {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
            return false;
        }

        // The result says whether the write succeeded; the constructor and loadExistingSession
        // ignore it.
        return writeEncryptedJson(this.context, file, json);
    }

    /**
     * Encrypts the JSON and writes it over the file. False when the encryption, the open or the
     * write fails.
     */
    static boolean writeEncryptedJson(Context context,File file,String json) {
        String encryptedJson;
        try {
            encryptedJson = CryptoUtils.encrypt(context, json);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
            return false;
        }

        FileOutputStream output;

        try {
            // false opens for overwrite, so the whole file is replaced instead of appended to.
            output = new FileOutputStream(file,false);
        } catch (FileNotFoundException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
            return false;
        }

        boolean acceptable = false;
        try {
            // UTF-8, matching how readDecryptedJson turns the bytes back into a string.
            output.write(encryptedJson.getBytes(StandardCharsets.UTF_8));
            acceptable = true;
        } catch (IOException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }

        try {
            output.close();
        } catch (IOException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        return acceptable;
    }

    /**
     * Initialized before the constructor body runs, so the constructor's new-session path fills
     * this object.
     */
    private MachineSessionData101 session = new MachineSessionData101();
}
