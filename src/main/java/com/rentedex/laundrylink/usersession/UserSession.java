/*
 * Keeps the signed-in user's state in one UserSessionData113 object, which the constructor loads
 * from the session file or creates, and saveSession writes back after each change. login and the
 * location calls fill it from server answers through applyBundle. Most later server calls reuse
 * the requestID and sessionID from the last login and sign in again through relogin when a call
 * reports an expired session. Settings are text pairs in SettingsTreeMap that typed getters parse
 * with defaults. Offline vends, machine states and vend log entries are queued in the data, saved,
 * uploaded one at a time, and removed only after the server accepts each one.
 */
package com.rentedex.laundrylink.usersession;

import androidx.work.WorkManager;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import app.laundry2.Counted;
import app.serial.CardInformationSerializer;
import app.serial.EventInfoSerializer;
import app.serial.UserSessionData113Serializer;
import app.serial.VendLogEntryData100Serializer;
import app.util.BooleanHolder;
import app.util.ObjectHolder;
import app.util.StringHolder;

import com.rentedex.laundrylink.LaundryLinkApi;
import com.rentedex.laundrylink.MachineHelper;
import com.rentedex.laundrylink.SharedApplication;
import com.rentedex.laundrylink.defs.ActivationCodeChecker;
import com.rentedex.laundrylink.defs.CardInformation;
import com.rentedex.laundrylink.defs.EventInfo;
import com.rentedex.laundrylink.defs.LocationData;
import com.rentedex.laundrylink.defs.Machine106;
import com.rentedex.laundrylink.defs.OfflineMachineData;
import com.rentedex.laundrylink.defs.OfflineVendData;
import com.rentedex.laundrylink.defs.RateCounters103;
import com.rentedex.laundrylink.notification.NotificationHelper;
import com.rentedex.laundrylink.notification.Workers.UploadOfflineVendsWorkerRequest;
import com.rentedex.laundrylink.defs.StoreMessage;
import com.rentedex.laundrylink.defs.VendTotals;
import com.rentedex.laundrylink.usersession.data.UserSessionData113;
import com.rentedex.laundrylink.usersession.data.UserSessionDataHeader;
import com.rentedex.laundrylink.usersession.data.VendLogEntryData100;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import crypto.Md5Hash;

import org.json.JSONObject;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;
import java.util.TreeMap;
import java.util.UUID;

/**
 * The signed-in user's session: credentials, location, card, machines, events and settings, kept
 * in "user.session" in the app files directory as encrypted JSON carrying an MD5 of itself (the
 * same scheme as MachineSessionStore). Only the 1.13 layout is read and written. The server
 * session (request and session UUIDs from Authenticate6) lives in memory only.
 *
 * Every member that calls LaundryLinkApi blocks and must run on a worker thread.
 */
public class UserSession implements Counted {

    /**
     * Chosen by login from the authenticate status. SuccessBadBundleDetected means signed in, but
     * applyBundle found card information without settings.
     */
    public enum LoginStatus {
        Success,
        SuccessBadBundleDetected,
        InvalidLogin,
        LoginUnavailable,
        PrivateDatabaseTemporarilyUnavailable,
        AccountDisabled,
        CannotDownloadEncryptionKeys,
        NoInternet,
        InvalidResponse,
        HttpError,
        UnknownRequestStatus,
        UnknownException
    }

    /**
     * register maps server codes to these. Any code it does not list becomes CannotCreateAccount.
     */
    public enum RegisterStatus {
        RegisteredAndLoginSuccessful,
        RegisteredAndLoginFailed,
        AlreadyRegistered,
        InvalidPhoneNumber,
        InvalidEmailAddress,
        CannotCreateAccount,
        DatabaseTemporarilyUnavailable,
        RegistrationUnavailable
    }

    /**
     * Chosen by toSearchResult. FoundNoLocations is a successful answer with an empty list, not an
     * error.
     */
    public enum LocationSearchResult {
        FoundLocations,
        FoundNoLocations,
        DatabaseTemporarilyUnavailable,
        FindLocationsUnavailable
    }

    /**
     * LocationChangedAndLoginFailed covers a location change whose follow-up login failed, and
     * also statuses 1 and 3 in assignLocation.
     */
    public enum LocationUpdateResult {
        LocationChangedAndLoginSuccessful,
        LocationChangedAndLoginFailed,
        LocationCouldNotBeChanged,
        UpdateLocationUnavailable
    }

    public enum ReferFriendStatus {
        Success,
        InvalidEmail,
        CannotReferSelf,
        DuplicateReferral,
        CouldNotSendFriendEmail,
        InvalidUser,
        ReferUnavailable,
        ReferTemporarilyUnavailable
    }

    /**
     * The result of deleteAccount by e-mail. createDeleteAccountSession maps its own statuses to
     * CreateSessionResult instead.
     */
    public enum SessionResult {
        Success,
        InvalidEmail,
        InvalidUser,
        CouldNotGenerateLink,
        CouldNotSendEmailLink,
        DeleteAccountTemporarilyUnavailable
    }

    public enum CreateSessionResult {
        Success,
        InvalidUser,
        CouldNotGenerateLink,
        DeleteAccountTemporarilyUnavailable,
        DeleteAccountUnavailable
    }

    /**
     * In getVendPrice, the two failure codes give VendPriceUnavailable, and any code it does not
     * list gives ReaderUnavailable.
     */
    public enum VendPriceResult {
        Success,
        ReaderTcpHandleNotFound,
        ReaderUnavailable,
        VendPriceUnavailable
    }

    public enum VendResult {
        Success,
        Failed,
        VendUnavailable
    }

    /**
     * Sent to OfflineMachine2 as its ordinal.
     */
    public enum MachineState {
        /**
         * The order is part of the data: updateMachineStarted stores the ordinal (0, 1 or 2) in
         * the queue that is saved and uploaded. Reordering entries or adding one before the end
         * changes what queued and future states mean.
         */
        NotActive,
        ActiveNotReadyToVend,
        ActiveReadyToVend
    }

    /**
     * getDisplayMode picks Hide only for the text "Hide" in any case. Anything else, including a
     * missing setting, gives Show.
     */
    public enum DisplayMode {
        Show,
        Hide
    }

    /**
     * Resolved against the app's files directory by sessionFile, so each install has one session
     * file.
     */
    private static final String SESSION_FILE_NAME = "user.session";
    /**
     * A file is loaded only when its header Version equals this, ignoring case. Any other version
     * makes the constructor start an empty session and overwrite the file.
     */
    private static final String SESSION_VERSION = "1.13";

    /**
     * The _AppKey value is not known; the key is sent empty.
     */
    private static final String APP_KEY = "";

    // Result codes the server gives; the ones for Register and ReferFriend are not known, and
    // stubs/backend StandInServer uses the same values (marked "stand-in" there).
    private static final int RESULT_OK = 1;
    /**
     * register, updateLocation, getVendPrice and startMachine map this code and
     * RESULT_CLIENT_FAILURE to their "unavailable" result. referFriend maps only this one to a
     * temporary failure.
     */
    private static final int RESULT_NETWORK_FAILURE = 89998;
    private static final int RESULT_CLIENT_FAILURE = 89999;
    private static final int RESULT_INVALID_EMAIL = 103;
    private static final int RESULT_USER_NOT_FOUND = 140;
    private static final int RESULT_DATABASE_UNAVAILABLE = 111;
    private static final int RESULT_READER_TCP_HANDLE_NOT_FOUND = 118;
    /**
     * isSessionExpired treats this code and RESULT_SESSION_INVALID alike, and the calls that retry
     * sign in again on either.
     */
    private static final int RESULT_SESSION_EXPIRED = 122;
    private static final int RESULT_SESSION_INVALID = -1;
    private static final int RESULT_ALREADY_REGISTERED = 102;
    private static final int RESULT_CANNOT_REFER_SELF = 160;
    private static final int RESULT_DUPLICATE_REFERRAL = 161;
    private static final int RESULT_COULD_NOT_SEND_EMAIL = 171;

    // Settings keys. CUSTOMER_SERVICE_* are the ones LaundryLinkApi writes for code 155; the others
    // are not known and must match what the server sends in Settings.Key.
    private static final String KEY_CUSTOMER_SERVICE_PHONE = "CUSTOMER_SERVICE_PHONE";
    private static final String KEY_CUSTOMER_SERVICE_EMAIL = "CUSTOMER_SERVICE_EMAIL";
    /**
     * Read as whole minutes by getMinValue and getMaxValue. A missing or non-numeric value gives
     * 0.
     */
    private static final String KEY_UNDER_THRESHOLD = "MACHINE_UNDER_THRESHOLD";
    private static final String KEY_OVER_THRESHOLD = "MACHINE_OVER_THRESHOLD";
    /**
     * One flag drives isSplitMachineView, isSplitSupported and isAltStateEnabled alike.
     */
    private static final String KEY_SPLIT_MACHINE_VIEW = "SPLIT_MACHINE_VIEW";
    private static final String KEY_EARLY_VEND = "ALLOW_EARLY_WASHER_VEND";
    private static final String KEY_VENDING_DISABLED = "VENDING_DISABLED";
    private static final String KEY_WEB_SERVICE_VEND = "WEB_SERVICE_VEND_ENABLED";
    private static final String KEY_BLUETOOTH_VEND = "BLUETOOTH_VEND_ENABLED";
    private static final String KEY_BLUETOOTH_VEND_PERMITTED = "BLUETOOTH_VEND_PERMITTED";
    private static final String KEY_READ_ONLY = "READ_ONLY_SESSION";
    private static final String KEY_CHARGE_SKIP = "CHARGE_SKIP_ENABLED";
    private static final String KEY_MAX_TOPOFF = "MAX_TOPOFF_QUANTITY";
    private static final String KEY_WASHER_BASE_TIME = "WASHER_BASE_TIME";
    private static final String KEY_DRYER_BASE_TIME = "DRYER_BASE_TIME";
    private static final String KEY_CATEGORY_VIEW = "CATEGORY_VIEW";
    private static final String KEY_SORT_PINNED_FIRST = "SORT_PINNED_FIRST";
    private static final String KEY_SERVICE_REQUEST_DIALOG = "SERVICE_REQUEST_DIALOG";
    private static final String KEY_RETRY_STATUS = "RETRY_MACHINE_STATUS";
    private static final String KEY_HIDE_PRICE = "HIDE_PRICE";
    private static final String KEY_HIDE_ONLINE_STATUS = "HIDE_ONLINE_STATUS";
    private static final String KEY_HIDE_CLOSE = "HIDE_CLOSE";
    private static final String KEY_DISPLAY_MODE = "MACHINE_DISPLAY_MODE";
    private static final String KEY_CAN_START_VEND = "CAN_START_VEND";
    private static final String KEY_MOVE_CLOSER_WARNING = "MOVE_CLOSER_WARNING";
    private static final String KEY_DETECT_BLUETOOTH_DISABLED = "DETECT_BLUETOOTH_DISABLED";
    private static final String KEY_START_ON_TIMEOUT = "START_ON_TIMEOUT";
    private static final String KEY_REFERRER_REWARD = "REFERRER_REWARD";
    private static final String KEY_FRIEND_REWARD = "FRIEND_REWARD";
    private static final String KEY_PROMOTION_TEXT = "PROMOTION_TEXT";
    private static final String KEY_SHOW_PROMOTION = "SHOW_PROMOTION";
    private static final String KEY_SHOW_ACCOUNT = "SHOW_ACCOUNT_NUMBER";
    private static final String KEY_SHOW_BONUS = "SHOW_BONUS";
    private static final String KEY_STORE_DESCRIPTION = "STORE_DESCRIPTION";
    private static final String KEY_STORE_PHONE = "STORE_PHONE";
    private static final String KEY_STORE_EMAIL = "STORE_EMAIL";
    private static final String KEY_STORE_SLOGAN = "STORE_SLOGAN";
    /**
     * applyBundle copies this setting into StoreMessage.Message each time a bundle brings
     * settings.
     */
    private static final String KEY_STORE_MESSAGE = "STORE_MESSAGE";

    /**
     * The application object from SharedApplication, used for the files directory, the device ID
     * and MachineSessionStore.
     */
    private final Context context;
    /**
     * Not null once the constructor returns. Getters and saveSession read it without a check.
     */
    private UserSessionData113 data;
    /**
     * Like sessionID, set by login and cleared by clearCredentials and held only in memory, so
     * each new UserSession starts without a server session until login runs.
     */
    private UUID requestID;
    private UUID sessionID;
    /**
     * Set by loadLastLocation. Until that succeeds, getLatitude and getLongitude return 0.0.
     */
    private LocationData lastLocation;
    /**
     * Held for the whole of uploadOfflineVendData, so a second caller waits and then copies the
     * queue only after the first has removed what it sent. The session monitor is taken only
     * briefly inside, so other session calls are not held up by the network calls.
     */
    private final Object offlineVendUploadLock = new Object();

    public UserSession() {
        this.context = SharedApplication.getInstance();

        // The && means loadExistingSession runs only when the file exists. A missing file, or one
        // that fails to load or fails the hash check, is replaced by an empty session that is
        // saved at once.
        if (!(sessionFileExists() && loadExistingSession())) {
            this.data = createEmptySession();
            saveSession();
        }

        // Comes after data is set, because this object's getMinValue and getMaxValue read the
        // settings map.
        Machine106.setMachineThresholds(this);
    }

    // -----------------------------------------------------------------------------------------------------------------
    // Storage

    private static UserSessionData113 createEmptySession() {
        UserSessionData113 session = new UserSessionData113();
        session.Version = SESSION_VERSION;
        // Starts signed out, because isLoggedIn needs HadSuccessfulLogin to be true.
        session.HadSuccessfulLogin = false;
        session.SettingsTreeMap = new TreeMap<String, String>();
        return session;
    }

    private File sessionFile() {
        return new File(this.context.getFilesDir(), SESSION_FILE_NAME);
    }

    private boolean sessionFileExists() {
        boolean exists = false;
        try {
            // Any failure to check is reported and read as "no file", so the constructor builds a
            // new session.
            exists = sessionFile().exists();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        return exists;
    }

    /**
     * Dates are written as JsonBuilder.formatDateEntry writes them (CommonUtils.createUsDateFormat),
     * and nulls are kept, so the output matches UserSessionData113.getLabel.
     */
    private static Gson createVersion113Gson() {
        GsonBuilder builder = new GsonBuilder();
        builder.registerTypeAdapter(UserSessionData113.class, new UserSessionData113Serializer());
        builder.registerTypeAdapter(CardInformation.class, new CardInformationSerializer());
        builder.registerTypeAdapter(EventInfo.class, new EventInfoSerializer());
        builder.registerTypeAdapter(VendLogEntryData100.class, new VendLogEntryData100Serializer());
        builder.setDateFormat(DateFormat.DEFAULT, DateFormat.DEFAULT);
        builder.serializeNulls();
        return builder.create();
    }

    private boolean loadExistingSession() {
        try {
            // A first pass with a plain Gson reads only the header, so a file of another layout is
            // rejected before the 1.13 adapters are tried on it.
            UserSessionDataHeader header = (UserSessionDataHeader) readDecryptedJson(UserSessionDataHeader.class, new Gson());
            // A missing header, version or hash, or a version other than 1.13, returns false, and
            // the constructor then overwrites the file with an empty session.
            if (header == null || header.Version == null || header.Hash == null
                    || !header.Version.equalsIgnoreCase(SESSION_VERSION)) {
                return false;
            }

            Gson gson = createVersion113Gson();
            UserSessionData113 parsed = (UserSessionData113) readDecryptedJson(UserSessionData113.class, gson);
            if (parsed == null) {
                return false;
            }

            // The stored hash was taken over the JSON with Hash set to empty text (see
            // saveSession), so the hash is blanked and the object is rendered again with the same
            // Gson before comparing, ignoring case. Any change in the serializers' output makes
            // every stored file fail here and reset.
            String hash = parsed.Hash;
            parsed.Hash = "";
            String computedHash = Md5Hash.md5(gson.toJson(parsed));
            if (hash == null || !hash.equalsIgnoreCase(computedHash)) {
                return false;
            }
            // Puts the hash back so data holds it as it was on disk.
            parsed.Hash = computedHash;
            // A file stored without settings still gets an empty map, so key lookups work from the
            // start.
            if (parsed.SettingsTreeMap == null) {
                parsed.SettingsTreeMap = new TreeMap<String, String>();
            }
            this.data = parsed;
            return true;
        } catch (Exception e) {
            // Any exception while reading or parsing counts as no usable session.
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        return false;
    }

    /** The session file, decrypted and read as the given class; null when it can't be. */
    private Object readDecryptedJson(Class theClass, Gson gson) {
        // Decryption and file reading are shared with MachineSessionStore. Only this class's file
        // and Gson are passed in.
        return MachineSessionStore.readDecryptedJson(this.context, sessionFile(), theClass, gson);
    }

    /**
     * Synchronized like the methods that change data, so the hash and the written JSON come from
     * one state of the object.
     */
    private synchronized boolean saveSession() {
        Gson gson = createVersion113Gson();
        String json;
        try {
            // Two passes: the first serializes with Hash empty and takes its MD5, and the second
            // writes the same object with that hash filled in. loadExistingSession undoes this, so
            // both must use createVersion113Gson.
            this.data.Hash = "";
            json = gson.toJson(this.data);
            this.data.Hash = Md5Hash.md5(json);
            json = gson.toJson(this.data);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
            // On a serialization failure, false is returned and the file on disk is not written.
            return false;
        }

        // True only when the encrypted write succeeded. logBluetoothVend relies on this result to
        // undo its change.
        return MachineSessionStore.writeEncryptedJson(this.context, sessionFile(), json);
    }

    // -----------------------------------------------------------------------------------------------------------------
    // Settings

    private synchronized String getSetting(String key) {
        // A null map reads as every setting missing, so each typed getter returns its default.
        if (this.data.SettingsTreeMap == null) {
            return null;
        }
        return this.data.SettingsTreeMap.get(key);
    }

    private String getSettingText(String key) {
        String value = getSetting(key);
        return value != null ? value : "";
    }

    private boolean getSettingFlag(String key) {
        String value = getSetting(key);
        // After trimming, only "true" in any case or "1" count as set. For example, " TRUE " gives
        // true, while "yes", "0" or a missing key give false.
        return value != null && (value.trim().equalsIgnoreCase("true") || value.trim().equals("1"));
    }

    private int getSettingInt(String key) {
        String value = getSetting(key);
        try {
            // A missing or unparsable value gives 0. For example, "15" gives 15, but "15.5" and
            // empty text give 0.
            return value != null ? Integer.parseInt(value.trim()) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private double getSettingDouble(String key) {
        String value = getSetting(key);
        try {
            // A missing or unparsable value gives 0.0. For example, " 2.50 " gives 2.5.
            return value != null ? Double.parseDouble(value.trim()) : 0.0;
        } catch (NumberFormatException e) {
            return 0.0;
        }
    }

    /**
     * Minutes after StateDate below which a busy machine still counts as busy.
     */
    @Override
    public int getMinValue() {
        return getSettingInt(KEY_UNDER_THRESHOLD);
    }

    /**
     * Minutes after StateDate from which a machine's state counts as stale.
     */
    @Override
    public int getMaxValue() {
        return getSettingInt(KEY_OVER_THRESHOLD);
    }

    public boolean isSplitMachineView() {
        return getSettingFlag(KEY_SPLIT_MACHINE_VIEW);
    }

    public boolean isSplitSupported() {
        return isSplitMachineView();
    }

    public boolean isAltStateEnabled() {
        return isSplitMachineView();
    }

    public boolean isEarlyVendAllowed() {
        return getSettingFlag(KEY_EARLY_VEND);
    }

    public boolean isVendingDisabled() {
        return getSettingFlag(KEY_VENDING_DISABLED);
    }

    public boolean isOnlineVendEnabled() {
        return getSettingFlag(KEY_WEB_SERVICE_VEND);
    }

    public boolean isBluetoothVendEnabled() {
        return getSettingFlag(KEY_BLUETOOTH_VEND);
    }

    public boolean isBluetoothVendPermitted() {
        return getSettingFlag(KEY_BLUETOOTH_VEND_PERMITTED);
    }

    public boolean isReadOnlySession() {
        return getSettingFlag(KEY_READ_ONLY);
    }

    public boolean isChargeSkipEnabled() {
        return getSettingFlag(KEY_CHARGE_SKIP);
    }

    public int getMaxTopoffQuantity() {
        return getSettingInt(KEY_MAX_TOPOFF);
    }

    public int getWasherBaseTime() {
        return getSettingInt(KEY_WASHER_BASE_TIME);
    }

    public int getDryerBaseTime() {
        return getSettingInt(KEY_DRYER_BASE_TIME);
    }

    /**
     * Bit 1 = web service vend, bit 2 = Bluetooth vend.
     */
    public int getVendMethods() {
        // For example, both flags set give 1 | 2 = 3, Bluetooth alone gives 2, and neither gives
        // 0.
        return (isOnlineVendEnabled() ? 1 : 0) | (isBluetoothVendEnabled() ? 2 : 0);
    }

    public boolean isCategoryMode() {
        return getSettingFlag(KEY_CATEGORY_VIEW);
    }

    public boolean isSortPinnedFirst() {
        return getSettingFlag(KEY_SORT_PINNED_FIRST);
    }

    public boolean usesRequestDialog() {
        return getSettingFlag(KEY_SERVICE_REQUEST_DIALOG);
    }

    public boolean shouldRetryStatus() {
        return getSettingFlag(KEY_RETRY_STATUS);
    }

    public boolean isPriceHidden() {
        return getSettingFlag(KEY_HIDE_PRICE);
    }

    public boolean isOnlineStatusHidden() {
        return getSettingFlag(KEY_HIDE_ONLINE_STATUS);
    }

    public boolean isCloseHidden() {
        return getSettingFlag(KEY_HIDE_CLOSE);
    }

    public DisplayMode getDisplayMode() {
        // Compared from the constant's side, so a missing setting (null) gives Show without a
        // separate check.
        return "Hide".equalsIgnoreCase(getSetting(KEY_DISPLAY_MODE)) ? DisplayMode.Hide : DisplayMode.Show;
    }

    public boolean canStartVend() {
        return getSettingFlag(KEY_CAN_START_VEND);
    }

    public boolean shouldShowMoveCloserWarning() {
        return getSettingFlag(KEY_MOVE_CLOSER_WARNING);
    }

    /**
     * The reader's setting: whether a missing reply after payment is checked against the adapter
     * being switched off.
     */
    public boolean getReaderSettings() {
        return getSettingFlag(KEY_DETECT_BLUETOOTH_DISABLED);
    }

    /**
     * The vend setting: whether a machine that sends no reply after payment counts as started.
     */
    public boolean getVendSettings() {
        return getSettingFlag(KEY_START_ON_TIMEOUT);
    }

    public double getReferrerReward() {
        return getSettingDouble(KEY_REFERRER_REWARD);
    }

    public double getFriendReward() {
        return getSettingDouble(KEY_FRIEND_REWARD);
    }

    public String getPromoText() {
        return getSettingText(KEY_PROMOTION_TEXT);
    }

    public boolean isPromoVisible() {
        return getSettingFlag(KEY_SHOW_PROMOTION);
    }

    public boolean isAccountVisible() {
        return getSettingFlag(KEY_SHOW_ACCOUNT);
    }

    public boolean isBonusEnabled() {
        return getSettingFlag(KEY_SHOW_BONUS);
    }

    public String getSupportPhone() {
        return getSettingText(KEY_CUSTOMER_SERVICE_PHONE);
    }

    public String getSupportEmail() {
        return getSettingText(KEY_CUSTOMER_SERVICE_EMAIL);
    }

    /**
     * The title is the stored location name, not a setting.
     */
    public String getTitle() {
        return getLocationName();
    }

    public String getDescription() {
        return getSettingText(KEY_STORE_DESCRIPTION);
    }

    public String getPhone() {
        return getSettingText(KEY_STORE_PHONE);
    }

    public String getStoreEmail() {
        return getSettingText(KEY_STORE_EMAIL);
    }

    public String getSlogan() {
        return getSettingText(KEY_STORE_SLOGAN);
    }

    // -----------------------------------------------------------------------------------------------------------------
    // Stored data

    public synchronized CardInformation getCardInformation() {
        // Can be null: applyBundle sets it to whatever the bundle held, including nothing.
        return this.data.CardInformation;
    }

    public CardInformation getAccount() {
        return getCardInformation();
    }

    /**
     * The live list: refreshes update it in place.
     */
    public ArrayList getMachines() {
        // Returned without a copy, so a caller holding it sees applyBundle clear and refill it in
        // place.
        return this.data.MachineArrayList;
    }

    public ArrayList getEvents() {
        return this.data.EventInfoArrayList;
    }

    public ArrayList getAddValueAmounts() {
        return this.data.AddValueAmountArrayList;
    }

    /**
     * The Bluetooth readers' encryption keys.
     */
    public ArrayList getDiscoveryIds() {
        return this.data.EncryptionKeyArrayList;
    }

    public synchronized RateCounters103 getRateCounters() {
        // The returned object is the one stored in data, so changes to it are written by the next
        // saveSession, whichever method calls it.
        return this.data.RateCounters;
    }

    public synchronized void saveRateCounters(RateCounters103 counters) {
        // Replaces the stored counters and writes the file at once.
        this.data.RateCounters = counters;
        saveSession();
    }

    public synchronized StoreMessage getStoreMessage() {
        // Created on first use, so callers and applyBundle always get an object. The new one
        // reaches disk with the next saveSession.
        if (this.data.StoreMessage == null) {
            this.data.StoreMessage = new StoreMessage();
        }
        return this.data.StoreMessage;
    }

    public synchronized String getEmail() {
        return this.data.EmailAddress;
    }

    public synchronized String getLocationId() {
        return this.data.LocationID;
    }

    public String getUuid() {
        return getLocationId();
    }

    public String getLocation() {
        return getLocationId();
    }

    public synchronized String getDatabaseId() {
        return this.data.DatabaseID;
    }

    public synchronized String getLocationName() {
        return this.data.LocationName;
    }

    public synchronized double getLatitude() {
        // Stays 0.0 until loadLastLocation succeeds, which login runs after each successful
        // sign-in.
        return this.lastLocation != null ? this.lastLocation.getLatitude() : 0.0;
    }

    public synchronized double getLongitude() {
        return this.lastLocation != null ? this.lastLocation.getLongitude() : 0.0;
    }

    /**
     * A store has no heading, so the map marker is not rotated.
     */
    public float getBearing() {
        return 0.0f;
    }

    public String getDeviceId() {
        // The Android per-device ID, read on each call and sent as the last part of the login
        // metadata.
        return Settings.Secure.getString(this.context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public String getDeviceName() {
        return String.format(Locale.US, "%s %s", Build.MANUFACTURER, Build.MODEL);
    }

    public String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public synchronized int getPendingVendCount() {
        return this.data.OfflineVendDataArrayList.size();
    }

    public synchronized boolean hasPendingUploads() {
        // True while any of the three upload queues holds an entry. remindOfPendingUploads uses
        // this to keep or cancel the reminder.
        return !this.data.OfflineVendDataArrayList.isEmpty()
                || !this.data.OfflineMachineDataArrayList.isEmpty()
                || !this.data.VendLogEntryDataArrayList.isEmpty();
    }

    /**
     * The user ID, the key under which account work is kept.
     */
    public synchronized String getSessionKey() {
        return this.data.UserID;
    }

    /**
     * The stored e-mail address that loginWithToken signs in with again.
     */
    public String getSessionToken() {
        return getEmail();
    }

    public synchronized boolean isLoggedIn() {
        // All three conditions must hold: a past successful login, a stored e-mail address and a
        // stored password. clearCredentials clears all three.
        return this.data.HadSuccessfulLogin != null && this.data.HadSuccessfulLogin
                && this.data.EmailAddress != null && this.data.Password != null;
    }

    public synchronized boolean hasValidSession() {
        // Only the in-memory server session counts. This is false after each restart until login
        // runs, even when isLoggedIn is true.
        return this.sessionID != null;
    }

    public synchronized void clearCredentials() {
        // Only the credentials and the server session are dropped. Card, location, machines and
        // the upload queues stay in the file.
        this.data.EmailAddress = null;
        this.data.Password = null;
        this.data.HadSuccessfulLogin = false;
        this.requestID = null;
        this.sessionID = null;
        saveSession();
    }

    // -----------------------------------------------------------------------------------------------------------------
    // Login

    private String getMetadata() {
        // The device name, OS release and device ID, joined by "|".
        return String.format(Locale.US, "%s|%s|%s", getDeviceName(), getOsVersion(), getDeviceId());
    }

    /**
     * Blocks on Authenticate through LaundryLinkApi, then fetches the readers' encryption keys and
     * the stored location. Any status other than 0 returns early and changes nothing, except
     * status 8, which keeps the settings sent. On success the credentials, IDs and bundle are
     * saved before the key request, so a failure to get the keys still leaves the user signed in
     * with a server session.
     */
    public LoginStatus login(String email, String password, ObjectHolder outMessage) {
        ObjectHolder firstName = new ObjectHolder(null);
        ObjectHolder lastName = new ObjectHolder(null);
        ObjectHolder cardID = new ObjectHolder(null);
        ObjectHolder databaseID = new ObjectHolder(null);
        ObjectHolder locationID = new ObjectHolder(null);
        ObjectHolder userID = new ObjectHolder(null);
        ObjectHolder locationName = new ObjectHolder(null);
        ObjectHolder locationAddress = new ObjectHolder(null);
        ObjectHolder cardInfo = new ObjectHolder(null);
        ObjectHolder events = new ObjectHolder(null);
        ObjectHolder machines = new ObjectHolder(null);
        ObjectHolder settings = new ObjectHolder(null);
        ObjectHolder addValueAmounts = new ObjectHolder(null);
        ObjectHolder message = new ObjectHolder(null);
        ObjectHolder outRequestID = new ObjectHolder(null);
        ObjectHolder outSessionID = new ObjectHolder(null);

        String installationToken = new MachineSessionStore(this.context).getInstallationToken();

        LaundryLinkApi.AuthResult result = LaundryLinkApi.authenticate(email, password, installationToken, getMetadata(),
                firstName, lastName, cardID, databaseID, locationID, userID, locationName, locationAddress,
                cardInfo, events, machines, settings, addValueAmounts, message, outRequestID, outSessionID);

        switch (result.status) {
            case 0:
                break;
            case 2:
                return LoginStatus.NoInternet;
            case 3:
                return LoginStatus.HttpError;
            case 4:
                return LoginStatus.InvalidResponse;
            case 5:
                return LoginStatus.UnknownRequestStatus;
            case 6:
                return LoginStatus.InvalidLogin;
            case 7:
                return LoginStatus.PrivateDatabaseTemporarilyUnavailable;
            case 8:
                synchronized (this) {
                    // A disabled account still takes the settings the server sent. putAll merges
                    // them over the stored map, so keys the server left out keep their stored
                    // values.
                    if (settings.getValue() != null) {
                        this.data.SettingsTreeMap.putAll((TreeMap<String, String>) settings.getValue());
                        saveSession();
                    }
                }
                return LoginStatus.AccountDisabled;
            case 9:
                return LoginStatus.LoginUnavailable;
            default:
                return LoginStatus.UnknownException;
        }

        // The caller gets the server's message only when the status is 0. Every early return
        // leaves outMessage untouched.
        if (outMessage != null) {
            outMessage.setValue(message.getValue());
        }

        boolean completeBundle;
        synchronized (this) {
            // The new server session replaces any previous one before the bundle is applied, so
            // later calls use it.
            this.requestID = (UUID) outRequestID.getValue();
            this.sessionID = (UUID) outSessionID.getValue();
            this.data.EmailAddress = email;
            this.data.Password = password;
            this.data.HadSuccessfulLogin = true;
            this.data.FirstName = (String) firstName.getValue();
            this.data.LastName = (String) lastName.getValue();
            this.data.UserID = (String) userID.getValue();
            this.data.CardID = (String) cardID.getValue();
            this.data.DatabaseID = (String) databaseID.getValue();
            this.data.LocationID = (String) locationID.getValue();
            this.data.LocationName = (String) locationName.getValue();
            this.data.LocationAddress = (String) locationAddress.getValue();
            // Here the bundle's settings replace the map as a whole, unlike the merge for status
            // 8.
            completeBundle = applyBundle(cardInfo, events, machines, settings, addValueAmounts);
            saveSession();
        }

        ArrayList<String> keys = new ArrayList<String>();
        // Uses the requestID and sessionID just stored. On failure the method returns with the
        // login data already saved and the old key list left as it was.
        if (LaundryLinkApi.getAdditionalInformation(this.requestID, this.sessionID, keys) != RESULT_OK) {
            return LoginStatus.CannotDownloadEncryptionKeys;
        }
        synchronized (this) {
            // The keys are replaced as a whole, so a key the server no longer sends is dropped
            // here.
            this.data.EncryptionKeyArrayList.clear();
            this.data.EncryptionKeyArrayList.addAll(keys);
            saveSession();
        }

        // The lookup's result is not checked. On failure, lastLocation keeps its previous value.
        loadLastLocation(new ObjectHolder(null));

        // For example, a bundle with card information but no settings makes applyBundle return
        // false, which gives SuccessBadBundleDetected.
        return completeBundle ? LoginStatus.Success : LoginStatus.SuccessBadBundleDetected;
    }

    /**
     * Signs in again with the stored password for the e-mail address getSessionToken gave.
     */
    public LoginStatus loginWithToken(String email, ObjectHolder outMessage) {
        String password;
        synchronized (this) {
            password = this.data.Password;
        }
        // A null stored password, as after clearCredentials, fails without a network call.
        if (email == null || password == null) {
            return LoginStatus.InvalidLogin;
        }
        return login(email, password, outMessage);
    }

    /**
     * Signs in again with the stored e-mail address and password. Both success results count, so
     * an incomplete bundle still yields a fresh session. It replaces requestID and sessionID, and
     * callers read those fields again for their repeated request.
     */
    private boolean relogin() {
        String email;
        synchronized (this) {
            email = this.data.EmailAddress;
        }
        LoginStatus status = loginWithToken(email, null);
        return status == LoginStatus.Success || status == LoginStatus.SuccessBadBundleDetected;
    }

    private static boolean isSessionExpired(int resultCode) {
        return resultCode == RESULT_SESSION_EXPIRED || resultCode == RESULT_SESSION_INVALID;
    }

    /**
     * Copies a parsed bundle into the session. Holders left null (a section not sent) keep the
     * stored values. Returns false when the card came but the settings did not; a bundle without
     * card information (115, no account at the location) is complete.
     */
    private synchronized boolean applyBundle(ObjectHolder cardInfo, ObjectHolder events, ObjectHolder machines,
                                             ObjectHolder settings, ObjectHolder addValueAmounts) {
        // Card information is always replaced, so a bundle without it sets it to null. The other
        // four sections are kept when absent.
        this.data.CardInformation = (CardInformation) cardInfo.getValue();
        if (events.getValue() != null) {
            this.data.EventInfoArrayList.clear();
            this.data.EventInfoArrayList.addAll((ArrayList<EventInfo>) events.getValue());
        }
        if (machines.getValue() != null) {
            this.data.MachineArrayList.clear();
            this.data.MachineArrayList.addAll((ArrayList<Machine106>) machines.getValue());
        }
        if (settings.getValue() != null) {
            // The map is taken as a whole, not merged, so settings missing from this bundle are
            // gone. The store message is refreshed from it at once.
            this.data.SettingsTreeMap = (TreeMap<String, String>) settings.getValue();
            getStoreMessage().Message = getSettingText(KEY_STORE_MESSAGE);
        }
        if (addValueAmounts.getValue() != null) {
            this.data.AddValueAmountArrayList.clear();
            this.data.AddValueAmountArrayList.addAll((ArrayList<Double>) addValueAmounts.getValue());
        }
        // Set on every call, even when no section arrived.
        this.data.LastRefreshDate = new Date();
        // For example, card present and settings absent gives false, while card absent gives true
        // whatever the settings.
        return cardInfo.getValue() == null || settings.getValue() != null;
    }

    /**
     * The full refresh (ConsolidatedRefresh3): card, events, machines, settings and add-value
     * amounts. An expired session is signed in again, which brings the same data.
     */
    public boolean isSessionValid() {
        // Without a server session, as after a restart, this goes straight to a full login instead
        // of a refresh.
        if (!hasValidSession()) {
            return relogin();
        }

        ObjectHolder cardInfo = new ObjectHolder(null);
        ObjectHolder events = new ObjectHolder(null);
        ObjectHolder machines = new ObjectHolder(null);
        ObjectHolder settings = new ObjectHolder(null);
        ObjectHolder addValueAmounts = new ObjectHolder(null);

        int resultCode = LaundryLinkApi.consolidatedRefresh(getSessionKey(), APP_KEY, this.requestID, this.sessionID,
                cardInfo, events, machines, settings, addValueAmounts);
        // The bundle's completeness is not checked here, so an incomplete refresh still counts as
        // valid.
        if (resultCode == RESULT_OK) {
            synchronized (this) {
                applyBundle(cardInfo, events, machines, settings, addValueAmounts);
                saveSession();
            }
            return true;
        }
        // Any other failure code gives false without a new sign-in.
        if (isSessionExpired(resultCode)) {
            return relogin();
        }
        return false;
    }

    // -----------------------------------------------------------------------------------------------------------------
    // Account

    public RegisterStatus register(String firstName, String lastName, String phone, String email, String password) {
        int resultCode = LaundryLinkApi.register(firstName, lastName, APP_KEY, email, password);
        switch (resultCode) {
            case RESULT_OK: {
                // A successful registration signs in at once with the same credentials. Either
                // login success counts as RegisteredAndLoginSuccessful.
                LoginStatus status = login(email, password, null);
                if (status == LoginStatus.Success || status == LoginStatus.SuccessBadBundleDetected) {
                    return RegisterStatus.RegisteredAndLoginSuccessful;
                }
                return RegisterStatus.RegisteredAndLoginFailed;
            }
            case RESULT_ALREADY_REGISTERED:
                return RegisterStatus.AlreadyRegistered;
            case RESULT_INVALID_EMAIL:
                return RegisterStatus.InvalidEmailAddress;
            case RESULT_DATABASE_UNAVAILABLE:
                return RegisterStatus.DatabaseTemporarilyUnavailable;
            case RESULT_NETWORK_FAILURE:
            case RESULT_CLIENT_FAILURE:
                return RegisterStatus.RegistrationUnavailable;
            default:
                // Any code not listed above ends here, including RESULT_USER_NOT_FOUND and the
                // expiry codes.
                return RegisterStatus.CannotCreateAccount;
        }
    }

    public boolean sendPasswordReset(String email) {
        return LaundryLinkApi.changePasswordByEmail(email) == RESULT_OK;
    }

    public SessionResult deleteAccount(String email) {
        LaundryLinkApi.DeleteAccountResult result = LaundryLinkApi.deleteAccountByEmail(email);
        // These are the result's own status numbers, not server codes. Status 1 and any value
        // above 5 fall to the default.
        switch (result.status) {
            case 0:
                return SessionResult.Success;
            case 2:
                return SessionResult.InvalidEmail;
            case 3:
                return SessionResult.InvalidUser;
            case 4:
                return SessionResult.CouldNotGenerateLink;
            case 5:
                return SessionResult.CouldNotSendEmailLink;
            default:
                return SessionResult.DeleteAccountTemporarilyUnavailable;
        }
    }

    public CreateSessionResult createDeleteAccountSession(ObjectHolder outUrl) {
        LaundryLinkApi.DeleteAccountWithLinkResult result =
                LaundryLinkApi.deleteAccount(getSessionKey(), APP_KEY, this.requestID, this.sessionID, outUrl);
        // Status 4 gets one retry after a new login. If relogin fails, or the retry gives 4 again,
        // the answer is DeleteAccountTemporarilyUnavailable.
        if (result.status == 4 && relogin()) {
            result = LaundryLinkApi.deleteAccount(getSessionKey(), APP_KEY, this.requestID, this.sessionID, outUrl);
        }
        switch (result.status) {
            case 0:
                return CreateSessionResult.Success;
            case 1:
            case 2:
                return CreateSessionResult.InvalidUser;
            case 3:
                return CreateSessionResult.CouldNotGenerateLink;
            case 4:
                return CreateSessionResult.DeleteAccountTemporarilyUnavailable;
            default:
                return CreateSessionResult.DeleteAccountUnavailable;
        }
    }

    public ReferFriendStatus referFriend(String email) {
        String installationToken = new MachineSessionStore(this.context).getInstallationToken();
        // Uses the current server session with no retry on expiry. An expiry code (122 or -1) is
        // not listed below, so it ends in ReferUnavailable.
        int resultCode = LaundryLinkApi.referFriend(getSessionKey(), installationToken, email, APP_KEY,
                this.requestID, this.sessionID);
        switch (resultCode) {
            case RESULT_OK:
                return ReferFriendStatus.Success;
            case RESULT_INVALID_EMAIL:
                return ReferFriendStatus.InvalidEmail;
            case RESULT_CANNOT_REFER_SELF:
                return ReferFriendStatus.CannotReferSelf;
            case RESULT_DUPLICATE_REFERRAL:
                return ReferFriendStatus.DuplicateReferral;
            case RESULT_COULD_NOT_SEND_EMAIL:
                return ReferFriendStatus.CouldNotSendFriendEmail;
            case RESULT_USER_NOT_FOUND:
                return ReferFriendStatus.InvalidUser;
            case RESULT_NETWORK_FAILURE:
            // A database-unavailable code counts as temporary. RESULT_CLIENT_FAILURE is not
            // listed, so it falls to the default.
            case RESULT_DATABASE_UNAVAILABLE:
                return ReferFriendStatus.ReferTemporarilyUnavailable;
            default:
                return ReferFriendStatus.ReferUnavailable;
        }
    }

    /**
     * outChecker gets a value only on RESULT_OK. Even then the session ID or hash can be null or
     * empty, which isCodeValid reports.
     */
    public boolean createRevalueSession(double amount, ObjectHolder outChecker) {
        ObjectHolder revalueSessionID = new ObjectHolder(null);
        ObjectHolder hash = new ObjectHolder(null);
        String cardID;
        synchronized (this) {
            // Read under the lock because login and assignLocation rewrite CardID.
            cardID = this.data.CardID;
        }
        int resultCode = LaundryLinkApi.createRevalueSession(getSessionKey(), cardID, amount, APP_KEY,
                this.requestID, this.sessionID, revalueSessionID, hash);
        if (resultCode != RESULT_OK) {
            return false;
        }
        outChecker.setValue(new ActivationCodeChecker((String) revalueSessionID.getValue(), (String) hash.getValue()));
        return true;
    }

    // -----------------------------------------------------------------------------------------------------------------
    // Location

    private static LocationSearchResult toSearchResult(int resultCode, ArrayList<LocationData> locations) {
        switch (resultCode) {
            case RESULT_OK:
                // RESULT_OK with an empty list gives FoundNoLocations, so callers can tell no
                // results from an error.
                return locations.isEmpty() ? LocationSearchResult.FoundNoLocations : LocationSearchResult.FoundLocations;
            case RESULT_DATABASE_UNAVAILABLE:
                return LocationSearchResult.DatabaseTemporarilyUnavailable;
            default:
                return LocationSearchResult.FindLocationsUnavailable;
        }
    }

    public LocationSearchResult searchNearby(double latitude, double longitude, int miles, ArrayList<LocationData> outLocations) {
        // Results are written into the caller's list, and no new sign-in is tried when the session
        // has expired.
        int resultCode = LaundryLinkApi.findNearbyLocations(latitude, longitude, miles, APP_KEY,
                this.requestID, this.sessionID, outLocations);
        return toSearchResult(resultCode, outLocations);
    }

    public LocationSearchResult findLocations(double latitude, double longitude, int miles, ArrayList<LocationData> outLocations) {
        return searchNearby(latitude, longitude, miles, outLocations);
    }

    public LocationSearchResult searchByTerm(String searchTerm, ArrayList<LocationData> outLocations) {
        int resultCode = LaundryLinkApi.findLocationsBySearchTerm(searchTerm, APP_KEY, this.requestID, this.sessionID,
                outLocations);
        return toSearchResult(resultCode, outLocations);
    }

    /**
     * RefreshLocation2 for the stored location, also kept for the map position.
     */
    public boolean loadLastLocation(ObjectHolder outLocation) {
        // Without a stored location, nothing is requested and outLocation is left unchanged.
        String locationID = getLocationId();
        if (locationID == null) {
            return false;
        }
        ObjectHolder location = new ObjectHolder(null);
        if (LaundryLinkApi.refreshLocation(locationID, APP_KEY, this.requestID, this.sessionID, location) != RESULT_OK
                || location.getValue() == null) {
            return false;
        }
        synchronized (this) {
            this.lastLocation = (LocationData) location.getValue();
        }
        // outLocation must not be null. login passes a holder it then discards.
        outLocation.setValue(location.getValue());
        return true;
    }

    /**
     * A text holding '|' is a machine's QR code (AssignLocationByMachineQRScanResults4); anything
     * else is a location ID (UpdateUser, then a new login for the new location's data).
     */
    public LocationUpdateResult updateLocation(String location) {
        // location must not be null. A location ID containing "|" would be sent as QR data, so IDs
        // must not contain that character.
        if (location.contains("|")) {
            return assignLocation(false, location, null);
        }

        int resultCode = LaundryLinkApi.updateUser(getSessionKey(), location, APP_KEY, this.requestID, this.sessionID);
        // One retry after a new login when the first call reports an expired session.
        if (isSessionExpired(resultCode) && relogin()) {
            resultCode = LaundryLinkApi.updateUser(getSessionKey(), location, APP_KEY, this.requestID, this.sessionID);
        }
        if (resultCode == RESULT_NETWORK_FAILURE || resultCode == RESULT_CLIENT_FAILURE) {
            return LocationUpdateResult.UpdateLocationUnavailable;
        }
        if (resultCode != RESULT_OK) {
            return LocationUpdateResult.LocationCouldNotBeChanged;
        }
        // After the server accepts the change, a full login loads the new location's card,
        // machines and settings. The location stays changed even when that login fails.
        return relogin() ? LocationUpdateResult.LocationChangedAndLoginSuccessful
                : LocationUpdateResult.LocationChangedAndLoginFailed;
    }

    public LocationUpdateResult changeLocation(String locationID) {
        return updateLocation(locationID);
    }

    /**
     * AssignLocationByBluetoothScanResults4 with the beacon IDs found nearby.
     */
    public LocationUpdateResult setBeaconIds(ArrayList<String> beaconIds) {
        return assignLocation(true, null, beaconIds);
    }

    private LocationUpdateResult assignLocation(boolean byBluetooth, String qrData, ArrayList<String> beaconIds) {
        ObjectHolder cardID = new ObjectHolder(null);
        ObjectHolder databaseID = new ObjectHolder(null);
        ObjectHolder locationID = new ObjectHolder(null);
        ObjectHolder locationName = new ObjectHolder(null);
        ObjectHolder locationAddress = new ObjectHolder(null);
        ObjectHolder cardInfo = new ObjectHolder(null);
        ObjectHolder events = new ObjectHolder(null);
        ObjectHolder machines = new ObjectHolder(null);
        ObjectHolder settings = new ObjectHolder(null);
        ObjectHolder addValueAmounts = new ObjectHolder(null);

        LaundryLinkApi.AssignLocationResult result = null;
        // At most two tries: the loop repeats only when status 3 came back and relogin succeeded.
        // The second call reuses the same holders.
        for (int attempt = 0; attempt < 2; attempt++) {
            if (byBluetooth) {
                result = LaundryLinkApi.assignLocationByBluetoothScan(getSessionKey(), beaconIds, APP_KEY,
                        this.requestID, this.sessionID, cardID, databaseID, locationID, locationName, locationAddress,
                        cardInfo, events, machines, settings, addValueAmounts);
            } else {
                result = LaundryLinkApi.assignLocationByQrScan(getSessionKey(), qrData, APP_KEY,
                        this.requestID, this.sessionID, cardID, databaseID, locationID, locationName, locationAddress,
                        cardInfo, events, machines, settings, addValueAmounts);
            }
            // Status 3 is an expired session: sign in again once and repeat.
            if (result.status != 3 || !relogin()) {
                break;
            }
        }

        // Only status 0 stores anything. The IDs and the bundle come from the holders as the last
        // call left them.
        switch (result.status) {
            case 0:
                synchronized (this) {
                    this.data.CardID = (String) cardID.getValue();
                    this.data.DatabaseID = (String) databaseID.getValue();
                    this.data.LocationID = (String) locationID.getValue();
                    this.data.LocationName = (String) locationName.getValue();
                    this.data.LocationAddress = (String) locationAddress.getValue();
                    applyBundle(cardInfo, events, machines, settings, addValueAmounts);
                    saveSession();
                }
                return LocationUpdateResult.LocationChangedAndLoginSuccessful;
            case 1:
            // Status 3 here means that relogin failed or that the retry also gave 3.
            case 3:
                return LocationUpdateResult.LocationChangedAndLoginFailed;
            case 2:
                return LocationUpdateResult.LocationCouldNotBeChanged;
            default:
                return LocationUpdateResult.UpdateLocationUnavailable;
        }
    }

    // -----------------------------------------------------------------------------------------------------------------
    // Machines

    private static void copyMachine(Machine106 from, Machine106 to) {
        // Copies the state fields onto the target in place, so lists and views that hold the
        // target object see the new values. AdditionalInformation is shared by reference, not
        // copied.
        to.ReaderID = from.ReaderID;
        to.SetupType = from.SetupType;
        to.Label = from.Label;
        to.SerialNumber = from.SerialNumber;
        to.IsBusy = from.IsBusy;
        to.IsReadyToVend = from.IsReadyToVend;
        to.IsOnline = from.IsOnline;
        to.MinutesRemaining = from.MinutesRemaining;
        to.BasePrice = from.BasePrice;
        to.StateDate = from.StateDate;
        to.VendWebService = from.VendWebService;
        to.VendBluetooth = from.VendBluetooth;
        to.BluetoothMacAddress = from.BluetoothMacAddress;
        to.IsAltStatePossible = from.IsAltStatePossible;
        to.IsAltBusy = from.IsAltBusy;
        to.IsAltReadyToVend = from.IsAltReadyToVend;
        to.AltMinutesRemaining = from.AltMinutesRemaining;
        to.AltStateDate = from.AltStateDate;
        to.VTMType = from.VTMType;
        to.VTMDeviceType = from.VTMDeviceType;
        to.ManagementCardRequestIndex = from.ManagementCardRequestIndex;
        to.AdditionalInformation = from.AdditionalInformation;
        // The group names come from the bundle's groups section, which this response lacks.
    }

    /**
     * The stored entry with this machine's serial number, or null.
     */
    private synchronized Machine106 findStoredMachine(Machine106 machine) {
        for (Machine106 stored : this.data.MachineArrayList) {
            // Matched by serial number. The first match wins, so a later entry with the same
            // serial is not updated.
            if (stored.SerialNumber.equals(machine.SerialNumber)) {
                return stored;
            }
        }
        return null;
    }

    /**
     * RefreshMachineStatus: the machine and its stored entry get the fresh state. The message
     * holder gets the result text. With retryExpiredSession, an expired session is signed in again
     * and the request repeated once.
     */
    public void fetchMachineStatus(Machine106 machine, boolean retryExpiredSession, StringHolder outMessage) {
        refreshMachineStatus(machine, retryExpiredSession, outMessage);
    }

    /**
     * Status 2 gets one retry after a new login, but only when retryExpiredSession is set.
     * outMessage gets the text of the last result even on failure, and true is returned only when
     * a fresh machine was applied.
     */
    private boolean refreshMachineStatus(Machine106 machine, boolean retryExpiredSession, StringHolder outMessage) {
        ObjectHolder fresh = new ObjectHolder(null);
        LaundryLinkApi.RefreshMachineStatusResult result = LaundryLinkApi.refreshMachineStatus(machine.SerialNumber,
                getDatabaseId(), APP_KEY, this.requestID, this.sessionID, fresh);
        if (result.status == 2 && retryExpiredSession && relogin()) {
            result = LaundryLinkApi.refreshMachineStatus(machine.SerialNumber, getDatabaseId(), APP_KEY,
                    this.requestID, this.sessionID, fresh);
        }
        if (outMessage != null) {
            outMessage.setText(result.toString());
        }
        if (result.status != 0 || fresh.getValue() == null) {
            return false;
        }
        synchronized (this) {
            Machine106 freshMachine = (Machine106) fresh.getValue();
            Machine106 stored = findStoredMachine(machine);
            if (stored != null) {
                copyMachine(freshMachine, stored);
            }
            // The caller's machine can be the stored entry itself, and then it is copied only
            // once. A separate object with the same serial, such as a SplitMachine, is updated as
            // well as the stored entry.
            if (stored != machine) {
                copyMachine(freshMachine, machine);
            }
            saveSession();
        }
        return true;
    }

    public void refreshMachine(Machine106 machine) {
        refreshMachineStatus(machine, true, null);
    }

    public boolean isMachineReady(Machine106 machine) {
        // True means the status was fetched and applied, not that the machine is free to vend.
        return refreshMachineStatus(machine, true, null);
    }

    public boolean isBlockedMachine(Machine106 machine) {
        return MachineHelper.isBlocked(machine);
    }

    public boolean requestServiceRemotely(Machine106 machine) {
        return LaundryLinkApi.requestService(machine.SerialNumber, APP_KEY, this.requestID, this.sessionID) == RESULT_OK;
    }

    public boolean sendNotification(Machine106 machine, String message) {
        return LaundryLinkApi.requestService2(machine.SerialNumber, message, APP_KEY, this.requestID,
                this.sessionID) == RESULT_OK;
    }

    public VendPriceResult getVendPrice(Machine106 machine, VendTotals outTotals) {
        // Unlike refreshMachineStatus, there is no new sign-in here. An expiry code falls to
        // ReaderUnavailable.
        int resultCode = LaundryLinkApi.getVendPrice(machine.SerialNumber, getDatabaseId(), APP_KEY, this.requestID,
                this.sessionID, outTotals);
        switch (resultCode) {
            case RESULT_OK:
                return VendPriceResult.Success;
            case RESULT_READER_TCP_HANDLE_NOT_FOUND:
                return VendPriceResult.ReaderTcpHandleNotFound;
            case RESULT_NETWORK_FAILURE:
            case RESULT_CLIENT_FAILURE:
                return VendPriceResult.VendPriceUnavailable;
            default:
                return VendPriceResult.ReaderUnavailable;
        }
    }

    /**
     * VirtualVend, charged to the card's account number.
     */
    public VendResult startMachine(Machine106 machine) {
        CardInformation card = getCardInformation();
        // Without card information, the user ID is sent in place of an account number.
        String accountNumber = card != null ? card.AccountNumber : getSessionKey();
        int resultCode = LaundryLinkApi.virtualVend(accountNumber, getDatabaseId(), machine.SerialNumber, APP_KEY,
                this.requestID, this.sessionID);
        // Every code the server refuses with gives Failed. Only RESULT_NETWORK_FAILURE and
        // RESULT_CLIENT_FAILURE give VendUnavailable.
        switch (resultCode) {
            case RESULT_OK:
                return VendResult.Success;
            case RESULT_NETWORK_FAILURE:
            case RESULT_CLIENT_FAILURE:
                return VendResult.VendUnavailable;
            default:
                return VendResult.Failed;
        }
    }

    public void getManagementCardRequest(Machine106 machine, ObjectHolder outData) {
        // The result code is not returned, so the caller learns of a failure only from what
        // outData holds.
        LaundryLinkApi.getMachineManagementCardData(machine.ManagementCardRequestIndex, APP_KEY, this.requestID,
                this.sessionID, outData);
    }

    public void reportManagementCardResult(Machine106 machine, Date date, byte[] resultData, int errorCode) {
        // The result code is not returned to the caller.
        LaundryLinkApi.updateMachineManagementCardDataResult(machine.ManagementCardRequestIndex, date, resultData,
                errorCode, APP_KEY, this.requestID, this.sessionID);
    }

    /**
     * Asks the server (GetAdditionalInformation2) for the reader's default key, named by its serial
     * number. False when there is none. The caller passes false for refresh, and the key is asked
     * for either way.
     */
    public boolean prepareMachineCommand(Machine106 machine, boolean refresh, StringHolder outKey) {
        ArrayList<String> names = new ArrayList<String>();
        names.add(machine.SerialNumber);
        ObjectHolder values = new ObjectHolder(null);
        // A one-name list goes out, and the answer is a map from name to value, looked up below by
        // the same serial number.
        if (LaundryLinkApi.getAdditionalInformation2(this.requestID, this.sessionID, names, values) != RESULT_OK
                || values.getValue() == null) {
            return false;
        }
        // A missing or empty key gives false and leaves outKey unchanged.
        String key = ((TreeMap<String, String>) values.getValue()).get(machine.SerialNumber);
        if (key == null || key.isEmpty()) {
            return false;
        }
        outKey.setText(key);
        return true;
    }

    /**
     * True for a reader that already completed a handshake, so its key check can be skipped.
     */
    public synchronized boolean usesExtendedProtocol(String serialNumber) {
        // A linear search of the stored serial numbers, which persist across restarts with the
        // session file.
        return this.data.SkipHandshakeKeyVerificationSerialNumberArrayList.contains(serialNumber);
    }

    public synchronized void markReaderConnected(String serialNumber) {
        // Each serial is added at most once, and the file is written only when the list changed.
        if (!this.data.SkipHandshakeKeyVerificationSerialNumberArrayList.contains(serialNumber)) {
            this.data.SkipHandshakeKeyVerificationSerialNumberArrayList.add(serialNumber);
            saveSession();
        }
    }

    // -----------------------------------------------------------------------------------------------------------------
    // Vends and uploads

    /**
     * Queues a vend log entry and uploads the queue (CreateVendLogEntry2).
     */
    public void logVendEvent(Machine106 machine, Date date, double amount, int errorCode, boolean vendSuccessful,
                             boolean usedBluetooth, Hashtable<String, String> extraData) {
        VendLogEntryData100 entry = new VendLogEntryData100();
        entry.Machine = machine;
        entry.VendDate = date;
        entry.VendAmount = amount;
        entry.ErrorCode = errorCode;
        entry.VendSuccessful = vendSuccessful;
        entry.UsedBluetooth = usedBluetooth;
        if (extraData != null) {
            entry.ExtraDataTreeMap.putAll(extraData);
        }
        // Saved before the upload, so the entry survives a failed upload or a restart.
        // uploadVendLog removes it only after the server accepts it.
        synchronized (this) {
            this.data.VendLogEntryDataArrayList.add(entry);
            saveSession();
        }
        // Uploads the whole queue, not just this entry, and blocks on the network.
        uploadVendLog();
        remindOfPendingUploads();
    }

    /**
     * Records a Bluetooth charge (a negative amount is a refund), takes it off the local balance and
     * uploads it (OfflineVend). False when it could not be recorded.
     */
    public boolean logBluetoothVend(Machine106 machine, double amount, Date date, boolean isRefund, int rssi) {
        // The balance change and the queued vend are made and saved under one lock, so they reach
        // the file together.
        synchronized (this) {
            OfflineVendData vend = new OfflineVendData();
            vend.CardID = this.data.CardID;
            vend.DatabaseID = this.data.DatabaseID;
            vend.ReaderID = machine.ReaderID;
            vend.Amount = amount;
            vend.VendDate = date;
            if (this.data.CardInformation != null) {
                // For example, a balance of 5.00 and an amount of 1.50 leave 3.50, and a refund of
                // -1.50 gives 6.50.
                this.data.CardInformation.Balance -= amount;
                vend.AppliedToLocalBalance = true;
                this.data.LastBalanceAdjustmentDate = new Date();
            }
            this.data.OfflineVendDataArrayList.add(vend);
            // When the file cannot be written, the queued vend and the balance change are undone
            // in memory, so memory matches disk, and false is returned. LastBalanceAdjustmentDate
            // keeps its new value.
            if (!saveSession()) {
                this.data.OfflineVendDataArrayList.remove(vend);
                if (vend.AppliedToLocalBalance) {
                    this.data.CardInformation.Balance += amount;
                }
                return false;
            }
        }
        // Runs after the lock is released. A failed upload leaves the vend queued, and
        // remindOfPendingUploads then keeps the reminder.
        uploadOfflineVendData();
        remindOfPendingUploads();
        return true;
    }

    /**
     * Marks the machine started locally, queues the state and uploads it (OfflineMachine2); the
     * server's answer then replaces the local state.
     */
    public void updateMachineStarted(Machine106 machine, MachineState state, int minutes, Date date, boolean isAltState) {
        synchronized (this) {
            // NotActive gives not busy and not ready, ActiveNotReadyToVend gives busy but not
            // ready, and ActiveReadyToVend gives busy and ready.
            boolean busy = state != MachineState.NotActive;
            boolean ready = state == MachineState.ActiveReadyToVend;
            // The alt flag picks which pocket's fields change, and the other pocket is left as it
            // was.
            if (isAltState) {
                machine.IsAltBusy = busy;
                machine.IsAltReadyToVend = ready;
                machine.AltMinutesRemaining = minutes;
                machine.AltStateDate = date;
            } else {
                machine.IsBusy = busy;
                machine.IsReadyToVend = ready;
                machine.MinutesRemaining = minutes;
                machine.StateDate = date;
            }

            OfflineMachineData machineData = new OfflineMachineData();
            machineData.DatabaseID = this.data.DatabaseID;
            machineData.ReaderID = machine.ReaderID;
            // Stored as the ordinal, so the MachineState order is part of the saved and uploaded
            // data.
            machineData.MachineState = state.ordinal();
            machineData.MinutesRemaining = minutes;
            machineData.VendDateTimeUtc = date;
            machineData.IsAltState = isAltState;
            this.data.OfflineMachineDataArrayList.add(machineData);
            saveSession();
        }
        uploadOfflineMachineData();
        remindOfPendingUploads();
    }

    /**
     * Uploads every queued offline vend, machine state and vend log entry. True when all went.
     */
    public boolean uploadOfflineVends() {
        // All three queues are tried even when an earlier one fails, because each call runs before
        // the results are combined.
        boolean vends = uploadOfflineVendData();
        boolean machines = uploadOfflineMachineData();
        boolean log = uploadVendLog();
        remindOfPendingUploads();
        return vends && machines && log;
    }

    /**
     * Restarts the upload reminder (UploadOfflineVendsWorkerRequest) while uploads wait, and removes
     * it with its notification once none wait.
     */
    private void remindOfPendingUploads() {
        WorkManager workManager = NotificationHelper.getWorkManager();
        // Work tagged with the request class's name is cancelled first, and one new request is
        // queued only while anything waits.
        workManager.cancelAllWorkByTag(UploadOfflineVendsWorkerRequest.class.getName());
        if (hasPendingUploads()) {
            workManager.enqueue(UploadOfflineVendsWorkerRequest.createWorkRequest());
        } else {
            NotificationHelper.getNotificationManager().cancel(1);
        }
    }

    private boolean uploadOfflineVendData() {
        synchronized (offlineVendUploadLock) {
            ArrayList<OfflineVendData> pending;
            synchronized (this) {
                // A copy is walked, so vends queued during the upload do not disturb the loop.
                // They wait for the next upload.
                pending = new ArrayList<OfflineVendData>(this.data.OfflineVendDataArrayList);
            }
            for (OfflineVendData vend : pending) {
                int resultCode = LaundryLinkApi.offlineVend(vend.CardID, vend.DatabaseID, vend.ReaderID, vend.Amount,
                        vend.VendDate, APP_KEY, this.requestID, this.sessionID);
                // Each vend needs two accepted calls, OfflineVend and then its confirmation. A
                // failure at either stops the loop with this vend and all later ones still queued,
                // and the next upload sends both calls for it again.
                if (resultCode == RESULT_OK) {
                    resultCode = LaundryLinkApi.confirmOfflineVendResult(vend.CardID, vend.DatabaseID, vend.ReaderID,
                            vend.Amount, vend.VendDate, APP_KEY, this.requestID, this.sessionID);
                }
                if (resultCode != RESULT_OK) {
                    return false;
                }
                synchronized (this) {
                    // Removed and saved one at a time, so vends sent before a later failure are
                    // not sent again.
                    this.data.OfflineVendDataArrayList.remove(vend);
                    saveSession();
                }
            }
            return true;
        }
    }

    private boolean uploadOfflineMachineData() {
        ArrayList<OfflineMachineData> pending;
        synchronized (this) {
            pending = new ArrayList<OfflineMachineData>(this.data.OfflineMachineDataArrayList);
        }
        for (OfflineMachineData machineData : pending) {
            ObjectHolder minutesRemaining = new ObjectHolder(null);
            BooleanHolder isReadyToVend = new BooleanHolder();
            BooleanHolder isBusy = new BooleanHolder();
            ObjectHolder stateDate = new ObjectHolder(null);
            int resultCode = LaundryLinkApi.offlineMachine(machineData.DatabaseID, machineData.ReaderID,
                    machineData.MachineState, machineData.MinutesRemaining, machineData.VendDateTimeUtc,
                    machineData.IsAltState, APP_KEY, this.requestID, this.sessionID, minutesRemaining, isReadyToVend,
                    isBusy, stateDate);
            // The first refusal stops the loop. This entry and all later ones stay queued in
            // order.
            if (resultCode != RESULT_OK) {
                return false;
            }
            synchronized (this) {
                for (Machine106 machine : this.data.MachineArrayList) {
                    // Every stored machine whose reader ID matches, ignoring case, takes the
                    // server's answer, not just the first.
                    if (!machine.ReaderID.equalsIgnoreCase(machineData.ReaderID)) {
                        continue;
                    }
                    if (machineData.IsAltState) {
                        machine.AltMinutesRemaining = (Integer) minutesRemaining.getValue();
                        machine.IsAltReadyToVend = isReadyToVend.getValue();
                        machine.IsAltBusy = isBusy.getValue();
                        // The date changes only when the server sent one. The minutes and the two
                        // flags are always taken.
                        if (stateDate.getValue() != null) {
                            machine.AltStateDate = (Date) stateDate.getValue();
                        }
                    } else {
                        machine.MinutesRemaining = (Integer) minutesRemaining.getValue();
                        machine.IsReadyToVend = isReadyToVend.getValue();
                        machine.IsBusy = isBusy.getValue();
                        if (stateDate.getValue() != null) {
                            machine.StateDate = (Date) stateDate.getValue();
                        }
                    }
                }
                this.data.OfflineMachineDataArrayList.remove(machineData);
                saveSession();
            }
        }
        return true;
    }

    private boolean uploadVendLog() {
        ArrayList<VendLogEntryData100> pending;
        String accountNumber;
        synchronized (this) {
            pending = new ArrayList<VendLogEntryData100>(this.data.VendLogEntryDataArrayList);
            // Read once for the whole batch. With no card information, empty text is sent as the
            // account number.
            accountNumber = this.data.CardInformation != null ? this.data.CardInformation.AccountNumber : "";
        }
        for (VendLogEntryData100 entry : pending) {
            // The extra pairs go as JSON object text, or as empty text when there are none. For
            // example, one pair gives an object with one key.
            String extraData = entry.ExtraDataTreeMap.isEmpty() ? "" : new JSONObject(entry.ExtraDataTreeMap).toString();
            int resultCode = LaundryLinkApi.createVendLogEntry(entry.Machine.SerialNumber, entry.Machine.Label,
                    getSessionKey(), accountNumber, entry.VendDate, entry.ErrorCode, entry.VendSuccessful,
                    entry.UsedBluetooth, entry.VendAmount, extraData, APP_KEY, this.requestID, this.sessionID);
            if (resultCode != RESULT_OK) {
                return false;
            }
            synchronized (this) {
                this.data.VendLogEntryDataArrayList.remove(entry);
                saveSession();
            }
        }
        return true;
    }
}
