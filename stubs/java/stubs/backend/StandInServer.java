// A stand-in for the app's backend server, NOT the real one. The real server cannot be had; this one
// answers every method the app's LaundryLinkApi sends (POST <base>/api/<Method>, JSON body, reply
// {"d": ...}) from an in-memory state seeded from one data file (stubs/backend-data.json), for
// development and tests on this machine only. It listens on 127.0.0.1.
//
// Conventions (shared with com.rentedex.laundrylink.LaundryApiClient):
//   request headers  X-Request-ID, X-Session-ID (the session UUID from Authenticate6)
//   response header  X-Session-ID on a successful Authenticate6
//   dates            yyyy-MM-dd'T'HH:mm:ss.SSS'Z' in UTC (app.util.CommonUtils.createIsoUtcFormat)
//   result codes     the ones LaundryLinkApi reads; the codes the app code does not show are the
//                    constants below marked "(stand-in)"
//   settings         the keys UserSession reads: "settings" of the data file, then the location's "Settings"
//   reader keys      GetAdditionalInformation gives "encryptionKeys"; GetAdditionalInformation2 gives
//                    "additionalInformation" values by name (a reader's serial number -> its default key)
//
// Start: java -cp <classes>:<gson.jar> stubs.backend.StandInServer [port] [data file]
package stubs.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class StandInServer {

  static final int OK = 1;
  static final int INVALID_EMAIL = 103;
  static final int FAILED = 104;              // user of the request is not the session's user
  static final int INVALID_LOGIN = 105;
  static final int ALREADY_REGISTERED = 102;  // (stand-in)
  static final int CANNOT_CREATE_ACCOUNT = 107; // (stand-in)
  static final int INVALID_ARGUMENT = 108;
  static final int MACHINE_NOT_FOUND = 110;
  static final int INSUFFICIENT_FUNDS = 112;  // (stand-in) the app shows it as a failed vend
  static final int NO_CARD = 114;
  static final int NO_LOCATION = 115;
  static final int NO_MACHINES = 116;
  static final int READER_OFFLINE = 118;
  static final int LOCATION_NOT_FOUND = 119;
  static final int SESSION_EXPIRED = 122;
  static final int USER_NOT_FOUND = 140;
  static final int MACHINE_BUSY = 146;
  static final int NO_LOCATION_FOR_SCAN = 151;
  static final int ACCOUNT_DISABLED = 155;
  static final int CANNOT_REFER_SELF = 160;   // (stand-in)
  static final int DUPLICATE_REFERRAL = 161;  // (stand-in)
  static final int OK_WITH_MESSAGE = 169;
  static final int WEB_VEND_NOT_SUPPORTED = 174; // (stand-in meaning; the app reads 174 as "failed")
  static final int VEND_EVENT = 20030;
  static final int ADD_VALUE_EVENT = 20010;   // (stand-in)
  static final int REFUND_EVENT = 20031;      // (stand-in)
  static final String NIL = "00000000-0000-0000-0000-000000000000";

  private final HttpServer server;
  private final ExecutorService executor;
  private final JsonObject data;
  private final List<JsonObject> users = new ArrayList<>();
  private final List<JsonObject> cards = new ArrayList<>();
  private final List<JsonObject> locations = new ArrayList<>();
  private final List<JsonObject> groups = new ArrayList<>();
  private final List<JsonObject> machines = new ArrayList<>();
  private final List<JsonObject> events = new ArrayList<>();
  private final Map<String, String> sessions = new HashMap<>();        // session UUID -> UserID
  private final Map<String, String> deleteTokens = new HashMap<>();    // token -> UserID
  private final Map<String, String> resetTokens = new HashMap<>();     // token -> UserID
  private final Map<String, JsonObject> revalueSessions = new HashMap<>();
  private final List<JsonObject> serviceRequests = new ArrayList<>();
  private final List<JsonObject> vendLog = new ArrayList<>();
  private final List<JsonObject> offlineVends = new ArrayList<>();
  private final List<JsonObject> referrals = new ArrayList<>();
  private final List<JsonObject> managementCardResults = new ArrayList<>();
  private final List<JsonObject> sentEmails = new ArrayList<>();

  // ---------------------------------------------------------------------------------------------------------------------
  private StandInServer(final int port, final Path dataFile) throws IOException {
    data = JsonParser.parseString(new String(Files.readAllBytes(dataFile), StandardCharsets.UTF_8)).getAsJsonObject();
    copyInto(users, "users");
    copyInto(cards, "cards");
    copyInto(locations, "locations");
    copyInto(groups, "groups");
    copyInto(machines, "machines");
    copyInto(events, "events");
    final long now = System.currentTimeMillis();
    for (final JsonObject machine : machines) {
      machine.addProperty("_busyUntil", now + 60000L * intOf(machine, "BusyMinutes"));
      machine.addProperty("_stateDate", now);
      machine.addProperty("_altBusyUntil", now + 60000L * intOf(machine, "AltBusyMinutes"));
      machine.addProperty("_altStateDate", now);
    }
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    executor = Executors.newCachedThreadPool();
    server.setExecutor(executor);
    server.createContext("/api/", this::handle);
    server.start();
  }

  public static StandInServer start(final int port, final Path dataFile) throws IOException {
    return new StandInServer(port, dataFile);
  }

  public static void main(final String[] args) throws IOException {
    final int port = args.length > 0 ? Integer.parseInt(args[0]) : 8099;
    final Path file = Paths.get(args.length > 1 ? args[1] : "stubs/backend-data.json");
    final StandInServer s = start(port, file);
    System.out.println("Stand-in backend (not the real server) on http://127.0.0.1:" + s.getPort() + "/api");
  }

  public int getPort() {
    return server.getAddress().getPort();
  }

  public void stop() {
    server.stop(0);
    executor.shutdownNow();
  }

  // ---- accessors for tests ------------------------------------------------------------------------------------------

  public synchronized double getCardBalance(final String cardID) {
    return numOf(find(cards, "CardID", cardID), "Balance");
  }

  public synchronized boolean hasUser(final String email) {
    return userByEmail(email) != null;
  }

  public synchronized String getUserLocationID(final String email) {
    return strOf(userByEmail(email), "LocationID");
  }

  public synchronized int getMinutesRemaining(final String serialNumber) {
    return minutesLeft(find(machines, "SerialNumber", serialNumber).get("_busyUntil").getAsLong());
  }

  public synchronized List<JsonObject> getServiceRequests() {
    return copies(serviceRequests);
  }

  public synchronized List<JsonObject> getVendLog() {
    return copies(vendLog);
  }

  public synchronized List<JsonObject> getOfflineVends() {
    return copies(offlineVends);
  }

  public synchronized List<JsonObject> getReferrals() {
    return copies(referrals);
  }

  public synchronized List<JsonObject> getManagementCardResults() {
    return copies(managementCardResults);
  }

  public synchronized List<JsonObject> getSentEmails() {
    return copies(sentEmails);
  }

  // ---- HTTP ---------------------------------------------------------------------------------------------------------

  private void handle(final HttpExchange exchange) throws IOException {
    try {
      final String method = exchange.getRequestURI().getPath().substring("/api/".length());
      final String body = readBody(exchange.getRequestBody());
      final String base = "http://" + (exchange.getRequestHeaders().getFirst("Host") != null
        ? exchange.getRequestHeaders().getFirst("Host") : "127.0.0.1:" + getPort()) + "/api";
      final Map<String, String> query = parseForm(exchange.getRequestURI().getRawQuery());
      switch (method) {
        case "MobilePay.aspx":
          sendText(exchange, 200, "text/html", addValuePage(exchange.getRequestMethod(), query));
          return;
        case "DeleteAccountPage":
          sendText(exchange, 200, "text/html", deleteAccountPage(exchange.getRequestMethod(), query));
          return;
        case "ResetPassword":
          sendText(exchange, 200, "text/html", resetPasswordPage(exchange.getRequestMethod(), query, parseForm(body)));
          return;
      }
      if (!"POST".equals(exchange.getRequestMethod())) {
        sendText(exchange, 405, "text/plain", "POST only");
        return;
      }
      final JsonElement parsed;
      try {
        parsed = JsonParser.parseString(body.isEmpty() ? "{}" : body);
      } catch (RuntimeException e) {
        sendText(exchange, 400, "text/plain", "Body is not JSON");
        return;
      }
      if (!parsed.isJsonObject()) {
        sendText(exchange, 400, "text/plain", "Body is not a JSON object");
        return;
      }
      final String session = exchange.getRequestHeaders().getFirst("X-Session-ID");
      final Reply reply;
      synchronized (this) {
        reply = dispatch(method, parsed.getAsJsonObject(), session, base);
      }
      if (reply == null) {
        sendText(exchange, 404, "text/plain", "Unknown method " + method);
        return;
      }
      if (reply.newSession != null) {
        exchange.getResponseHeaders().set("X-Session-ID", reply.newSession);
      }
      final JsonObject envelope = new JsonObject();
      if (reply.asString) {
        envelope.addProperty("d", reply.d.toString());
      } else {
        envelope.add("d", reply.d);
      }
      sendText(exchange, 200, "application/json; charset=utf-8", envelope.toString());
    } catch (RuntimeException e) {
      e.printStackTrace();
      sendText(exchange, 500, "text/plain", "Internal Server Error");
    }
  }

  private static void sendText(final HttpExchange exchange, final int status, final String type, final String text)
    throws IOException {
    final byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", type.contains("charset") ? type : type + "; charset=utf-8");
    exchange.sendResponseHeaders(status, bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }

  private static final class Reply {
    final JsonObject d;
    final boolean asString;
    String newSession;

    Reply(final JsonObject d, final boolean asString) {
      this.d = d;
      this.asString = asString;
    }
  }

  // Methods whose "d" is a JSON string that the app parses a second time.
  private static final List<String> STRING_REPLIES = List.of(
    "RefreshLocation2", "FindNearbyLocations2", "FindLocationsBySearchTerm2", "RefreshMachineStatus", "RequestService",
    "RequestService2", "CreateVendLogEntry2", "CreateRevalueSession", "GetMachineAvailability");
  // Methods the app sends without a session.
  private static final List<String> NO_SESSION = List.of(
    "Authenticate6", "Register", "ChangePassword", "ChangePassword2", "DeleteAccount2");

  private Reply dispatch(final String method, final JsonObject a, final String sessionID, final String base) {
    final boolean asString = STRING_REPLIES.contains(method);
    JsonObject user = null;
    if (!NO_SESSION.contains(method)) {
      user = sessionID == null ? null : find(users, "UserID", sessions.get(sessionID.toLowerCase(Locale.US)));
      if (user == null) {
        return known(method) ? new Reply(code(SESSION_EXPIRED), asString) : null;
      }
      if (a.has("_UserID") && !strOf(a, "_UserID").equalsIgnoreCase(strOf(user, "UserID"))) {
        return new Reply(code(FAILED), asString);
      }
    }
    final JsonObject d;
    switch (method) {
      case "Authenticate6":
        return authenticate(a);
      case "Register": d = register(a); break;
      case "ConsolidatedRefresh3": d = consolidated(user); break;
      case "AssignLocationByBluetoothScanResults4": d = assignByBeacons(user, a); break;
      case "AssignLocationByMachineQRScanResults4": d = assignByQr(user, a); break;
      case "RefreshLocation2": d = refreshLocation(a); break;
      case "FindNearbyLocations2": d = findNearby(a); break;
      case "FindLocationsBySearchTerm2": d = findByTerm(a); break;
      case "UpdateUser": d = updateUser(user, a); break;
      case "RefreshMachineStatus": d = refreshMachineStatus(a); break;
      case "GetVendPrice": d = getVendPrice(user, a); break;
      case "VirtualVend": d = virtualVend(user, a); break;
      case "RequestService":
      case "RequestService2": d = requestService(user, a); break;
      case "CreateVendLogEntry2": d = createVendLogEntry(a); break;
      case "OfflineVend": d = offlineVend(user, a); break;
      case "ConfirmOfflineVendResult": d = confirmOfflineVend(a); break;
      case "OfflineMachine2": d = offlineMachine(a); break;
      case "CreateRevalueSession": d = createRevalueSession(user, a, base); break;
      case "GetMachineAvailability": d = machineAvailability(user); break;
      case "GetMachineManagementCardData": d = managementCardData(a); break;
      case "UpdateMachineManagementCardDataResult": d = managementCardResult(a); break;
      case "ReferFriend": d = referFriend(user, a, base); break;
      case "ChangePassword2":
        d = isEmail(strOf(a, "_EmailAddress")) ? requestPasswordReset(userByEmail(strOf(a, "_EmailAddress")), base)
          : code(INVALID_EMAIL);
        break;
      case "ChangePassword": d = requestPasswordReset(find(users, "UserID", strOf(a, "_UserID")), base); break;
      case "DeleteAccount2": d = deleteAccountByEmail(a, base); break;
      case "DeleteAccount3": d = deleteAccountLink(user, base); break;
      case "GetAdditionalInformation": d = additionalInformationKeys(); break;
      case "GetAdditionalInformation2": d = additionalInformationValues(a); break;
      default:
        return null;
    }
    return new Reply(d, asString);
  }

  private static boolean known(final String method) {
    return STRING_REPLIES.contains(method) || List.of(
      "ConsolidatedRefresh3", "AssignLocationByBluetoothScanResults4", "AssignLocationByMachineQRScanResults4",
      "UpdateUser", "GetVendPrice", "VirtualVend", "OfflineVend", "ConfirmOfflineVendResult", "OfflineMachine2",
      "GetMachineManagementCardData", "UpdateMachineManagementCardDataResult", "ReferFriend", "DeleteAccount3",
      "GetAdditionalInformation", "GetAdditionalInformation2").contains(method);
  }

  // ---- accounts -----------------------------------------------------------------------------------------------------

  private Reply authenticate(final JsonObject a) {
    final JsonObject user = userByEmail(strOf(a, "_EmailAddress"));
    if (user == null || !strOf(user, "Password").equals(strOf(a, "_Password"))) {
      return new Reply(code(INVALID_LOGIN), false);
    }
    if (boolOf(user, "Disabled")) {
      final JsonObject d = code(ACCOUNT_DISABLED);
      final JsonObject location = find(locations, "LocationID", strOf(user, "LocationID"));
      d.addProperty("AccountDisabledPhone", location != null ? strOf(location, "SupportPhone") : setting("CUSTOMER_SERVICE_PHONE"));
      d.addProperty("AccountDisabledEmail", location != null ? strOf(location, "SupportEmail") : setting("CUSTOMER_SERVICE_EMAIL"));
      return new Reply(d, false);
    }
    user.addProperty("InstallationToken", strOf(a, "_InstallationToken"));
    user.addProperty("Metadata", strOf(a, "_Metadata"));
    final String session = UUID.randomUUID().toString();
    sessions.put(session, strOf(user, "UserID"));
    final Reply reply = new Reply(loginBundle(user), false);
    reply.newSession = session;
    return reply;
  }

  private JsonObject register(final JsonObject a) {
    final String email = strOf(a, "_EmailAddress").trim();
    if (!isEmail(email)) {
      return code(INVALID_EMAIL);
    }
    if (strOf(a, "_FirstName").trim().isEmpty() || strOf(a, "_LastName").trim().isEmpty()
      || strOf(a, "_Password").isEmpty()) {
      return code(CANNOT_CREATE_ACCOUNT);
    }
    if (userByEmail(email) != null) {
      return code(ALREADY_REGISTERED);
    }
    final JsonObject user = new JsonObject();
    user.addProperty("UserID", UUID.randomUUID().toString());
    user.addProperty("FirstName", strOf(a, "_FirstName").trim());
    user.addProperty("LastName", strOf(a, "_LastName").trim());
    user.addProperty("EmailAddress", email);
    user.addProperty("Password", strOf(a, "_Password"));
    user.addProperty("Disabled", false);
    user.addProperty("LocationID", NIL);
    users.add(user);
    return code(OK);
  }

  // Mails the user a link to a page on this server that sets a new password.
  private JsonObject requestPasswordReset(final JsonObject user, final String base) {
    if (user == null) {
      return code(USER_NOT_FOUND);
    }
    final String token = UUID.randomUUID().toString();
    resetTokens.put(token, strOf(user, "UserID"));
    mail(strOf(user, "EmailAddress"), "Reset your password", base + "/ResetPassword?token=" + token);
    return code(OK);
  }

  private JsonObject deleteAccountByEmail(final JsonObject a, final String base) {
    final String email = strOf(a, "_EmailAddress");
    if (!isEmail(email)) {
      return code(INVALID_EMAIL);
    }
    final JsonObject user = userByEmail(email);
    if (user == null) {
      return code(USER_NOT_FOUND);
    }
    mail(email, "Delete your account", deleteUrl(user, base));
    return code(OK);
  }

  private JsonObject deleteAccountLink(final JsonObject user, final String base) {
    final JsonObject d = code(OK);
    d.addProperty("URL", deleteUrl(user, base));
    return d;
  }

  private String deleteUrl(final JsonObject user, final String base) {
    final String token = UUID.randomUUID().toString();
    deleteTokens.put(token, strOf(user, "UserID"));
    return base + "/DeleteAccountPage?token=" + token;
  }

  private void deleteUser(final String userID) {
    final JsonObject user = find(users, "UserID", userID);
    users.remove(user);
    sessions.values().removeIf(userID::equalsIgnoreCase);
    deleteTokens.values().removeIf(userID::equalsIgnoreCase);
    resetTokens.values().removeIf(userID::equalsIgnoreCase);
    for (final JsonObject card : new ArrayList<>(cards)) {
      if (strOf(card, "UserID").equalsIgnoreCase(userID)) {
        cards.remove(card);
        events.removeIf(e -> strOf(e, "CardID").equalsIgnoreCase(strOf(card, "CardID")));
      }
    }
  }

  private JsonObject referFriend(final JsonObject user, final JsonObject a, final String base) {
    final String email = strOf(a, "_Email").trim();
    if (!isEmail(email)) {
      return code(INVALID_EMAIL);
    }
    if (email.equalsIgnoreCase(strOf(user, "EmailAddress"))) {
      return code(CANNOT_REFER_SELF);
    }
    for (final JsonObject referral : referrals) {
      if (strOf(referral, "Email").equalsIgnoreCase(email)) {
        return code(DUPLICATE_REFERRAL);
      }
    }
    final JsonObject referral = new JsonObject();
    referral.addProperty("UserID", strOf(user, "UserID"));
    referral.addProperty("InstallationToken", strOf(a, "_InstallationToken"));
    referral.addProperty("Email", email);
    referral.addProperty("Date", formatDate(System.currentTimeMillis()));
    referrals.add(referral);
    mail(email, strOf(user, "FirstName") + " invites you", base);
    return code(OK);
  }

  // ---- bundles ------------------------------------------------------------------------------------------------------

  private JsonObject loginBundle(final JsonObject user) {
    final JsonObject location = find(locations, "LocationID", strOf(user, "LocationID"));
    final JsonObject card = cardOf(user, location);
    final JsonObject d = code(OK);
    if (location != null && card == null) {
      d.addProperty("ResultCode", OK_WITH_MESSAGE);
      d.addProperty("ResultText", "No cards are available from this location.");
    }
    d.addProperty("FirstName", strOf(user, "FirstName"));
    d.addProperty("LastName", strOf(user, "LastName"));
    d.addProperty("UserID", strOf(user, "UserID"));
    d.addProperty("CardID", card != null ? strOf(card, "CardID") : NIL);
    d.addProperty("DatabaseID", location != null ? strOf(location, "DatabaseID") : NIL);
    d.addProperty("LocationID", location != null ? strOf(location, "LocationID") : NIL);
    d.addProperty("LocationName", location != null ? strOf(location, "StoreName") : "");
    d.addProperty("LocationAddress", location != null ? strOf(location, "StoreAddress") : "");
    d.add("Bundle", consolidated(user));
    return d;
  }

  private JsonObject consolidated(final JsonObject user) {
    final JsonObject location = find(locations, "LocationID", strOf(user, "LocationID"));
    final JsonObject card = cardOf(user, location);
    final JsonObject d = code(OK);

    final JsonArray history = new JsonArray();
    for (final JsonObject event : events) {
      if (card != null && strOf(event, "CardID").equalsIgnoreCase(strOf(card, "CardID"))) {
        final JsonObject e = event.deepCopy();
        e.remove("CardID");
        final JsonObject machine = find(machines, "ReaderID", strOf(event, "ReaderID"));
        e.addProperty("ReaderLabel", machine != null ? strOf(machine, "Label") : "");
        e.addProperty("ReaderSetupType", machine != null ? strOf(machine, "SetupType") : "");
        history.add(e);
      }
    }
    final JsonObject accountHistory = new JsonObject();
    accountHistory.add("Events", history);
    d.add("AccountHistory", accountHistory);

    if (location == null) {
      d.add("CardInformation", code(NO_LOCATION));
      return d;
    }
    if (card == null) {
      d.add("CardInformation", code(NO_CARD));
    } else {
      final JsonObject info = code(OK);
      for (final String key : List.of("Label", "AccountNumber", "CardType", "CustomerID", "DatabaseID", "CardID")) {
        info.addProperty(key, strOf(card, key));
      }
      info.addProperty("Balance", numOf(card, "Balance"));
      info.addProperty("Bonus", intOf(card, "Bonus"));
      info.addProperty("Points", intOf(card, "Points"));
      d.add("CardInformation", info);
    }

    final JsonArray list = new JsonArray();
    for (final JsonObject machine : machines) {
      if (strOf(machine, "LocationID").equalsIgnoreCase(strOf(location, "LocationID"))) {
        list.add(machineJson(machine));
      }
    }
    final JsonObject machinesInfo = code(list.size() > 0 ? OK : NO_MACHINES);
    machinesInfo.add("Machines3", list);
    d.add("MachinesInformation3", machinesInfo);

    final JsonArray groupList = new JsonArray();
    for (final JsonObject group : groups) {
      if (strOf(group, "LocationID").equalsIgnoreCase(strOf(location, "LocationID"))) {
        final JsonObject g = group.deepCopy();
        g.remove("LocationID");
        groupList.add(g);
      }
    }
    final JsonObject groupsInfo = code(OK);
    groupsInfo.add("Groups", groupList);
    d.add("MachineGroupsInformation", groupsInfo);

    final TreeMap<String, String> settings = new TreeMap<>();
    for (final Map.Entry<String, JsonElement> entry : data.getAsJsonObject("settings").entrySet()) {
      settings.put(entry.getKey(), entry.getValue().getAsString());
    }
    if (location.has("Settings")) {
      for (final Map.Entry<String, JsonElement> entry : location.getAsJsonObject("Settings").entrySet()) {
        settings.put(entry.getKey(), entry.getValue().getAsString());
      }
    }
    settings.put("CUSTOMER_SERVICE_PHONE", strOf(location, "SupportPhone"));
    settings.put("CUSTOMER_SERVICE_EMAIL", strOf(location, "SupportEmail"));
    final JsonObject settingsInfo = code(OK);
    final JsonArray keys = new JsonArray();
    final JsonArray values = new JsonArray();
    settings.forEach((k, v) -> {
      keys.add(k);
      values.add(v);
    });
    settingsInfo.add("Key", keys);
    settingsInfo.add("Value", values);
    d.add("Settings", settingsInfo);

    final JsonArray amounts = new JsonArray();
    for (final JsonElement amount : data.getAsJsonArray("addValueAmounts")) {
      final JsonObject entry = new JsonObject();
      entry.addProperty("Amount", amount.getAsDouble());
      amounts.add(entry);
    }
    final JsonObject amountsInfo = code(OK);
    amountsInfo.add("AddValueAmount", amounts);
    d.add("AddValueAmount", amountsInfo);
    return d;
  }

  private JsonObject machineJson(final JsonObject m) {
    final long now = System.currentTimeMillis();
    final long busyUntil = m.get("_busyUntil").getAsLong();
    final long altBusyUntil = m.get("_altBusyUntil").getAsLong();
    final boolean busy = now < busyUntil;
    final boolean altBusy = boolOf(m, "IsAltStatePossible") && now < altBusyUntil;
    final JsonObject j = new JsonObject();
    for (final String key : List.of("ReaderID", "SetupType", "Label", "SerialNumber", "VTMType", "VTMDeviceType")) {
      j.addProperty(key, strOf(m, key));
    }
    j.addProperty("IsBusy", busy);
    j.addProperty("IsReadyToVend", boolOf(m, "IsOnline") && (!busy || topOffPossible(m)));
    j.addProperty("IsOnline", boolOf(m, "IsOnline"));
    j.addProperty("MinutesRemaining", minutesLeft(busyUntil));
    j.addProperty("BasePrice", numOf(m, "BasePrice"));
    j.addProperty("StateDateTimeUtc", formatDate(busy ? m.get("_stateDate").getAsLong()
      : Math.max(m.get("_stateDate").getAsLong(), busyUntil)));
    j.addProperty("VendBluetooth", boolOf(m, "VendBluetooth"));
    j.addProperty("VendWebService", boolOf(m, "VendWebService"));
    if (strOf(m, "BluetoothMacAddress").isEmpty()) {
      j.add("BluetoothMacAddress", JsonNull.INSTANCE);
    } else {
      j.addProperty("BluetoothMacAddress", strOf(m, "BluetoothMacAddress"));
    }
    j.addProperty("IsAltStatePossible", boolOf(m, "IsAltStatePossible"));
    j.addProperty("AltIsBusy", altBusy);
    j.addProperty("AltIsReadyToVend", boolOf(m, "IsAltStatePossible") && boolOf(m, "IsOnline") && !altBusy);
    j.addProperty("AltMinutesRemaining", altBusy ? minutesLeft(altBusyUntil) : 0);
    j.addProperty("AltStateDateTimeUtc", formatDate(altBusy ? m.get("_altStateDate").getAsLong()
      : Math.max(m.get("_altStateDate").getAsLong(), altBusyUntil)));
    j.addProperty("ManagementCardRequestIndex", m.has("ManagementCardRequestIndex") ? intOf(m, "ManagementCardRequestIndex") : -1);
    final JsonObject info = new JsonObject();
    final JsonArray keys = new JsonArray();
    final JsonArray values = new JsonArray();
    if (m.has("AdditionalInformation")) {
      for (final Map.Entry<String, JsonElement> entry : m.getAsJsonObject("AdditionalInformation").entrySet()) {
        keys.add(entry.getKey());
        values.add(entry.getValue().getAsString());
      }
    }
    info.add("Key", keys);
    info.add("Value", values);
    j.add("AdditionalInformation", info);
    return j;
  }

  // ---- locations ----------------------------------------------------------------------------------------------------

  private JsonObject assignByBeacons(final JsonObject user, final JsonObject a) {
    for (final String beacon : strOf(a, "_DiscoveryResults").split(",")) {
      for (final JsonObject location : locations) {
        if (location.has("Beacons")) {
          for (final JsonElement known : location.getAsJsonArray("Beacons")) {
            if (!beacon.trim().isEmpty() && known.getAsString().equalsIgnoreCase(beacon.trim())) {
              user.addProperty("LocationID", strOf(location, "LocationID"));
              return loginBundle(user);
            }
          }
        }
      }
    }
    return code(NO_LOCATION_FOR_SCAN);
  }

  private JsonObject assignByQr(final JsonObject user, final JsonObject a) {
    for (final String part : strOf(a, "_QRData").split("\\|")) {
      JsonObject location = find(locations, "LocationID", part.trim());
      final JsonObject machine = find(machines, "SerialNumber", part.trim());
      if (location == null && machine != null) {
        location = find(locations, "LocationID", strOf(machine, "LocationID"));
      }
      if (location != null) {
        user.addProperty("LocationID", strOf(location, "LocationID"));
        return loginBundle(user);
      }
    }
    return code(LOCATION_NOT_FOUND);
  }

  private JsonObject refreshLocation(final JsonObject a) {
    final JsonObject location = find(locations, "LocationID", strOf(a, "_LocationID"));
    if (location == null) {
      return code(LOCATION_NOT_FOUND);
    }
    final JsonObject d = code(OK);
    for (final String key : List.of("LocationID", "DatabaseID", "GroupID", "StoreName", "StoreAddress")) {
      d.addProperty(key, strOf(location, key));
    }
    d.addProperty("Latitude", numOf(location, "Lat"));
    d.addProperty("Longitude", numOf(location, "Lng"));
    d.addProperty("CycleView", boolOf(location, "CycleView"));
    return d;
  }

  private JsonObject findNearby(final JsonObject a) {
    final double lat;
    final double lng;
    try {
      lat = Double.parseDouble(strOf(a, "_MyLat"));
      lng = Double.parseDouble(strOf(a, "_MyLng"));
    } catch (NumberFormatException e) {
      return code(INVALID_ARGUMENT);
    }
    final double max = numOf(a, "_MaxDistanceInMiles");
    final List<JsonObject> found = new ArrayList<>();
    for (final JsonObject location : locations) {
      final double miles = miles(lat, lng, numOf(location, "Lat"), numOf(location, "Lng"));
      if (miles <= max) {
        found.add(locationJson(location, miles));
      }
    }
    found.sort((x, y) -> Double.compare(numOf(x, "_miles"), numOf(y, "_miles")));
    return locationsReply(found);
  }

  private JsonObject findByTerm(final JsonObject a) {
    final String term = strOf(a, "_SearchTerm").trim().toLowerCase(Locale.US);
    final List<JsonObject> found = new ArrayList<>();
    for (final JsonObject location : locations) {
      if (!term.isEmpty() && (strOf(location, "StoreName").toLowerCase(Locale.US).contains(term)
        || strOf(location, "StoreAddress").toLowerCase(Locale.US).contains(term))) {
        found.add(locationJson(location, 0));
      }
    }
    return locationsReply(found);
  }

  private static JsonObject locationJson(final JsonObject location, final double miles) {
    final JsonObject j = new JsonObject();
    for (final String key : List.of("DatabaseID", "LocationID", "GroupID", "StoreName", "StoreAddress")) {
      j.addProperty(key, strOf(location, key));
    }
    j.addProperty("CycleView", boolOf(location, "CycleView"));
    j.addProperty("DistanceInMiles", (int) Math.round(miles));
    j.addProperty("Lat", numOf(location, "Lat"));
    j.addProperty("Lng", numOf(location, "Lng"));
    j.addProperty("_miles", miles);
    return j;
  }

  private static JsonObject locationsReply(final List<JsonObject> found) {
    final JsonArray list = new JsonArray();
    for (final JsonObject location : found) {
      location.remove("_miles");
      list.add(location);
    }
    final JsonObject d = code(OK);
    d.add("Locations", list);
    return d;
  }

  private static double miles(final double lat1, final double lng1, final double lat2, final double lng2) {
    final double dLat = Math.toRadians(lat2 - lat1);
    final double dLng = Math.toRadians(lng2 - lng1);
    final double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
      + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
    return 3958.8 * 2 * Math.atan2(Math.sqrt(h), Math.sqrt(1 - h));
  }

  private JsonObject updateUser(final JsonObject user, final JsonObject a) {
    final JsonObject location = find(locations, "LocationID", strOf(a, "_NewLocationID"));
    if (location == null) {
      return code(LOCATION_NOT_FOUND);
    }
    user.addProperty("LocationID", strOf(location, "LocationID"));
    return code(OK);
  }

  // ---- machines and vends -------------------------------------------------------------------------------------------

  private JsonObject refreshMachineStatus(final JsonObject a) {
    final JsonObject machine = machineBySerial(strOf(a, "_DatabaseID"), strOf(a, "_MachineSerialNumber"));
    if (machine == null) {
      return code(MACHINE_NOT_FOUND);
    }
    final JsonObject d = code(OK);
    d.add("ReaderInformation3", machineJson(machine));
    return d;
  }

  private JsonObject getVendPrice(final JsonObject user, final JsonObject a) {
    final JsonObject machine = machineBySerial(strOf(a, "_DatabaseID"), strOf(a, "_ReaderSerialNumber"));
    if (machine == null) {
      return code(MACHINE_NOT_FOUND);
    }
    if (!boolOf(machine, "IsOnline")) {
      return code(READER_OFFLINE);
    }
    final JsonObject card = cardAt(user, strOf(a, "_DatabaseID"));
    final boolean busy = System.currentTimeMillis() < machine.get("_busyUntil").getAsLong();
    final JsonObject d = code(OK);
    d.addProperty("BasePrice", price(machine, "BasePrice", card));
    d.addProperty("TopoffPrice", price(machine, "TopoffPrice", card));
    d.addProperty("BaseTime", intOf(machine, "CycleMinutes"));
    d.addProperty("TopoffTime", intOf(machine, "TopoffMinutes"));
    d.addProperty("IsTopOffPossible", busy && topOffPossible(machine));
    d.addProperty("IsMachineBusy", busy);
    return d;
  }

  private JsonObject virtualVend(final JsonObject user, final JsonObject a) {
    final String databaseID = strOf(a, "_DatabaseID");
    final JsonObject machine = machineBySerial(databaseID, strOf(a, "_ReaderSerialNumber"));
    if (machine == null) {
      return code(MACHINE_NOT_FOUND);
    }
    if (!boolOf(machine, "IsOnline")) {
      return code(READER_OFFLINE);
    }
    if (!boolOf(machine, "VendWebService")) {
      return code(WEB_VEND_NOT_SUPPORTED);
    }
    final String account = strOf(a, "_AccountNumber");
    JsonObject card = null;
    for (final JsonObject c : cards) {
      if (strOf(c, "DatabaseID").equalsIgnoreCase(databaseID) && (strOf(c, "AccountNumber").equals(account)
        || strOf(c, "CardID").equalsIgnoreCase(account) || strOf(c, "UserID").equalsIgnoreCase(account))) {
        card = c;
      }
    }
    if (card == null) {
      return code(NO_CARD);
    }
    if (!strOf(card, "UserID").equalsIgnoreCase(strOf(user, "UserID"))) {
      return code(FAILED);
    }
    final long now = System.currentTimeMillis();
    final boolean busy = now < machine.get("_busyUntil").getAsLong();
    if (busy && !topOffPossible(machine)) {
      return code(MACHINE_BUSY);
    }
    final double price = price(machine, busy ? "TopoffPrice" : "BasePrice", card);
    if (numOf(card, "Balance") < price) {
      return code(INSUFFICIENT_FUNDS);
    }
    card.addProperty("Balance", round(numOf(card, "Balance") - price));
    if (busy) {
      machine.addProperty("_busyUntil", machine.get("_busyUntil").getAsLong() + 60000L * intOf(machine, "TopoffMinutes"));
    } else {
      machine.addProperty("_busyUntil", now + 60000L * intOf(machine, "CycleMinutes"));
      machine.addProperty("_stateDate", now);
    }
    addEvent(card, strOf(machine, "ReaderID"), now, busy ? "Top Off" : "Vend", VEND_EVENT, -price, "Web service");
    return code(OK);
  }

  private JsonObject requestService(final JsonObject user, final JsonObject a) {
    final JsonObject machine = find(machines, "SerialNumber", strOf(a, "_ReaderSerialNumber"));
    if (machine == null) {
      return code(MACHINE_NOT_FOUND);
    }
    final JsonObject request = new JsonObject();
    request.addProperty("UserID", strOf(user, "UserID"));
    request.addProperty("ReaderID", strOf(machine, "ReaderID"));
    request.addProperty("SerialNumber", strOf(machine, "SerialNumber"));
    request.addProperty("Label", strOf(machine, "Label"));
    request.addProperty("Message", strOf(a, "_Message"));
    request.addProperty("Date", formatDate(System.currentTimeMillis()));
    serviceRequests.add(request);
    return code(OK);
  }

  private JsonObject createVendLogEntry(final JsonObject a) {
    final JsonObject entry = new JsonObject();
    for (final Map.Entry<String, JsonElement> field : a.entrySet()) {
      if (!field.getKey().equals("_AppKey")) {
        entry.add(field.getKey().substring(1), field.getValue());
      }
    }
    vendLog.add(entry);
    return code(OK);
  }

  private JsonObject offlineVend(final JsonObject user, final JsonObject a) {
    final String databaseID = strOf(a, "_DatabaseID");
    final JsonObject machine = find(machines, "ReaderID", strOf(a, "_ReaderID"));
    if (machine == null || machineBySerial(databaseID, strOf(machine, "SerialNumber")) == null) {
      return code(MACHINE_NOT_FOUND);
    }
    final String cardRef = strOf(a, "_CardID");
    JsonObject card = null;
    for (final JsonObject c : cards) {
      if (strOf(c, "DatabaseID").equalsIgnoreCase(databaseID)
        && (strOf(c, "CardID").equalsIgnoreCase(cardRef) || strOf(c, "AccountNumber").equals(cardRef))) {
        card = c;
      }
    }
    if (card == null) {
      return code(NO_CARD);
    }
    if (!strOf(card, "UserID").equalsIgnoreCase(strOf(user, "UserID"))) {
      return code(FAILED);
    }
    final String key = offlineKey(a);
    if (findOfflineVend(key) != null) {
      return code(OK);    // uploaded before: charged once only
    }
    final double amount = numOf(a, "_VendAmount");
    final long date = parseDate(strOf(a, "_VendDateTimeUtc"));
    card.addProperty("Balance", round(numOf(card, "Balance") - amount));
    addEvent(card, strOf(machine, "ReaderID"), date, amount < 0 ? "Refund" : "Vend",
      amount < 0 ? REFUND_EVENT : VEND_EVENT, -amount, "Bluetooth");
    final JsonObject record = new JsonObject();
    record.addProperty("Key", key);
    record.addProperty("CardID", strOf(card, "CardID"));
    record.addProperty("ReaderID", strOf(machine, "ReaderID"));
    record.addProperty("Amount", amount);
    record.addProperty("VendDateTimeUtc", formatDate(date));
    record.addProperty("Confirmed", false);
    offlineVends.add(record);
    return code(OK);
  }

  private JsonObject confirmOfflineVend(final JsonObject a) {
    final JsonObject record = findOfflineVend(offlineKey(a));
    if (record == null) {
      return code(MACHINE_NOT_FOUND);
    }
    record.addProperty("Confirmed", true);
    return code(OK);
  }

  private static String offlineKey(final JsonObject a) {
    return (strOf(a, "_DatabaseID") + "|" + strOf(a, "_ReaderID") + "|" + strOf(a, "_CardID") + "|"
      + numOf(a, "_VendAmount") + "|" + strOf(a, "_VendDateTimeUtc")).toLowerCase(Locale.US);
  }

  private JsonObject findOfflineVend(final String key) {
    for (final JsonObject record : offlineVends) {
      if (strOf(record, "Key").equals(key)) {
        return record;
      }
    }
    return null;
  }

  private JsonObject offlineMachine(final JsonObject a) {
    final JsonObject machine = find(machines, "ReaderID", strOf(a, "_ReaderID"));
    if (machine == null || machineBySerial(strOf(a, "_DatabaseID"), strOf(machine, "SerialNumber")) == null) {
      return code(MACHINE_NOT_FOUND);
    }
    final boolean alt = boolOf(a, "_IsAltState");
    if (alt && !boolOf(machine, "IsAltStatePossible")) {
      return code(INVALID_ARGUMENT);
    }
    final long date = parseDate(strOf(a, "_VendDateTimeUtc"));
    // _MachineState 0 = not active; 1 and 2 = running for _MinutesRemaining from the vend date.
    final long until = intOf(a, "_MachineState") == 0 ? date : date + 60000L * intOf(a, "_MinutesRemaining");
    machine.addProperty(alt ? "_altBusyUntil" : "_busyUntil", until);
    machine.addProperty(alt ? "_altStateDate" : "_stateDate", date);
    final JsonObject full = machineJson(machine);
    final JsonObject state = new JsonObject();
    for (final String key : List.of("MinutesRemaining", "IsReadyToVend", "IsBusy", "StateDateTimeUtc",
      "AltMinutesRemaining", "AltIsReadyToVend", "AltIsBusy", "AltStateDateTimeUtc")) {
      state.add(key, full.get(key));
    }
    final JsonObject d = code(OK);
    d.add("Machine2", state);
    return d;
  }

  private JsonObject machineAvailability(final JsonObject user) {
    final JsonObject location = find(locations, "LocationID", strOf(user, "LocationID"));
    if (location == null) {
      return code(NO_LOCATION);
    }
    final int[][] counts = new int[7][24];
    int max = 0;
    final Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.US);
    for (final JsonObject event : events) {
      final JsonObject machine = find(machines, "ReaderID", strOf(event, "ReaderID"));
      if (intOf(event, "EventTypeID") == VEND_EVENT && machine != null
        && strOf(machine, "LocationID").equalsIgnoreCase(strOf(location, "LocationID"))) {
        calendar.setTimeInMillis(parseDate(strOf(event, "EventDate")));
        final int n = ++counts[calendar.get(Calendar.DAY_OF_WEEK) - 1][calendar.get(Calendar.HOUR_OF_DAY)];
        max = Math.max(max, n);
      }
    }
    final JsonArray list = new JsonArray();
    for (int day = 0; day < 7; ++day) {
      for (int hour = 0; hour < 24; ++hour) {
        final JsonObject slot = new JsonObject();
        slot.addProperty("Weekday", day);   // 0 = Sunday
        slot.addProperty("Hour", hour);     // UTC
        slot.addProperty("BusyPercentage", max == 0 ? 0.0 : round(100.0 * counts[day][hour] / max));
        slot.addProperty("Closed", hour < intOf(location, "OpenHour") || hour >= intOf(location, "CloseHour"));
        list.add(slot);
      }
    }
    final JsonObject d = code(OK);
    d.add("MachinesAvailability", list);
    return d;
  }

  private JsonObject managementCardData(final JsonObject a) {
    final JsonObject card = managementCard(intOf(a, "_ManagementCardRequestIdx"));
    if (card == null) {
      return code(MACHINE_NOT_FOUND);
    }
    final JsonObject d = code(OK);
    d.addProperty("ManagementCardData", strOf(card, "Data"));
    return d;
  }

  private JsonObject managementCardResult(final JsonObject a) {
    if (managementCard(intOf(a, "_ManagementCardRequestIdx")) == null) {
      return code(MACHINE_NOT_FOUND);
    }
    final JsonObject result = new JsonObject();
    result.addProperty("Index", intOf(a, "_ManagementCardRequestIdx"));
    result.addProperty("ResultDateTimeUtc", strOf(a, "_ResultDateTimeUtc"));
    result.addProperty("ResultBin", strOf(a, "_ResultBin"));
    result.addProperty("ErrorCode", intOf(a, "_ErrorCode"));
    managementCardResults.add(result);
    return code(OK);
  }

  private JsonObject managementCard(final int index) {
    for (final JsonElement card : data.getAsJsonArray("managementCards")) {
      if (intOf(card.getAsJsonObject(), "Index") == index) {
        return card.getAsJsonObject();
      }
    }
    return null;
  }

  // The 10 Bluetooth reader session keys (16 hex digits each) the app downloads after log-in.
  private JsonObject additionalInformationKeys() {
    final JsonObject d = code(OK);
    d.add("Values", data.getAsJsonArray("encryptionKeys").deepCopy());
    return d;
  }

  // A reader's default key (32 hex digits), asked for by its serial number.

  private JsonObject additionalInformationValues(final JsonObject a) {
    final JsonObject known = data.getAsJsonObject("additionalInformation");
    final JsonObject values = new JsonObject();
    for (final String key : strOf(a, "_DiscoveryResults").split(",")) {
      if (known.has(key.trim())) {
        values.add(key.trim(), known.get(key.trim()));
      }
    }
    final JsonObject d = code(OK);
    d.add("Values", values);
    return d;
  }

  // ---- add value ----------------------------------------------------------------------------------------------------

  private JsonObject createRevalueSession(final JsonObject user, final JsonObject a, final String base) {
    final JsonObject card = find(cards, "CardID", strOf(a, "_CardID"));
    if (card == null || !strOf(card, "UserID").equalsIgnoreCase(strOf(user, "UserID"))) {
      return code(NO_CARD);
    }
    final double amount = numOf(a, "_RevalueAmount");
    if (amount <= 0) {
      return code(INVALID_ARGUMENT);
    }
    final String id = UUID.randomUUID().toString();
    final JsonObject session = new JsonObject();
    session.addProperty("CardID", strOf(card, "CardID"));
    session.addProperty("Amount", amount);
    session.addProperty("Hash", sha256(strOf(data, "revalueSecret") + "|" + id));
    session.addProperty("State", "Open");
    revalueSessions.put(id, session);
    final JsonObject d = code(OK);
    d.addProperty("revalue_session_id", id);
    d.addProperty("hash", strOf(session, "Hash"));
    d.addProperty("URL", base + "/MobilePay.aspx?revalue_session_id=" + id + "&hash=" + strOf(session, "Hash"));
    return d;
  }

  private synchronized String addValuePage(final String httpMethod, final Map<String, String> query) {
    final JsonObject session = revalueSessions.get(query.getOrDefault("revalue_session_id", ""));
    final boolean valid = session != null && strOf(session, "Hash").equals(query.get("hash"))
      && strOf(session, "State").equals("Open");
    if ("POST".equals(httpMethod)) {
      if (!valid) {
        return "Unauthorized";
      }
      if (!"pay".equals(query.get("action"))) {
        session.addProperty("State", "Cancelled");
        return "Cancelled";
      }
      final JsonObject card = find(cards, "CardID", strOf(session, "CardID"));
      if (card == null) {
        return "Declined";
      }
      final double amount = numOf(session, "Amount");
      if (numOf(card, "Balance") + amount > numOf(data, "maxBalance")) {
        return "MaxBalanceReached";
      }
      card.addProperty("Balance", round(numOf(card, "Balance") + amount));
      addEvent(card, NIL, System.currentTimeMillis(), "Add Value", ADD_VALUE_EVENT, amount, "Payment page");
      session.addProperty("State", "Paid");
      return "Success";
    }
    final String text = valid
      ? String.format(Locale.US, "Add $%.2f to your card.", numOf(session, "Amount"))
      : "This payment link is not valid.";
    return "<!DOCTYPE html><html><head><meta name=\"viewport\" content=\"width=device-width\">"
      + "<title>Add value</title></head><body><h3>Add value (stand-in server)</h3><p id=\"s\">" + text + "</p>"
      + (valid ? "<button id=\"pay\" onclick=\"finish('pay')\">Pay</button> "
      + "<button id=\"cancel\" onclick=\"finish('cancel')\">Cancel</button>" : "")
      + "<script>function finish(action){fetch(location.pathname+location.search+'&action='+action,{method:'POST'})"
      + ".then(function(r){return r.text();}).then(function(t){document.getElementById('s').textContent=t;"
      + "esd.executeNotification(t);}).catch(function(){esd.executeNotification('ServerUnavailable');});}"
      + "</script></body></html>";
  }

  private synchronized String deleteAccountPage(final String httpMethod, final Map<String, String> query) {
    final String userID = deleteTokens.get(query.getOrDefault("token", ""));
    final JsonObject user = userID == null ? null : find(users, "UserID", userID);
    if ("POST".equals(httpMethod)) {
      if (user == null) {
        return "Invalid";
      }
      deleteUser(userID);
      return "Deleted";
    }
    return "<!DOCTYPE html><html><head><meta name=\"viewport\" content=\"width=device-width\">"
      + "<title>Delete account</title></head><body><h3>Delete account (stand-in server)</h3><p id=\"s\">"
      + (user != null ? "Delete the account " + strOf(user, "EmailAddress") + " and all its cards?"
      : "This link is not valid.") + "</p>"
      + (user != null ? "<button id=\"delete\" onclick=\"del()\">Delete my account</button>" : "")
      + "<script>function del(){fetch(location.pathname+location.search,{method:'POST'})"
      + ".then(function(r){return r.text();}).then(function(t){document.getElementById('s').textContent=t;"
      + "if(t==='Deleted'){esd.executeAccountDeleted();}});}</script></body></html>";
  }

  private synchronized String resetPasswordPage(final String httpMethod, final Map<String, String> query,
                                                final Map<String, String> form) {
    final String userID = resetTokens.get(query.getOrDefault("token", ""));
    final JsonObject user = userID == null ? null : find(users, "UserID", userID);
    if (user == null) {
      return "<!DOCTYPE html><html><body><p>This link is not valid.</p></body></html>";
    }
    if ("POST".equals(httpMethod) && !form.getOrDefault("password", "").isEmpty()) {
      user.addProperty("Password", form.get("password"));
      resetTokens.values().removeIf(userID::equalsIgnoreCase);
      return "<!DOCTYPE html><html><body><p>Your password has been changed.</p></body></html>";
    }
    return "<!DOCTYPE html><html><body><form method=\"post\">New password for " + strOf(user, "EmailAddress")
      + ": <input type=\"password\" name=\"password\"> <button>Change</button></form></body></html>";
  }

  // ---- helpers ------------------------------------------------------------------------------------------------------

  private void copyInto(final List<JsonObject> list, final String key) {
    if (data.has(key)) {
      for (final JsonElement element : data.getAsJsonArray(key)) {
        list.add(element.getAsJsonObject().deepCopy());
      }
    }
  }

  private static List<JsonObject> copies(final List<JsonObject> list) {
    final List<JsonObject> result = new ArrayList<>();
    for (final JsonObject o : list) {
      result.add(o.deepCopy());
    }
    return result;
  }

  private static JsonObject code(final int resultCode) {
    final JsonObject d = new JsonObject();
    d.addProperty("ResultCode", resultCode);
    return d;
  }

  private static JsonObject find(final List<JsonObject> list, final String key, final String value) {
    if (value == null) {
      return null;
    }
    for (final JsonObject o : list) {
      if (strOf(o, key).equalsIgnoreCase(value)) {
        return o;
      }
    }
    return null;
  }

  private JsonObject userByEmail(final String email) {
    return email == null ? null : find(users, "EmailAddress", email.trim());
  }

  private JsonObject cardOf(final JsonObject user, final JsonObject location) {
    return location == null ? null : cardAt(user, strOf(location, "DatabaseID"));
  }

  private JsonObject cardAt(final JsonObject user, final String databaseID) {
    for (final JsonObject card : cards) {
      if (strOf(card, "UserID").equalsIgnoreCase(strOf(user, "UserID"))
        && strOf(card, "DatabaseID").equalsIgnoreCase(databaseID)) {
        return card;
      }
    }
    return null;
  }

  private JsonObject machineBySerial(final String databaseID, final String serial) {
    for (final JsonObject machine : machines) {
      final JsonObject location = find(locations, "LocationID", strOf(machine, "LocationID"));
      if (strOf(machine, "SerialNumber").equals(serial) && location != null
        && strOf(location, "DatabaseID").equalsIgnoreCase(databaseID)) {
        return machine;
      }
    }
    return null;
  }

  private static boolean topOffPossible(final JsonObject machine) {
    return "Dryer".equalsIgnoreCase(strOf(machine, "SetupType")) && intOf(machine, "TopoffMinutes") > 0;
  }

  // The machine's price less the card's discount, in cents.
  private static double price(final JsonObject machine, final String key, final JsonObject card) {
    final double discount = card != null ? numOf(card, "DiscountPercent") : 0;
    return round(numOf(machine, key) * (100 - discount) / 100);
  }

  private void addEvent(final JsonObject card, final String readerID, final long date, final String type,
                        final int typeID, final double amount, final String literal) {
    final JsonObject event = new JsonObject();
    event.addProperty("CardID", strOf(card, "CardID"));
    event.addProperty("ReaderID", readerID);
    event.addProperty("EventDate", formatDate(date));
    event.addProperty("EventType", type);
    event.addProperty("EventTypeID", typeID);
    event.addProperty("Amount", String.format(Locale.US, "%.2f", amount));
    event.addProperty("ResultingBalance", String.format(Locale.US, "%.2f", numOf(card, "Balance")));
    event.addProperty("LiteralData", literal);
    events.add(0, event);
  }

  private void mail(final String to, final String subject, final String link) {
    final JsonObject email = new JsonObject();
    email.addProperty("To", to);
    email.addProperty("Subject", subject);
    email.addProperty("Link", link);
    email.addProperty("Date", formatDate(System.currentTimeMillis()));
    sentEmails.add(email);
  }

  private String setting(final String key) {
    final JsonObject settings = data.getAsJsonObject("settings");
    return settings.has(key) ? settings.get(key).getAsString() : "";
  }

  private static boolean isEmail(final String email) {
    return email != null && email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
  }

  private static int minutesLeft(final long until) {
    final long left = until - System.currentTimeMillis();
    return left <= 0 ? 0 : (int) ((left + 59999) / 60000);
  }

  private static double round(final double value) {
    return Math.round(value * 100) / 100.0;
  }

  static String strOf(final JsonObject o, final String key) {
    return o == null || !o.has(key) || o.get(key).isJsonNull() ? "" : o.get(key).getAsString();
  }

  static double numOf(final JsonObject o, final String key) {
    return o == null || !o.has(key) || o.get(key).isJsonNull() ? 0 : o.get(key).getAsDouble();
  }

  static int intOf(final JsonObject o, final String key) {
    return o == null || !o.has(key) || o.get(key).isJsonNull() ? 0 : o.get(key).getAsInt();
  }

  static boolean boolOf(final JsonObject o, final String key) {
    return o != null && o.has(key) && !o.get(key).isJsonNull() && o.get(key).getAsBoolean();
  }

  private static SimpleDateFormat dateFormat() {
    final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
    format.setTimeZone(TimeZone.getTimeZone("UTC"));
    return format;
  }

  static String formatDate(final long millis) {
    return dateFormat().format(new Date(millis));
  }

  // A date the app sent; the time of arrival when it cannot be read.
  static long parseDate(final String text) {
    try {
      return dateFormat().parse(text).getTime();
    } catch (ParseException e) {
      return System.currentTimeMillis();
    }
  }

  private static String sha256(final String text) {
    try {
      final StringBuilder hex = new StringBuilder();
      for (final byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
        hex.append(String.format("%02x", b));
      }
      return hex.toString();
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }

  private static String readBody(final InputStream in) throws IOException {
    return new String(in.readAllBytes(), StandardCharsets.UTF_8);
  }

  private static Map<String, String> parseForm(final String raw) {
    final Map<String, String> map = new HashMap<>();
    if (raw != null && !raw.isEmpty()) {
      for (final String pair : raw.split("&")) {
        final int eq = pair.indexOf('=');
        if (eq > 0) {
          map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
      }
    }
    return map;
  }
}
