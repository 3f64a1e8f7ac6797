/*
 * Wraps each remote command in a static method. Each method puts underscore-prefixed arguments
 * into a JSONObject, sends them through LaundryApiClient.sendJsonRequest with a request UUID and
 * an optional session UUID, and turns the "d" payload of the reply into an integer result code
 * plus values in ObjectHolder out-parameters. Depending on the command, "d" arrives either as a
 * nested object or as a string that is parsed again as JSON. Login and location assignment share
 * one parse chain: parseBundle, then parseUserInformation, then parseConsolidatedBundle, which in
 * turn runs parseEvents, parseCardInformation, parseMachines, applyMachineGroups, parseSettings
 * and parseAddValueAmounts, stopping at the first result code other than 1. Exceptions are printed
 * and recorded to Crashlytics rather than thrown, so callers see the default 89999 or a small
 * status object built from a switch over the result code.
 */
package com.rentedex.laundrylink;

import app.util.BooleanHolder;
import app.util.CommonUtils;
import app.util.JsonUtils;
import app.util.ObjectHolder;

import android.text.TextUtils;

import com.rentedex.laundrylink.defs.CardInformation;
import com.rentedex.laundrylink.defs.EventInfo;
import com.rentedex.laundrylink.defs.Group;
import com.rentedex.laundrylink.defs.LocationData;
import com.rentedex.laundrylink.defs.Machine106;
import com.rentedex.laundrylink.defs.MachineAvailability;
import com.rentedex.laundrylink.defs.VendTotals;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;
import java.util.TreeMap;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// ---------------------------------------------------------------------------------------------------------------------
public abstract class LaundryLinkApi {

// ---------------------------------------------------------------------------------------------------------------------
private static void parseUrl(final JSONObject result, final ObjectHolder outUrl) {
  // getString throws when "URL" is absent. The catch then leaves outUrl with whatever it held
  // before, so deleteAccount can report success while outURL is still unset.
  try {
    outUrl.setValue(result.getString("URL"));
  } catch (Exception e) {
    e.printStackTrace();
    FirebaseCrashlytics.getInstance().recordException(e);
  }
}

// ---------------------------------------------------------------------------------------------------------------------
private static void parseValuesMap(final JSONObject result, final ObjectHolder outMap) {
  // The entries are collected in a sorted TreeMap, and outMap is assigned only after every entry
  // has been read. A failure part-way through therefore leaves outMap untouched;
  // getAdditionalInformation2 has already cleared it to null.
  final TreeMap<String, String> enumeratedValues = new TreeMap<>();
  try {
    final JSONObject values = result.getJSONObject("Values");
    // For an empty "Values" object, org.json's names() gives null, so the length call throws and
    // the catch leaves outMap unset rather than holding an empty map.
    final JSONArray keyNames = values.names();
    for (int i = 0; i < keyNames.length(); ++i) {
      final String name = keyNames.getString(i);
      final String value = values.getString(name);
      enumeratedValues.put(name, value);
    }
    outMap.setValue(enumeratedValues);
  } catch (Exception e) {
    e.printStackTrace();
    FirebaseCrashlytics.getInstance().recordException(e);
  }
}

// ---------------------------------------------------------------------------------------------------------------------
private static void parseValuesList(final JSONObject result, final ArrayList<String> outList) {
  // Unlike the map variant, elements are appended straight into the caller's list. If element 3 of
  // 5 cannot be read as a string, elements 0 to 2 stay in outList and the rest are lost. Existing
  // list contents are never cleared.
  try {
    final JSONArray values = result.getJSONArray("Values");
    for (int i = 0; i < values.length(); ++i) {
      final String value = values.getString(i);
      outList.add(value);
    }
  } catch (Exception e) {
    e.printStackTrace();
    FirebaseCrashlytics.getInstance().recordException(e);
  }
}

// ---------------------------------------------------------------------------------------------------------------------
private static void parseLocations(final JSONObject result, final ArrayList<LocationData> outLocations) {
  // Each array element must carry every field read below. A missing field throws, which ends the
  // whole loop, and the locations added before that point remain in outLocations.
  try {
    final JSONArray locations = result.getJSONArray("Locations");
    for (int i = 0; i < locations.length(); ++i) {
      final JSONObject location = locations.getJSONObject(i);
      // The IDs and the CycleView flag are read before the other fields because they are the
      // inputs to the isLocationValid filter. LocationData is built only for entries that pass it.
      final String databaseID = location.getString("DatabaseID");
      final String locationID = location.getString("LocationID");
      final boolean cycleView = location.getBoolean("CycleView");
      if (isLocationValid(databaseID, locationID, cycleView)) {
        // The first constructor argument is the server's distance value. refreshLocation, which
        // gets no distance, passes 0 in that position.
        outLocations.add(new LocationData(
          location.getInt("DistanceInMiles"),
          locationID,
          databaseID,
          location.getString("GroupID"),
          location.getDouble("Lat"),
          location.getDouble("Lng"),
          location.getString("StoreName"),
          location.getString("StoreAddress"),
          cycleView
        ));
      }
    }
  } catch (Exception e) {
    e.printStackTrace();
    FirebaseCrashlytics.getInstance().recordException(e);
  }
}

// ---------------------------------------------------------------------------------------------------------------------
private static void parseAdditionalInformation(
  final JSONObject resp, final ObjectHolder outAdditionalInformation
) throws JSONException {
  // "Key" and "Value" are parallel arrays, paired by index. Throws JSONException if either array
  // is missing; callers catch it.
  final JSONArray keys = resp.getJSONArray("Key");
  final JSONArray values = resp.getJSONArray("Value");
  final TreeMap<String, String> information = new TreeMap<>();
  // The holder is cleared first, so a rejected pair of arrays reports null instead of leaving a
  // map from an earlier call.
  outAdditionalInformation.setValue(null);
  // The arrays are accepted only when they are non-empty and the same length. For example, 3 keys
  // against 2 values, or 0 keys against 0 values, both leave the holder null. A repeated key keeps
  // the value that appears last, because TreeMap.put overwrites.
  if ((keys.length() > 0) && (keys.length() == values.length())) {
    for (int i = 0; i < keys.length(); ++i) {
      final String key = keys.getString(i);
      final String val = values.getString(i);
      information.put(key, val);
    }
    outAdditionalInformation.setValue(information);
  }
}

// ---------------------------------------------------------------------------------------------------------------------
private static int parseMachineAvailability(final JSONObject result, final ObjectHolder outAvailability) {
  // 89999 is returned only if reading ResultCode itself throws. Once the code has been read, a
  // later parse failure returns that code with outAvailability still null.
  int resultCode = 89999;
  outAvailability.setValue(null);
  try {
    resultCode = getResultCode(result);
    // Only code 1 has a "MachinesAvailability" array to read. Any other code is passed back
    // unchanged for getMachineAvailability to map.
    if (resultCode == 1) {
      final JSONArray daysArray = result.getJSONArray("MachinesAvailability");
      final ArrayList<MachineAvailability> arr = new ArrayList<>();
      arr.ensureCapacity(daysArray.length());
      // Each element becomes one MachineAvailability row keyed by Weekday and Hour. The finished
      // list is published to the holder only after every row has parsed.
      for (int i = 0; i < daysArray.length(); ++i) {
        final JSONObject dayObject = daysArray.getJSONObject(i);
        final MachineAvailability mav = new MachineAvailability();
        mav.Weekday = dayObject.getInt("Weekday");
        mav.Hour = dayObject.getInt("Hour");
        mav.BusyPercentage = dayObject.getDouble("BusyPercentage");
        mav.Closed = dayObject.getBoolean("Closed");
        arr.add(mav);
      }
      outAvailability.setValue(arr);
    }
  } catch (Exception e) {
    e.printStackTrace();
    FirebaseCrashlytics.getInstance().recordException(e);
  }
  return resultCode;
}

// ---------------------------------------------------------------------------------------------------------------------
private static int applyMachineGroups(
  final JSONObject resp, final ArrayList<Machine106> machines
) throws JSONException {
  // Unlike most parsers here, this one does not catch JSONException; it lets it reach
  // parseConsolidatedBundle's catch. It mutates the Machine106 objects in place and produces no
  // new list.
  final int resultCode = getResultCode(resp);
  if (resultCode == 1) {
    final JSONArray groups = resp.getJSONArray("Groups");
    // The nesting is groups × machines × readers. With 4 groups, 20 machines and 5 readers per
    // group, contentEquals runs 400 times. A machine whose ReaderID appears in two groups gets
    // addGroupName called twice, and a group whose readers match no machine changes nothing.
    for (int i = 0; i < groups.length(); ++i) {
      final JSONObject groupObject = groups.getJSONObject(i);
      // The group's ID, label and address are read once per group, before the machine loop, so
      // every matching machine receives the same three values.
      final Group group = parseGroup(groupObject);
      final JSONArray groupReaders = groupObject.getJSONArray("Readers");
      for (final Machine106 machine : machines) {
        for (int j = 0; j < groupReaders.length(); ++j) {
          final String groupRID = groupReaders.getString(j);
          if (machine.ReaderID.contentEquals(groupRID)) {
            machine.addGroupName(group.GroupID, group.Label, group.Address);
          }
        }
      }
    }
  }
  return resultCode;
}

// ---------------------------------------------------------------------------------------------------------------------
private static int parseManagementCardData(
  final JSONObject result, final ObjectHolder outData
) {
  // outData is cleared up front, so any code other than 1, or a decode failure, leaves it null.
  int resultCode = 89999;
  outData.setValue(null);
  try {
    resultCode = getResultCode(result);
    if (resultCode == 1) {
      // JsonUtils.decodeBase64Field turns the text field into raw bytes. A decode exception falls
      // to the catch below, which keeps the already-read code, usually 1.
      final byte[] data = JsonUtils.decodeBase64Field(result, "ManagementCardData");
      outData.setValue(data);
    }
  } catch (Exception e) {
    e.printStackTrace();
    FirebaseCrashlytics.getInstance().recordException(e);
  }
  return resultCode;
}

// ---------------------------------------------------------------------------------------------------------------------
private static int parseMachines(final JSONObject result, final ObjectHolder outMachines) throws JSONException {
  // Unlike the other result-code parsers, this one propagates JSONException, both from the array
  // and from the strict fields inside parseMachine.
  int resultCode = getResultCode(result);
  outMachines.setValue(null);
  if (resultCode == 1) {
    // Reads the "Machines3" array. Its length only pre-sizes the list; the final size can be
    // smaller.
    final JSONArray machinesArray = result.getJSONArray("Machines3");
    final ArrayList<Machine106> machines = new ArrayList<>();
    machines.ensureCapacity(machinesArray.length());
    for (int i = 0; i < machinesArray.length(); ++i) {
      final JSONObject machineObject = machinesArray.getJSONObject(i);
      final Machine106 machine = parseMachine(machineObject);
      // parseMachine returns null for an entry whose ReaderID fails isNonNilUuid. Such entries are
      // skipped, so 10 array entries with 2 rejected IDs yield a list of 8.
      if (machine != null) {
        machines.add(machine);
      }
    }
    outMachines.setValue(machines);
  } else if (resultCode == 116) {
    resultCode = 1;
    outMachines.setValue(new ArrayList<>());
  }
  return resultCode;
}

// ---------------------------------------------------------------------------------------------------------------------
private static int parseConsolidatedBundle(
  final JSONObject bundle,
  final ObjectHolder outCardInfo,
  final ObjectHolder outEvents,
  final ObjectHolder outMachines,
  final ObjectHolder outSettings,
  final ObjectHolder outAddValueAmounts
) {
  // The steps run in a fixed order, and each later step needs the one before it to return 1. In
  // particular, applyMachineGroups reads the list that parseMachines placed in outMachines.
  // Holders for steps that are never reached keep whatever they held before the call.
  int resultCode = 89999;
  try {
    // Account history comes from the nested "AccountHistory" object. parseEvents reports 1
    // whenever every event parsed, without reading a ResultCode there.
    resultCode = parseEvents(bundle.getJSONObject("AccountHistory"), outEvents);
    if (resultCode != 1) {
      return resultCode;
    }
    // Card information is read from the same bundle object, under its own "CardInformation" key
    // with a separate ResultCode.
    resultCode = parseCardInformation(bundle, outCardInfo);
    // A card-information code of 115 ends the chain early and reports overall success. Machines,
    // settings and add-value amounts are then not parsed, and their holders are not touched.
    if (resultCode == 115) {
      return 1;
    }

    if (resultCode == 1) {
      resultCode = parseMachines(bundle.getJSONObject("MachinesInformation3"), outMachines);
      if (resultCode == 1) {
        // The cast is unchecked. requireNonNull holds here because parseMachines sets a list,
        // possibly empty, whenever it returns 1.
        resultCode = applyMachineGroups(
          bundle.getJSONObject("MachineGroupsInformation"),
          Objects.requireNonNull((ArrayList<Machine106>) outMachines.getValue())
        );
        if (resultCode == 1) {
          // Settings are parsed only after machine groups succeed. The settings holder is
          // therefore written here only when every earlier step returned 1.
          resultCode = parseSettings(bundle.getJSONObject("Settings"), outSettings);
          if (resultCode == 1) {
            resultCode = parseAddValueAmounts(bundle.getJSONObject("AddValueAmount"), outAddValueAmounts);
          }
        }
      }
    }
  } catch (Exception e) {
    e.printStackTrace();
    FirebaseCrashlytics.getInstance().recordException(e);
  }
  return resultCode;
}

// ---------------------------------------------------------------------------------------------------------------------
private static int parseReaderInformation(final JSONObject result, final ObjectHolder outMachine) {
  // outMachine is cleared first and set only on code 1. Even then it can hold null, because
  // parseMachine returns null when ReaderID fails the UUID check, while the result code stays 1.
  int resultCode = 89999;
  outMachine.setValue(null);
  try {
    resultCode = getResultCode(result);
    if (resultCode == 1) {
      // The single machine sits under "ReaderInformation3" and uses the same field layout that
      // parseMachine reads for each entry of "Machines3".
      final JSONObject machineObject = result.getJSONObject("ReaderInformation3");
      final Machine106 machine = parseMachine(machineObject);
      outMachine.setValue(machine);
    }
  } catch (Exception e) {
    e.printStackTrace();
    FirebaseCrashlytics.getInstance().recordException(e);
  }
  return resultCode;
}

// ---------------------------------------------------------------------------------------------------------------------
private static int parseSettings(final JSONObject result, final ObjectHolder outSettings) throws JSONException {
  // The ResultCode is checked before the Key/Value arrays are touched. With a code of 1 and empty
  // or mismatched arrays, the method returns 1 while outSettings stays null.
  final int resultCode = getResultCode(result);
  outSettings.setValue(null);
  if (resultCode == 1) {
    final JSONArray keys = result.getJSONArray("Key");
    final JSONArray values = result.getJSONArray("Value");
    final TreeMap<String, String> settings = new TreeMap<>();
    if (keys.length() > 0 && keys.length() == values.length()) {
      for (int i = 0; i < keys.length(); ++i) {
        final String key = keys.getString(i);
        String value = values.getString(i);
        // The Java literal forms the regex \r\n, so each carriage-return plus line-feed pair
        // collapses to one line feed. For example, "a\r\nb" becomes "a\nb"; a lone carriage return
        // is left as is.
        value = value.replaceAll("\\r\\n", "\n");
        settings.put(key, value);
      }
      outSettings.setValue(settings);
    }
  }
  return resultCode;
}

// ---------------------------------------------------------------------------------------------------------------------
private static int parseUserInformation(
  final JSONObject result,
  final ObjectHolder outFirstName,
  final ObjectHolder outLastName,
  final ObjectHolder outCardID,
  final ObjectHolder outDatabaseID,
  final ObjectHolder outLocationID,
  final ObjectHolder outUserID,
  final ObjectHolder outLocationName,
  final ObjectHolder outLocationAddress
) throws JSONException {
  // The code is re-read from the raw JSON, so the 169 that parseBundle already accepted shows up
  // again here and needs the same rewrite to 1.
  int resultCode = getResultCode(result);
  if (resultCode == 169) {
    resultCode = 1;
  }
  if (resultCode == 1) {
    // All eight fields are written into the caller's holders before any validation. A failed check
    // below therefore returns 89999 with the holders still filled.
    outFirstName.setValue(JsonUtils.getStringField(result, "FirstName"));
    outLastName.setValue(JsonUtils.getStringField(result, "LastName"));
    outCardID.setValue(JsonUtils.getStringField(result, "CardID"));
    outDatabaseID.setValue(JsonUtils.getStringField(result, "DatabaseID"));
    outLocationID.setValue(JsonUtils.getStringField(result, "LocationID"));
    outUserID.setValue(JsonUtils.getStringField(result, "UserID"));
    outLocationName.setValue(JsonUtils.getStringField(result, "LocationName"));
    outLocationAddress.setValue(JsonUtils.getStringField(result, "LocationAddress"));
    // CardID, DatabaseID and LocationID must pass CommonUtils.isUuid, and UserID must pass the
    // stricter isNonNilUuid. requireNonNull throws NullPointerException for a missing field; that
    // is not a JSONException, so it escapes to parseBundle's general catch, which turns it into
    // 89999.
    if (!CommonUtils.isUuid(Objects.requireNonNull((String) outCardID.getValue()))
      || !CommonUtils.isUuid(Objects.requireNonNull((String) outDatabaseID.getValue()))
      || !CommonUtils.isUuid(Objects.requireNonNull((String) outLocationID.getValue()))
      || !CommonUtils.isNonNilUuid((String) outUserID.getValue())) {
      resultCode = 89999;
    }
  }
  return resultCode;
}

// ---------------------------------------------------------------------------------------------------------------------
private static int getResultCode(final JSONObject obj) throws JSONException {
  // Every parser goes through this single read. Android's org.json getInt throws JSONException
  // when "ResultCode" is missing or cannot be read as a number, and each caller either catches
  // that or lets it propagate.
  return obj.getInt("ResultCode");
}

// ---------------------------------------------------------------------------------------------------------------------
public static int referFriend(
  final String userID,
  final String installationToken,
  final String email,
  final String appKey,
  final UUID requestID,
  final UUID sessionID
) {
  // A JSONException while filling args is only logged. The request is still sent with whichever
  // fields were put before the failure.
  final JSONObject args = new JSONObject();
  final ObjectHolder result = new ObjectHolder(null);
  try {
    args.put("_AppKey", appKey);
    args.put("_UserID", userID);
    args.put("_InstallationToken", installationToken);
    args.put("_Email", email);
  } catch (JSONException e) {
    e.printStackTrace();
    FirebaseCrashlytics.getInstance().recordException(e);
  }
  int resultCode = 89999;
  try {
    // Only status 0 means the reply body was placed in result. Status 1 maps to 89998, and any
    // other status falls out of the switch to 89999.
    final int status = LaundryApiClient.sendJsonRequest(
      "ReferFriend", args, requestID, sessionID, result, null
    ).status;
    switch (status) {
      case 0: {
        final JSONObject content = Objects.requireNonNull((JSONObject) result.getValue());
        // Here "d" is a nested object, so its ResultCode is read directly, without a second JSON
        // parse.
        return getResultCode(content.getJSONObject("d"));
      }
      case 1:
        return 89998;
    }
  } catch (Exception e) {
    e.printStackTrace();
    FirebaseCrashlytics.getInstance().recordException(e);
  }
  return resultCode;
}

// ---------------------------------------------------------------------------------------------------------------------
public static int consolidatedRefresh(
  final String userID,
  final String appKey,
  final UUID requestID,
  final UUID sessionID,
  final ObjectHolder cardInfo,
  final ObjectHolder events,
  final ObjectHolder machines,
  final ObjectHolder settings,
  final ObjectHolder addValueAmounts
) {
  // consolidatedRefresh requests a fresh copy of the same data set that login loads, with no
  // user-information layer. It fills the five caller holders through parseConsolidatedBundle.
  final JSONObject args = new JSONObject();
  final ObjectHolder result = new ObjectHolder(null);
  try {
    args.put("_AppKey", appKey);
    args.put("_UserID", userID);
  } catch (JSONException e) {
    e.printStackTrace();
    FirebaseCrashlytics.getInstance().recordException(e);
  }
  int resultCode = 89999;
  try {
    final int status = LaundryApiClient.sendJsonRequest(
      "ConsolidatedRefresh3", args, requestID, sessionID, result, null
    ).status;
    switch (status) {
      case 0: {
        final JSONObject content = Objects.requireNonNull((JSONObject) result.getValue());
        final JSONObject bundle = content.getJSONObject("d");
        // The top-level ResultCode of "d" is checked first, because parseConsolidatedBundle only
        // reads the nested objects and never looks at the outer code.
        resultCode = getResultCode(bundle);
        if (resultCode == 1) {
          resultCode =
            parseConsolidatedBundle(bundle, cardInfo, events, machines, settings, addValueAmounts);
        }
        break;
      }
      case 1:
        resultCode = 89998;
        break;
    }
  } catch (Exception e) {
    e.printStackTrace();
    FirebaseCrashlytics.getInstance().recordException(e);
  }
  return resultCode;
}

// ---------------------------------------------------------------------------------------------------------------------
public static int refreshLocation(
  final String locationID, final String appKey, final UUID requestID, final UUID sessionID, final ObjectHolder outLocation
) {
  // outLocation is written only when the inner code is 1. Otherwise the caller's holder keeps its
  // earlier value.
  final JSONObject args = new JSONObject();
  final ObjectHolder result = new ObjectHolder(null);
  try {
    args.put("_AppKey", appKey);
    args.put("_LocationID", locationID);
  } catch (JSONException e) {
    e.printStackTrace();
    FirebaseCrashlytics.getInstance().recordException(e);
  }
  try {
    final int status = LaundryApiClient.sendJsonRequest(
      "RefreshLocation2", args, requestID, sessionID, result, null
    ).status;
    // Unlike methods that map status 1 to 89998, every status other than 0 ends at the final
    // return of 89999.
    if (status == 0) {
      final JSONObject content = Objects.requireNonNull((JSONObject) result.getValue());
      final String content_d = content.getString("d");
      // This command returns "d" as a JSON string, so it is parsed a second time before fields are
      // read.
      final JSONObject resultObject = new JSONObject(content_d);
      if (getResultCode(resultObject) == 1) {
        final String id = resultObject.getString("LocationID");
        final String dbId = resultObject.getString("DatabaseID");
        final String gid = resultObject.getString("GroupID");
        // This reply uses "Latitude" and "Longitude", while the location-search reply handled by
        // parseLocations uses "Lat" and "Lng".
        final double lat = resultObject.getDouble("Latitude");
        final double lng = resultObject.getDouble("Longitude");
        final String name = resultObject.getString("StoreName");
        final String addr = resultObject.getString("StoreAddress");
        final boolean cycleView = resultObject.getBoolean("CycleView");
        // The distance argument is 0 because this reply carries no distance field.
        outLocation.setValue(new LocationData(0, id, dbId, gid, lat, lng, name, addr, cycleView));
      }
      // The code is read again from the same object and gives the same value as the check above,
      // so a non-1 code is returned with outLocation unchanged.
      return getResultCode(resultObject);
    }
  } catch (Exception e) {
    e.printStackTrace();
    FirebaseCrashlytics.getInstance().recordException(e);
  }
  return 89999;
}

// ---------------------------------------------------------------------------------------------------------------------
public static RefreshMachineStatusResult refreshMachineStatus(
  final String machineSerial,
  final String databaseID,
  final String appKey,
  final UUID requestID,
  final UUID sessionID,
  final ObjectHolder outMachine
) {
  final JSONObject args = new JSONObject();
  final ObjectHolder result = new ObjectHolder(null);
  try {
    args.put("_AppKey", appKey);
    args.put("_DatabaseID", databaseID);
    args.put("_MachineSerialNumber", machineSerial);
  } catch (JSONException e) {
    e.printStackTrace();
    FirebaseCrashlytics.getInstance().recordException(e);
    // Failing to build the arguments returns status 3 at once, without sending anything.
    return new RefreshMachineStatusResult(3);
  }
  int resultCode = 89999;
  try {
    final int status = LaundryApiClient.sendJsonRequest(
      "RefreshMachineStatus", args, requestID, sessionID, result, null
    ).status;
    switch (status) {
      case 0: {
        final JSONObject content = Objects.requireNonNull((JSONObject) result.getValue());
        final String content_d = content.getString("d");
        final JSONObject resultObject = new JSONObject(content_d);
        // "d" is a string here as well. parseReaderInformation catches its own exceptions and
        // returns the code it managed to read.
        resultCode = parseReaderInformation(resultObject, outMachine);
        break;
      }
      case 1:
        resultCode = 89998;
        break;
    }
  } catch (Exception e) {
    e.printStackTrace();
    FirebaseCrashlytics.getInstance().recordException(e);
  }
  // Java matches case labels regardless of their order, so placing default second changes nothing.
  // Code 1 gives 0, "Success"; 110, 111, 115, 146 and 174 give 1, "Failed"; -1 and 122 give 2,
  // "Session Expired"; everything else, including 89998 and 89999, gives 3.
  switch (resultCode) {
    case 1:
      return new RefreshMachineStatusResult(0);
    default:
      return new RefreshMachineStatusResult(3);
    case 110:
    case 111:
    case 115:
    case 146:
    case 174:
      return new RefreshMachineStatusResult(1);
    case -1:
    case 122:
      return new RefreshMachineStatusResult(2);
  }
}

// ---------------------------------------------------------------------------------------------------------------------
public static int register(
  final String firstName, final String lastName, final String appKey, final String emailAddress, final String password
) {
  // register and the password and email-based delete methods run before a session exists. They
  // pass a fresh random request UUID and a null session to sendJsonRequest.
  final JSONObject args = new JSONObject();
  final ObjectHolder result = new ObjectHolder(null);
  try {
    args.put("_FirstName", firstName);
    args.put("_LastName", lastName);
    args.put("_EmailAddress", emailAddress);
    args.put("_Password", password);
  } catch (JSONException e) {
    e.printStackTrace();
    FirebaseCrashlytics.getInstance().recordException(e);
  }
  try {
    final int status = LaundryApiClient.sendJsonRequest(
      "Register", args, UUID.randomUUID(), null, result, null
    ).status;
    if (status == 0) {
      final JSONObject content = Objects.requireNonNull((JSONObject) result.getValue());
      return getResultCode(content.getJSONObject("d"));
    }
  } catch (Exception e) {
    e.printStackTrace();
    FirebaseCrashlytics.getInstance().recordException(e);
  }
  return 89999;
}

// ---------------------------------------------------------------------------------------------------------------------
public static int requestService2(
  final String machineSerial, final String message, final String appKey, final UUID requestID, final UUID sessionID
) {
  // requestService2 and requestService send the same reader serial, and requestService2 adds a
  // "_Message" text. Both read the code from a string-encoded "d".
  final JSONObject args = new JSONObject();
  final ObjectHolder result = new ObjectHolder(null);
  try {
    args.put("_AppKey", appKey);
    args.put("_ReaderSerialNumber", machineSerial);
    args.put("_Message", message);
  } catch (JSONException e) {
    e.printStackTrace();
    FirebaseCrashlytics.getInstance().recordException(e);
  }
  try {
    final int status = LaundryApiClient.sendJsonRequest(
      "RequestService2", args, requestID, sessionID, result, null
    ).status;
    if (status == 0) {
      final JSONObject content = Objects.requireNonNull((JSONObject) result.getValue());
      final String content_d = content.getString("d");
      return getResultCode(new JSONObject(content_d));
    }
  } catch (Exception e) {
    e.printStackTrace();
    FirebaseCrashlytics.getInstance().recordException(e);
  }
  return 89999;
}

// ---------------------------------------------------------------------------------------------------------------------
public static int requestService(
  final String machineSerial, final String appKey, final UUID requestID, final UUID sessionID
) {
  final JSONObject args = new JSONObject();
  final ObjectHolder result = new ObjectHolder(null);
  try {
    args.put("_AppKey", appKey);
    args.put("_ReaderSerialNumber", machineSerial);
  } catch (JSONException e) {
    e.printStackTrace();
    FirebaseCrashlytics.getInstance().recordException(e);
  }
  try {
    final int status = LaundryApiClient.sendJsonRequest(
      "RequestService", args, requestID, sessionID, result, null
    ).status;
    if (status == 0) {
      final JSONObject content = Objects.requireNonNull((JSONObject) result.getValue());
      final String content_d = content.getString("d");
      return getResultCode(new JSONObject(content_d));
    }
  } catch (Exception e) {
    e.printStackTrace();
    FirebaseCrashlytics.getInstance().recordException(e);
  }
  return 89999;
}

// ---------------------------------------------------------------------------------------------------------------------
private static Group parseGroup(final JSONObject jsObject) {
  // JsonUtils.getStringField reads the group's three string fields. No ResultCode is present at
  // this level.
  final Group group = new Group();
  group.GroupID = JsonUtils.getStringField(jsObject, "GroupID");
  group.Label = JsonUtils.getStringField(jsObject, "Label");
  group.Address = JsonUtils.getStringField(jsObject, "Address");
  return group;
}

// ---------------------------------------------------------------------------------------------------------------------
private static Machine106 parseMachine(final JSONObject jsonMachine) throws JSONException {
  // Required booleans, ints and strings are read with the strict org.json getters, so one missing
  // field throws JSONException out to the caller and the whole entry is lost. Only date parsing
  // and the AdditionalInformation block have their own catches.
  Machine106 machine = new Machine106();
  machine.ReaderID = JsonUtils.getStringField(jsonMachine, "ReaderID");
  machine.SetupType = JsonUtils.getStringField(jsonMachine, "SetupType");
  machine.Label = JsonUtils.getStringField(jsonMachine, "Label");
  machine.SerialNumber = JsonUtils.getStringField(jsonMachine, "SerialNumber");
  machine.IsBusy = jsonMachine.getBoolean("IsBusy");
  machine.IsReadyToVend = jsonMachine.getBoolean("IsReadyToVend");
  machine.IsOnline = jsonMachine.getBoolean("IsOnline");
  machine.MinutesRemaining = jsonMachine.getInt("MinutesRemaining");
  machine.BasePrice = jsonMachine.getDouble("BasePrice");
  //== StateDate
  try {
    // A ParseException is logged and StateDate keeps whatever value a new Machine106 starts with,
    // so one bad timestamp does not drop the machine.
    machine.StateDate = JsonUtils.getDateField(jsonMachine, "StateDateTimeUtc");
  } catch (ParseException e) {
    e.printStackTrace();
    FirebaseCrashlytics.getInstance().recordException(e);
  }
  machine.VendBluetooth = jsonMachine.getBoolean("VendBluetooth");
  machine.VendWebService = jsonMachine.getBoolean("VendWebService");
  machine.IsOnline = jsonMachine.getBoolean("IsOnline");
  // isNull is true for both an absent key and an explicit JSON null. Both cases become an empty
  // string instead of throwing.
  if (!jsonMachine.isNull("BluetoothMacAddress")) {
    machine.BluetoothMacAddress = jsonMachine.getString("BluetoothMacAddress");
  } else {
    machine.BluetoothMacAddress = "";
  }
  machine.IsAltStatePossible = jsonMachine.getBoolean("IsAltStatePossible");
  machine.IsAltBusy = jsonMachine.getBoolean("AltIsBusy");
  machine.IsAltReadyToVend = jsonMachine.getBoolean("AltIsReadyToVend");
  machine.AltMinutesRemaining = jsonMachine.getInt("AltMinutesRemaining");
  //== AltStateDate
  try {
    machine.AltStateDate = JsonUtils.getDateField(jsonMachine, "AltStateDateTimeUtc");
  } catch (ParseException e) {
    e.printStackTrace();
    FirebaseCrashlytics.getInstance().recordException(e);
  }
  // Unlike the label fields above, the VTM fields use the strict getString, so a JSON null or
  // missing value here makes parseMachine throw.
  machine.VTMType = jsonMachine.getString("VTMType");
  machine.VTMDeviceType = jsonMachine.getString("VTMDeviceType");
  machine.ManagementCardRequestIndex = jsonMachine.getInt("ManagementCardRequestIndex");

  // The rejection is decided only after every field has been read. A machine with a bad ReaderID
  // but a missing field therefore throws rather than returning null.
  if (!CommonUtils.isNonNilUuid(machine.ReaderID)) {
    machine = null;
  }
  // AdditionalInformation is still read for a rejected machine, but it is attached only when the
  // machine survived and the Key/Value arrays produced a map. A failure here is logged, and the
  // machine is returned without the map.
  try {
    final ObjectHolder pInfo = new ObjectHolder(null);
    final JSONObject addInfo = jsonMachine.getJSONObject("AdditionalInformation");
    parseAdditionalInformation(addInfo, pInfo);
    if (machine != null && pInfo.getValue() != null) {
      machine.AdditionalInformation = ((TreeMap<String, String>) pInfo.getValue());
    }
  } catch (JSONException e) {
    e.printStackTrace();
    FirebaseCrashlytics.getInstance().recordException(e);
  }
  return machine;
}

// ---------------------------------------------------------------------------------------------------------------------
public static boolean updateMachineManagementCardDataResult(
  final int requestIndex,
  final Date dateTimeUtc,
  final byte[] resultData,
  final int resultErrorCode,
  final String appKey,
  final UUID requestID,
  final UUID sessionID
) {
  final JSONObject args = new JSONObject();
  final ObjectHolder result = new ObjectHolder(null);
  // CommonUtils.createIsoUtcFormat builds a new formatter for each call, so no DateFormat instance
  // is shared between threads.
  final DateFormat format = CommonUtils.createIsoUtcFormat();
  try {
    args.put("_AppKey", appKey);
    args.put("_ManagementCardRequestIdx", requestIndex);
    args.put("_ResultDateTimeUtc", format.format(dateTimeUtc));
    // Result bytes are sent as hex text from CommonUtils.toHexChars. A null array is sent as an
    // empty string so that "_ResultBin" is always present.
    if (resultData != null) {
      args.put("_ResultBin", CommonUtils.toHexChars(resultData));
    } else {
      args.put("_ResultBin", "");
    }
    args.put("_ErrorCode", resultErrorCode);
  } catch (JSONException e) {
    e.printStackTrace();
    FirebaseCrashlytics.getInstance().recordException(e);
    // The boolean result collapses every outcome. Argument failure, status 1, other statuses and
    // any code other than 1 all return false.
    return false;
  }
  int resultCode = 89999;
  try {
    final int status = LaundryApiClient.sendJsonRequest(
      "UpdateMachineManagementCardDataResult", args, requestID, sessionID, result, null
    ).status;
    switch (status) {
      case 0: {
        final JSONObject content = Objects.requireNonNull((JSONObject) result.getValue());
        resultCode = getResultCode(content.getJSONObject("d"));
        break;
      }
      case 1:
        break;
    }
  } catch (Exception e) {
    e.printStackTrace();
    FirebaseCrashlytics.getInstance().recordException(e);
  }
  return (resultCode == 1);
}

// ---------------------------------------------------------------------------------------------------------------------
public static int updateUser(
  final String userID, final String locationID, final String appKey, final UUID requestID, final UUID sessionID
) {
  final JSONObject args = new JSONObject();
  final ObjectHolder result = new ObjectHolder(null);
  try {
    args.put("_AppKey", appKey);
    args.put("_UserID", userID);
    args.put("_NewLocationID", locationID);
    // This random "_RequestID" goes in the JSON body and is independent of the requestID that
    // sendJsonRequest receives.
    args.put("_RequestID", UUID.randomUUID().toString());
  } catch (JSONException e) {
    e.printStackTrace();
    FirebaseCrashlytics.getInstance().recordException(e);
  }
  try {
    final int status = LaundryApiClient.sendJsonRequest(
      "UpdateUser", args, requestID, sessionID, result, null
    ).status;
    if (status == 0) {
      final JSONObject content = Objects.requireNonNull((JSONObject) result.getValue());
      // Reads ResultCode directly, which behaves the same as getResultCode.
      return content.getJSONObject("d").getInt("ResultCode");
    }
  } catch (Exception e) {
    e.printStackTrace();
    FirebaseCrashlytics.getInstance().recordException(e);
  }
  return 89999;
}

// ---------------------------------------------------------------------------------------------------------------------
public static int virtualVend(
  final String userID,
  final String databaseID,
  final String readerSerialNumber,
  final String appKey,
  final UUID requestID,
  final UUID sessionID
) {
  final JSONObject args = new JSONObject();
  final ObjectHolder result = new ObjectHolder(null);
  try {
    args.put("_AppKey", appKey);
    args.put("_DatabaseID", databaseID);
    args.put("_ReaderSerialNumber", readerSerialNumber);
    // The user ID is sent under the "_AccountNumber" key.
    args.put("_AccountNumber", userID);
  } catch (JSONException e) {
    e.printStackTrace();
    FirebaseCrashlytics.getInstance().recordException(e);
  }
  try {
    final int status = LaundryApiClient.sendJsonRequest(
      "VirtualVend", args, requestID, sessionID, result, null
    ).status;
    if (status == 0) {
      final JSONObject content = Objects.requireNonNull((JSONObject) result.getValue());
      return getResultCode(content.getJSONObject("d"));
    }
  } catch (Exception e) {
    e.printStackTrace();
    FirebaseCrashlytics.getInstance().recordException(e);
  }
  return 89999;
}

// ---------------------------------------------------------------------------------------------------------------------
private static boolean isLocationAvailable(
  final String locationID, final String appKey, final UUID requestID, final UUID sessionID
) {
  // isLocationAvailable makes a second network call, a RefreshLocation2 round trip, reusing the
  // caller's request and session UUIDs.
  final ObjectHolder location = new ObjectHolder(null);
  // refreshLocation sets the holder only when it returns 1, which is why the requireNonNull calls
  // below do not throw on this path.
  if (refreshLocation(locationID, appKey, requestID, sessionID, location) != 1) {
    return false;
  }
  return isLocationValid(
    Objects.requireNonNull((LocationData) location.getValue()).getDatabaseID(),
    Objects.requireNonNull((LocationData) location.getValue()).getLocationID(),
    Objects.requireNonNull((LocationData) location.getValue()).isCycleView()
  );
}

// ---------------------------------------------------------------------------------------------------------------------
private static boolean isLocationValid(final String DatabaseID, final String LocationID, final boolean CycleView) {
  return true;
}

// ---------------------------------------------------------------------------------------------------------------------
public static AssignLocationResult assignLocationByBluetoothScan(
  final String userID,
  final ArrayList<String> discoveryResults,
  final String appKey,
  final UUID requestID,
  final UUID sessionID,
  final ObjectHolder outCardID,
  final ObjectHolder outDatabaseID,
  final ObjectHolder outLocationID,
  final ObjectHolder outLocationName,
  final ObjectHolder outLocationAddress,
  final ObjectHolder outCardInfo,
  final ObjectHolder outEvents,
  final ObjectHolder outMachines,
  final ObjectHolder outSettings,
  final ObjectHolder outAddValueAmounts
) {
  // The first name, last name and user ID that parseBundle fills are kept in local holders and
  // discarded; only the card, location and bundle holders belong to the caller.
  final JSONObject args = new JSONObject();
  final ObjectHolder result = new ObjectHolder(null);
  final ObjectHolder cardInfoBundleFirstName = new ObjectHolder(null);
  final ObjectHolder cardInfoBundleLastName = new ObjectHolder(null);
  final ObjectHolder cardInfoBundleUserID = new ObjectHolder(null);
  final ObjectHolder noCardsAvailableFromLocationLabel = new ObjectHolder(null);
  final StringBuilder discoveryArgs = new StringBuilder();
  // The discovery strings are joined with commas and no escaping. For example, ["A","B","C"]
  // becomes "A,B,C", and an empty list sends "".
  for (final String discoveryResult : discoveryResults) {
    if (discoveryArgs.length() > 0) {
      discoveryArgs.append(",");
    }
    discoveryArgs.append(discoveryResult);
  }
  int resultCode = 89999;
  try {
    args.put("_AppKey", appKey);
    args.put("_UserID", userID);
    args.put("_CustomApkName", "cyclepay.hercules");
    args.put("_DiscoveryResults", discoveryArgs.toString());
  } catch (JSONException e) {
    e.printStackTrace();
    FirebaseCrashlytics.getInstance().recordException(e);
    // Argument-building failure maps straight to status 4, the same as the default branch below.
    return new AssignLocationResult(4);
  }
  try {
    final int status = LaundryApiClient.sendJsonRequest(
      "AssignLocationByBluetoothScanResults4", args, requestID, sessionID, result, null
    ).status;
    // Only status 0 is parsed. Any other status leaves resultCode at 89999, which falls to status
    // 4.
    if (status == 0) {
      final JSONObject content = Objects.requireNonNull((JSONObject) result.getValue());
      final JSONObject bundle = content.getJSONObject("d");
      resultCode = parseBundle(
        bundle,
        cardInfoBundleFirstName,
        cardInfoBundleLastName,
        outCardID,
        outDatabaseID,
        outLocationID,
        cardInfoBundleUserID,
        outLocationName,
        outLocationAddress,
        outCardInfo,
        outEvents,
        outMachines,
        outSettings,
        outAddValueAmounts,
        noCardsAvailableFromLocationLabel
      );
    }
  } catch (Exception e) {
    e.printStackTrace();
    FirebaseCrashlytics.getInstance().recordException(e);
  }
  switch (resultCode) {
    case 1: {
      // Code 1 alone is not enough. The assigned location is confirmed by a separate refresh, and
      // outLocationID must hold a value, which parseUserInformation guarantees when it returns 1.
      if (isLocationAvailable(Objects.requireNonNull((String) outLocationID.getValue()), appKey, requestID, sessionID)) {
        return new AssignLocationResult(0);
      } else {
        // When the confirmation fails, every caller holder is cleared so that no data from the
        // rejected assignment stays visible, and status 2 is returned.
        outCardID.setValue(null);
        outDatabaseID.setValue(null);
        outLocationID.setValue(null);
        outLocationName.setValue(null);
        outLocationAddress.setValue(null);
        outCardInfo.setValue(null);
        outEvents.setValue(null);
        outMachines.setValue(null);
        outSettings.setValue(null);
        outAddValueAmounts.setValue(null);
        return new AssignLocationResult(2);
      }
    }
    default:
      return new AssignLocationResult(4);
    // Case labels follow default without changing the matching. 104 and 140 give 1; 0, 111, 115,
    // 116, 119, 151 and 152 give 2; -1 and 122 give 3.
    case 104:
    case 140:
      return new AssignLocationResult(1);
    case 0:
    case 111:
    case 115:
    case 116:
    case 119:
    case 151:
    case 152:
      return new AssignLocationResult(2);
    case -1:
    case 122:
      return new AssignLocationResult(3);
  }
}

// ---------------------------------------------------------------------------------------------------------------------
public static AssignLocationResult assignLocationByQrScan(
  final String userID,
  final String qrData,
  final String appKey,
  final UUID requestID,
  final UUID sessionID,
  final ObjectHolder outCardID,
  final ObjectHolder outDatabaseID,
  final ObjectHolder outLocationID,
  final ObjectHolder outLocationName,
  final ObjectHolder outLocationAddress,
  final ObjectHolder outCardInfo,
  final ObjectHolder outEvents,
  final ObjectHolder outMachines,
  final ObjectHolder outSettings,
  final ObjectHolder outAddValueAmounts
) {
  // This has the same flow as the Bluetooth variant, but the QR text is sent as "_QRData" and code
  // 1 is accepted without the second location check.
  final JSONObject args = new JSONObject();
  final ObjectHolder result = new ObjectHolder(null);
  final ObjectHolder cardInfoBundleFirstName = new ObjectHolder(null);
  final ObjectHolder cardInfoBundleLastName = new ObjectHolder(null);
  final ObjectHolder cardInfoBundleUserID = new ObjectHolder(null);
  final ObjectHolder noCardsAvailableFromLocationLabel = new ObjectHolder(null);
  int resultCode = 89999;
  try {
    args.put("_AppKey", appKey);
    args.put("_UserID", userID);
    args.put("_CustomApkName", "cyclepay.hercules");
    args.put("_QRData", qrData);
  } catch (JSONException e) {
    e.printStackTrace();
    FirebaseCrashlytics.getInstance().recordException(e);
    return new AssignLocationResult(4);
  }
  try {
    final int status = LaundryApiClient.sendJsonRequest(
      "AssignLocationByMachineQRScanResults4", args, requestID, sessionID, result, null
    ).status;
    if (status == 0) {
      final JSONObject content = Objects.requireNonNull((JSONObject) result.getValue());
      final JSONObject bundle = content.getJSONObject("d");
      resultCode = parseBundle(
        bundle,
        cardInfoBundleFirstName,
        cardInfoBundleLastName,
        outCardID,
        outDatabaseID,
        outLocationID,
        cardInfoBundleUserID,
        outLocationName,
        outLocationAddress,
        outCardInfo,
        outEvents,
        outMachines,
        outSettings,
        outAddValueAmounts,
        noCardsAvailableFromLocationLabel
      );
    }
  } catch (Exception e) {
    e.printStackTrace();
    FirebaseCrashlytics.getInstance().recordException(e);
  }
  switch (resultCode) {
    case 1:
      return new AssignLocationResult(0);
    default:
      return new AssignLocationResult(4);
    // 116 is not listed here, unlike the Bluetooth variant, so it falls to default and gives
    // status 4.
    case 0:
    case 111:
    case 115:
    case 119:
    case 151:
    case 152:
      return new AssignLocationResult(2);
    case 104:
    case 140:
      return new AssignLocationResult(1);
    case -1:
    case 122:
      return new AssignLocationResult(3);
  }
}

// ---------------------------------------------------------------------------------------------------------------------
public static int changePasswordByEmail(final String email) {
  // Addresses the account by email, with no app key or session. The ResultCode is returned
  // unmapped.
  final JSONObject args = new JSONObject();
  final ObjectHolder result = new ObjectHolder(null);
  try {
    args.put("_EmailAddress", email);
  } catch (JSONException e) {
    e.printStackTrace();
    FirebaseCrashlytics.getInstance().recordException(e);
  }
  try {
    final int status = LaundryApiClient.sendJsonRequest(
      "ChangePassword2", args, UUID.randomUUID(), null, result, null
    ).status;
    if (status == 0) {
      final JSONObject content = Objects.requireNonNull((JSONObject) result.getValue());
      return getResultCode(content.getJSONObject("d"));
    }
  } catch (Exception e) {
    e.printStackTrace();
    FirebaseCrashlytics.getInstance().recordException(e);
  }
  return 89999;
}

// ---------------------------------------------------------------------------------------------------------------------
public static int changePassword(final String userID) {
  // Addresses the account by user ID, again with no app key or session.
  final JSONObject args = new JSONObject();
  final ObjectHolder result = new ObjectHolder(null);
  try {
    args.put("_UserID", userID);
  } catch (JSONException e) {
    e.printStackTrace();
    FirebaseCrashlytics.getInstance().recordException(e);
  }
  try {
    final int status = LaundryApiClient.sendJsonRequest(
      "ChangePassword", args, UUID.randomUUID(), null, result, null
    ).status;
    if (status == 0) {
      final JSONObject content = Objects.requireNonNull((JSONObject) result.getValue());
      return getResultCode(content.getJSONObject("d"));
    }
  } catch (Exception e) {
    e.printStackTrace();
    FirebaseCrashlytics.getInstance().recordException(e);
  }
  return 89999;
}

// ---------------------------------------------------------------------------------------------------------------------
public static int confirmOfflineVendResult(
  final String accountNumber,
  final String databaseID,
  final String readerID,
  final double vendAmount,
  final Date vendDateTimeUtc,
  final String appKey,
  final UUID requestID,
  final UUID sessionID
) {
  // The vend is reported against a reader ID, and accountNumber is sent under "_CardID". The vend
  // time is formatted as ISO UTC text.
  final JSONObject args = new JSONObject();
  final DateFormat format = CommonUtils.createIsoUtcFormat();
  final ObjectHolder result = new ObjectHolder(null);
  try {
    args.put("_AppKey", appKey);
    args.put("_DatabaseID", databaseID);
    args.put("_ReaderID", readerID);
    args.put("_CardID", accountNumber);
    args.put("_VendAmount", vendAmount);
    args.put("_VendDateTimeUtc", format.format(vendDateTimeUtc));
  } catch (JSONException e) {
    e.printStackTrace();
    FirebaseCrashlytics.getInstance().recordException(e);
  }
  try {
    final int status = LaundryApiClient.sendJsonRequest(
      "ConfirmOfflineVendResult", args, requestID, sessionID, result, null
    ).status;
    switch (status) {
      case 0: {
        final JSONObject content = Objects.requireNonNull((JSONObject) result.getValue());
        return getResultCode(content.getJSONObject("d"));
      }
      case 1:
        // Status 1 returns 89998, kept distinct from 89999, which covers other statuses and
        // exceptions.
        return 89998;
    }
  } catch (Exception e) {
    e.printStackTrace();
    FirebaseCrashlytics.getInstance().recordException(e);
  }
  return 89999;
}

// ---------------------------------------------------------------------------------------------------------------------
public static int createRevalueSession(
  final String userID,
  final String cardID,
  final double revalueAmount,
  final String appKey,
  final UUID requestID,
  final UUID sessionID,
  final ObjectHolder outSessionID,
  final ObjectHolder outHash
) {
  // The revalue amount is sent as a JSON number. outSessionID and outHash are written only when
  // the string-encoded "d" reports code 1.
  final JSONObject args = new JSONObject();
  final ObjectHolder result = new ObjectHolder(null);
  try {
    args.put("_AppKey", appKey);
    args.put("_UserID", userID);
    args.put("_CardID", cardID);
    args.put("_RevalueAmount", revalueAmount);
  } catch (JSONException e) {
    e.printStackTrace();
    FirebaseCrashlytics.getInstance().recordException(e);
  }
  int resultCode = 89999;
  try {
    final int status = LaundryApiClient.sendJsonRequest(
      "CreateRevalueSession", args, requestID, sessionID, result, null
    ).status;
    if (status == 0) {
      final JSONObject content = Objects.requireNonNull((JSONObject) result.getValue());
      final String content_d = content.getString("d");
      final JSONObject resultObject = new JSONObject(content_d);
      resultCode = getResultCode(resultObject);
      if (resultCode == 1) {
        // The reply uses snake_case keys here, unlike the PascalCase used elsewhere in this API.
        outSessionID.setValue(resultObject.getString("revalue_session_id"));
        outHash.setValue(resultObject.getString("hash"));
      }
    }
  } catch (Exception e) {
    e.printStackTrace();
    FirebaseCrashlytics.getInstance().recordException(e);
  }
  return resultCode;
}

// ---------------------------------------------------------------------------------------------------------------------
public static int createVendLogEntry(
  final String machineSerial,
  final String machineLabel,
  final String userID,
  final String accountNumber,
  final Date vendDateTimeUtc,
  final int errorCode,
  final boolean vendSuccessful,
  final boolean usedBluetooth,
  final double vendAmount,
  final String extraData,
  final String appKey,
  final UUID requestID,
  final UUID sessionID
) {
  // The vend outcome, error code and Bluetooth flag are logged together in one
  // "CreateVendLogEntry2" call.
  final JSONObject args = new JSONObject();
  final ObjectHolder result = new ObjectHolder(null);
  final DateFormat format = CommonUtils.createIsoUtcFormat();
  try {
    args.put("_AppKey", appKey);
    args.put("_UserID", userID);
    args.put("_VendDateTimeUtc", format.format(vendDateTimeUtc));
    args.put("_AccountNumber", accountNumber);
    args.put("_MachineSerialNumber", machineSerial);
    args.put("_MachineLabel", machineLabel);
    args.put("_ErrorCode", errorCode);
    args.put("_VendSuccessful", vendSuccessful);
    args.put("_UsedBluetooth", usedBluetooth);
    args.put("_VendAmount", vendAmount);
    // TextUtils.isEmpty is true for both null and "", so the field is always sent as a string.
    args.put("_ExtraData", TextUtils.isEmpty(extraData) ? "" : extraData);
  } catch (JSONException e) {
    e.printStackTrace();
    FirebaseCrashlytics.getInstance().recordException(e);
  }
  try {
    final int status = LaundryApiClient.sendJsonRequest(
      "CreateVendLogEntry2", args, requestID, sessionID, result, null
    ).status;
    if (status == 0) {
      final JSONObject content = Objects.requireNonNull((JSONObject) result.getValue());
      final String content_d = content.getString("d");
      return getResultCode(new JSONObject(content_d));
    }
  } catch (Exception e) {
    e.printStackTrace();
    FirebaseCrashlytics.getInstance().recordException(e);
  }
  return 89999;
}

// ---------------------------------------------------------------------------------------------------------------------
public static DeleteAccountResult deleteAccountByEmail(final String emailAddress) {
  final JSONObject args = new JSONObject();
  final ObjectHolder result = new ObjectHolder(null);
  try {
    args.put("_EmailAddress", emailAddress);
  } catch (JSONException e) {
    e.printStackTrace();
    FirebaseCrashlytics.getInstance().recordException(e);
    // Status 6, "Delete Account Unavailable", is also the default below for any code not listed.
    return new DeleteAccountResult(6);
  }
  int resultCode = 89999;
  try {
    final int status = LaundryApiClient.sendJsonRequest(
      "DeleteAccount2", args, UUID.randomUUID(), null, result, null
    ).status;
    switch (status) {
      case 0: {
        final JSONObject content = Objects.requireNonNull((JSONObject) result.getValue());
        resultCode = getResultCode(content.getJSONObject("d"));
        break;
      }
      // Status 1 leaves resultCode at 89999, so a transport-level failure reports status 6.
      case 1:
        break;
    }
  } catch (Exception e) {
    e.printStackTrace();
    FirebaseCrashlytics.getInstance().recordException(e);
  }
  // Mapping: 1 gives 0; 103 gives 2, "Invalid Email Address"; 122 gives 1, "Failed"; 140 gives 3,
  // "User Not Found"; 171 gives 5; 172 gives 4.
  switch (resultCode) {
    case 1:
      return new DeleteAccountResult(0);
    default:
      return new DeleteAccountResult(6);
    case 103:
      return new DeleteAccountResult(2);
    case 122:
      return new DeleteAccountResult(1);
    case 140:
      return new DeleteAccountResult(3);
    case 171:
      return new DeleteAccountResult(5);
    case 172:
      return new DeleteAccountResult(4);
  }
}

// ---------------------------------------------------------------------------------------------------------------------
public static DeleteAccountWithLinkResult deleteAccount(
  final String userID,
  final String appKey,
  final UUID requestID,
  final UUID sessionID,
  final ObjectHolder outURL
) {
  // Unlike deleteAccountByEmail, this runs inside a session and, on code 1, returns a URL through
  // outURL.
  final JSONObject args = new JSONObject();
  final ObjectHolder result = new ObjectHolder(null);
  try {
    args.put("_AppKey", appKey);
    args.put("_UserID", userID);
  } catch (JSONException e) {
    e.printStackTrace();
    FirebaseCrashlytics.getInstance().recordException(e);
    return new DeleteAccountWithLinkResult(5);
  }
  int resultCode = 89999;
  try {
    final int status = LaundryApiClient.sendJsonRequest(
      "DeleteAccount3", args, requestID, sessionID, result, null
    ).status;
    switch (status) {
      case 0: {
        final JSONObject content = Objects.requireNonNull((JSONObject) result.getValue());
        final JSONObject bundle = content.getJSONObject("d");
        resultCode = getResultCode(bundle);
        if (resultCode == 1) {
          // parseUrl swallows its own errors, so success is reported even if "URL" could not be
          // read.
          parseUrl(bundle, outURL);
        }
        break;
      }
      case 1:
        resultCode = 89998;
        break;
    }
  } catch (Exception e) {
    e.printStackTrace();
    FirebaseCrashlytics.getInstance().recordException(e);
  }
  // Mapping: -1 and 122 give 4, "Session Expired"; 104, 108 and 140 give 1; 172 gives 3; other
  // codes, including 89998 and 89999, give 5.
  switch (resultCode) {
    case 1:
      return new DeleteAccountWithLinkResult(0);
    default:
      return new DeleteAccountWithLinkResult(5);
    case -1:
    case 122:
      return new DeleteAccountWithLinkResult(4);
    case 104:
    case 108:
    case 140:
      return new DeleteAccountWithLinkResult(1);
    case 172:
      return new DeleteAccountWithLinkResult(3);
  }
}

// ---------------------------------------------------------------------------------------------------------------------
public static int findNearbyLocations(
  final double lat,
  final double lng,
  final int distance,
  final String appKey,
  final UUID requestID,
  final UUID sessionID,
  final ArrayList<LocationData> outLocations
) {
  final JSONObject args = new JSONObject();
  try {
    args.put("_AppKey", appKey);
    // Coordinates are sent as strings via Double.toString, for example 40.5 becomes "40.5", while
    // the distance goes as a JSON integer.
    args.put("_MyLat", Double.toString(lat));
    args.put("_MyLng", Double.toString(lng));
    args.put("_MaxDistanceInMiles", distance);
    args.put("_CustomApkName", "cyclepay.hercules");
  } catch (JSONException e) {
    e.printStackTrace();
    FirebaseCrashlytics.getInstance().recordException(e);
  }
  // Both location searches share findLocations and differ only in the command name and argument
  // set.
  return findLocations("FindNearbyLocations2", args, requestID, sessionID, outLocations);
}

// ---------------------------------------------------------------------------------------------------------------------
public static int findLocationsBySearchTerm(
  final String searchTerm,
  final String appKey,
  final UUID requestID,
  final UUID sessionID,
  final ArrayList<LocationData> outLocations
) {
  final JSONObject args = new JSONObject();
  try {
    args.put("_AppKey", appKey);
    args.put("_SearchTerm", searchTerm);
    args.put("_CustomApkName", "cyclepay.hercules");
  } catch (JSONException e) {
    e.printStackTrace();
    FirebaseCrashlytics.getInstance().recordException(e);
  }
  return findLocations("FindLocationsBySearchTerm2", args, requestID, sessionID, outLocations);
}

// ---------------------------------------------------------------------------------------------------------------------
private static int findLocations(
  final String command,
  final JSONObject args,
  final UUID requestID,
  final UUID sessionID,
  final ArrayList<LocationData> outLocations
) {
  // The reply is parsed into the caller's list by appending, never clearing. Passing a list that
  // already holds results from an earlier search accumulates both sets.
  final ObjectHolder result = new ObjectHolder(null);
  try {
    final int status = LaundryApiClient.sendJsonRequest(
      command, args, requestID, sessionID, result, null
    ).status;
    if (status == 0) {
      final JSONObject content = Objects.requireNonNull((JSONObject) result.getValue());
      final String content_d = content.getString("d");
      final JSONObject locationsResult = new JSONObject(content_d);
      final int resultCode = getResultCode(locationsResult);
      if (resultCode == 1) {
        // parseLocations catches its own errors, so code 1 can come back with a partly filled
        // list.
        parseLocations(locationsResult, outLocations);
      }
      return resultCode;
    }
  } catch (Exception e) {
    e.printStackTrace();
    FirebaseCrashlytics.getInstance().recordException(e);
  }
  return 89999;
}

// ---------------------------------------------------------------------------------------------------------------------
public static int getAdditionalInformation(
  final UUID requestID, final UUID sessionID, final ArrayList<String> outKeys
) {
  // The request carries an empty argument object, and on code 1 the "Values" array is appended to
  // outKeys.
  final JSONObject args = new JSONObject();
  final ObjectHolder result = new ObjectHolder(null);
  try {
    final int status = LaundryApiClient.sendJsonRequest(
      "GetAdditionalInformation", args, requestID, sessionID, result, null
    ).status;
    if (status == 0) {
      final JSONObject content = Objects.requireNonNull((JSONObject) result.getValue());
      final JSONObject contentResult = content.getJSONObject("d");
      final int resultCode = getResultCode(contentResult);
      if (resultCode == 1) {
        parseValuesList(contentResult, outKeys);
      }
      return resultCode;
    }
  } catch (Exception e) {
    e.printStackTrace();
    FirebaseCrashlytics.getInstance().recordException(e);
  }
  return 89999;
}

// ---------------------------------------------------------------------------------------------------------------------
public static int getAdditionalInformation2(
  final UUID requestID, final UUID sessionID, final ArrayList<String> inKeys, final ObjectHolder outValues
) {
  final JSONObject args = new JSONObject();
  final ObjectHolder result = new ObjectHolder(null);
  // The capacity is only a hint of 9 characters per key, so 3 keys start at 27. The StringBuilder
  // grows as needed for longer keys.
  final StringBuilder discoveryArgs = new StringBuilder(inKeys.size() * (4 + 5));
  // Cleared before sending, so every failure path leaves outValues null instead of holding a map
  // from an earlier call.
  outValues.setValue(null);
  for (final String key : inKeys) {
    if (discoveryArgs.length() > 0) {
      discoveryArgs.append(",");
    }
    discoveryArgs.append(key);
  }
  try {
    // The keys go under "_DiscoveryResults", comma-joined the same way as in
    // assignLocationByBluetoothScan.
    args.put("_DiscoveryResults", discoveryArgs.toString());
  } catch (JSONException e) {
    e.printStackTrace();
    FirebaseCrashlytics.getInstance().recordException(e);
  }
  int resultCode = 89999;
  try {
    final int status = LaundryApiClient.sendJsonRequest(
      "GetAdditionalInformation2", args, requestID, sessionID, result, null
    ).status;
    if (status == 0) {
      final JSONObject content = Objects.requireNonNull((JSONObject) result.getValue());
      final JSONObject contentResult = content.getJSONObject("d");
      resultCode = getResultCode(contentResult);
      if (resultCode == 1) {
        parseValuesMap(contentResult, outValues);
      }
    }
  } catch (Exception e) {
    e.printStackTrace();
    FirebaseCrashlytics.getInstance().recordException(e);
  }
  return resultCode;
}

// ---------------------------------------------------------------------------------------------------------------------
public static MachineAvailabilityResult getMachineAvailability(
  final String userID,
  final String appKey,
  final UUID requestID,
  final UUID sessionID,
  final ObjectHolder outAvailability
) {
  final JSONObject args = new JSONObject();
  final ObjectHolder result = new ObjectHolder(null);
  int resultCode = 89999;
  try {
    args.put("_AppKey", appKey);
    args.put("_UserID", userID);
  } catch (JSONException e) {
    e.printStackTrace();
    FirebaseCrashlytics.getInstance().recordException(e);
    // Argument-building failure returns status 3, "Machine Availability Unavailable", without a
    // request.
    return new MachineAvailabilityResult(3);
  }
  try {
    final int status = LaundryApiClient.sendJsonRequest(
      "GetMachineAvailability", args, requestID, sessionID, result, null
    ).status;
    switch (status) {
      case 0: {
        final JSONObject content = Objects.requireNonNull((JSONObject) result.getValue());
        final String content_d = content.getString("d");
        resultCode = parseMachineAvailability(new JSONObject(content_d), outAvailability);
        break;
      }
      case 1:
        resultCode = 89998;
        break;
    }
  } catch (Exception e) {
    e.printStackTrace();
    FirebaseCrashlytics.getInstance().recordException(e);
  }
  // Mapping: 1 gives 0; 104, 108, 111, 115, 117 and 140 give 1, "Failed"; -1 and 122 give 2,
  // "Session Expired"; anything else gives 3.
  switch (resultCode) {
    case 1:
      return new MachineAvailabilityResult(0);
    default:
      return new MachineAvailabilityResult(3);
    case 104:
    case 108:
    case 111:
    case 115:
    case 117:
    case 140:
      return new MachineAvailabilityResult(1);
    case -1:
    case 122:
      return new MachineAvailabilityResult(2);
  }
}

// ---------------------------------------------------------------------------------------------------------------------
public static boolean getMachineManagementCardData(
  final int requestIndex,
  final String appKey,
  final UUID requestID,
  final UUID sessionID,
  final ObjectHolder outData
) {
  // Pairs with updateMachineManagementCardDataResult. Both key the exchange by the integer
  // management-card request index, which parseMachine reads from "ManagementCardRequestIndex".
  final JSONObject args = new JSONObject();
  final ObjectHolder result = new ObjectHolder(null);
  int resultCode = 89999;
  try {
    args.put("_AppKey", appKey);
    args.put("_ManagementCardRequestIdx", requestIndex);
  } catch (JSONException e) {
    e.printStackTrace();
    FirebaseCrashlytics.getInstance().recordException(e);
    return false;
  }
  try {
    final int status = LaundryApiClient.sendJsonRequest(
      "GetMachineManagementCardData", args, requestID, sessionID, result, null
    ).status;
    if (status == 0) {
      final JSONObject content = Objects.requireNonNull((JSONObject) result.getValue());
      final JSONObject jsonData = content.getJSONObject("d");
      resultCode = parseManagementCardData(jsonData, outData);
    }
  } catch (Exception e) {
    e.printStackTrace();
    FirebaseCrashlytics.getInstance().recordException(e);
  }
  // True only when parseManagementCardData saw code 1. outData can still be null if the base64
  // decode failed inside it.
  return (resultCode == 1);
}

// ---------------------------------------------------------------------------------------------------------------------
public static int getVendPrice(
  final String readerSerialNumber,
  final String databaseID,
  final String appKey,
  final UUID requestID,
  final UUID sessionID,
  final VendTotals t
) {
  // The caller's VendTotals object is updated in place. Its fields are written one by one, so a
  // missing key part-way through leaves the earlier fields already changed.
  final JSONObject args = new JSONObject();
  final ObjectHolder result = new ObjectHolder(null);
  try {
    args.put("_AppKey", appKey);
    args.put("_DatabaseID", databaseID);
    args.put("_ReaderSerialNumber", readerSerialNumber);
  } catch (JSONException e) {
    e.printStackTrace();
    FirebaseCrashlytics.getInstance().recordException(e);
  }
  int resultCode = 89999;
  try {
    final int status = LaundryApiClient.sendJsonRequest(
      "GetVendPrice", args, requestID, sessionID, result, null
    ).status;
    if (status == 0) {
      final JSONObject content = Objects.requireNonNull((JSONObject) result.getValue());
      final JSONObject contentResult = content.getJSONObject("d");
      resultCode = getResultCode(contentResult);
      if (resultCode == 1) {
        // JSON keys map to differently named fields. BasePrice goes to totalAmount, TopoffPrice to
        // totalDiscount, BaseTime to vendCount, TopoffTime to addFundsCount, IsTopOffPossible to
        // isAltState and IsMachineBusy to isBusy.
        t.totalAmount = contentResult.getDouble("BasePrice");
        t.totalDiscount = contentResult.getDouble("TopoffPrice");
        t.vendCount = contentResult.getInt("BaseTime");
        t.addFundsCount = contentResult.getInt("TopoffTime");
        t.isAltState = contentResult.getBoolean("IsTopOffPossible");
        t.isBusy = contentResult.getBoolean("IsMachineBusy");
      }
    }
  } catch (Exception e) {
    e.printStackTrace();
    FirebaseCrashlytics.getInstance().recordException(e);
  }
  return resultCode;
}

// ---------------------------------------------------------------------------------------------------------------------
public static AuthResult authenticate(
  final String email,
  final String password,
  final String installationToken,
  final String metadata,
  final ObjectHolder outFirstName,
  final ObjectHolder outLastName,
  final ObjectHolder outCardID,
  final ObjectHolder outDatabaseID,
  final ObjectHolder outLocationID,
  final ObjectHolder outUserID,
  final ObjectHolder outLocationName,
  final ObjectHolder outLocationAddress,
  final ObjectHolder outCardInfo,
  final ObjectHolder outEvents,
  final ObjectHolder outMachines,
  final ObjectHolder outSettings,
  final ObjectHolder outAddValueAmounts,
  final ObjectHolder outNoCardsAvailableFromLocationLabel,
  final ObjectHolder outRequestID,
  final ObjectHolder outSessionID
) {
  final JSONObject args = new JSONObject();
  final ObjectHolder result = new ObjectHolder(null);
  // This local holder is passed as sendJsonRequest's final argument; the other calls here pass
  // null in that position. Its value is copied to outSessionID only on a successful login.
  final ObjectHolder sessionID = new ObjectHolder(null);
  try {
    args.put("_EmailAddress", email);
    args.put("_Password", password);
    args.put("_InstallationToken", installationToken);
    args.put("_Metadata", metadata);
  } catch (JSONException e) {
    e.printStackTrace();
    FirebaseCrashlytics.getInstance().recordException(e);
    return new AuthResult(1);
  }
  try {
    // The request UUID is created here, since no session exists yet, and is handed to the caller
    // through outRequestID only on success.
    final UUID requestID = UUID.randomUUID();
    int status = LaundryApiClient.sendJsonRequest(
      "Authenticate6", args, requestID, null, result, sessionID
    ).status;
    // Request status 7 is handled the same as a successful request
    if (status == 7) {
      status = 0;
    }

    switch (status) {
      case 0: {
        final JSONObject content = Objects.requireNonNull((JSONObject) result.getValue());
        final JSONObject bundle = content.getJSONObject("d");
        final int resultCode = parseBundle(
          bundle,
          outFirstName,
          outLastName,
          outCardID,
          outDatabaseID,
          outLocationID,
          outUserID,
          outLocationName,
          outLocationAddress,
          outCardInfo,
          outEvents,
          outMachines,
          outSettings,
          outAddValueAmounts,
          outNoCardsAvailableFromLocationLabel
        );
        // Code mapping: 1 gives 0; 105 gives 6; 111 gives 7; 155 gives 8, after parseBundle has
        // put the contact details in outSettings; any other code gives 9. Every branch returns, so
        // control never falls into case 1 of the outer switch.
        switch (resultCode) {
          case 1: {
            outRequestID.setValue(requestID);
            outSessionID.setValue((UUID) sessionID.getValue());
            return new AuthResult(0);
          }
          default:
            return new AuthResult(9);
          case 105:
            return new AuthResult(6);
          case 111:
            return new AuthResult(7);
          case 155:
            return new AuthResult(8);
        }
      }
      // Transport statuses map directly: 1 to 2, 2 to 3, 3 to 4, and 4 to 6 all to 5.
      case 1:
        return new AuthResult(2);
      case 2:
        return new AuthResult(3);
      case 3:
        return new AuthResult(4);
      case 4:
      case 5:
      case 6:
        return new AuthResult(5);
      default:
        // An unknown status is thrown so that it goes through the same logging catch, which
        // returns 5.
        throw new Exception(String.format(Locale.US, "Unknown request status (%d)", status));
    }
  } catch (Exception e) {
    e.printStackTrace();
    FirebaseCrashlytics.getInstance().recordException(e);
    // Any exception, including JSON errors inside the bundle path that escape it, ends as status
    // 5.
    return new AuthResult(5);
  }
}

// ---------------------------------------------------------------------------------------------------------------------
public static int offlineMachine(
  final String databaseID,
  final String readerID,
  final int machineState,
  final int minutesRemaining,
  final Date vendDateTimeUtc,
  final boolean vendingToAltState,
  final String appKey,
  final UUID requestID,
  final UUID sessionID,
  final ObjectHolder outMinutesRemaining,
  final BooleanHolder outIsReadyToVend,
  final BooleanHolder outIsBusy,
  final ObjectHolder outStateDate
) {
  // The machine state and minutes remaining are sent up, and on code 1 the server's view of the
  // same state comes back through the four holders.
  final JSONObject args = new JSONObject();
  final DateFormat format = CommonUtils.createIsoUtcFormat();
  final ObjectHolder result = new ObjectHolder(null);
  try {
    args.put("_AppKey", appKey);
    args.put("_DatabaseID", databaseID);
    args.put("_ReaderID", readerID);
    args.put("_MachineState", machineState);
    args.put("_MinutesRemaining", minutesRemaining);
    args.put("_VendDateTimeUtc", format.format(vendDateTimeUtc));
    args.put("_IsAltState", vendingToAltState);
  } catch (JSONException e) {
    e.printStackTrace();
    FirebaseCrashlytics.getInstance().recordException(e);
  }
  int resultCode = 89999;
  try {
    final int status = LaundryApiClient.sendJsonRequest(
      "OfflineMachine2", args, requestID, sessionID, result, null
    ).status;
    switch (status) {
      case 0: {
        final JSONObject content = Objects.requireNonNull((JSONObject) result.getValue());
        final JSONObject contentResult = content.getJSONObject("d");
        resultCode = getResultCode(contentResult);
        if (resultCode == 1) {
          final JSONObject jsMachine = contentResult.getJSONObject("Machine2");
          // vendingToAltState selects which field set is read. false reads MinutesRemaining,
          // IsReadyToVend, IsBusy and StateDateTimeUtc; true reads the Alt-prefixed ones. The
          // other set is ignored.
          if (!vendingToAltState) {
            outMinutesRemaining.setValue(jsMachine.getInt("MinutesRemaining"));
            outIsReadyToVend.setValue(jsMachine.getBoolean("IsReadyToVend"));
            outIsBusy.setValue(jsMachine.getBoolean("IsBusy"));
            try {
              // A date parse failure is logged while the other three holders stay written, so the
              // state can be partly updated with code 1.
              outStateDate.setValue(JsonUtils.getDateField(jsMachine, "StateDateTimeUtc"));
            } catch (ParseException e) {
              e.printStackTrace();
              FirebaseCrashlytics.getInstance().recordException(e);
            }
          } else {
            outMinutesRemaining.setValue(jsMachine.getInt("AltMinutesRemaining"));
            outIsReadyToVend.setValue(jsMachine.getBoolean("AltIsReadyToVend"));
            outIsBusy.setValue(jsMachine.getBoolean("AltIsBusy"));
            try {
              outStateDate.setValue(JsonUtils.getDateField(jsMachine, "AltStateDateTimeUtc"));
            } catch (ParseException e) {
              e.printStackTrace();
              FirebaseCrashlytics.getInstance().recordException(e);
            }
          }
        }
        break;
      }
      case 1:
        resultCode = 89998;
        break;
    }
  } catch (Exception e) {
    e.printStackTrace();
    FirebaseCrashlytics.getInstance().recordException(e);
  }
  return resultCode;
}

// ---------------------------------------------------------------------------------------------------------------------
public static int offlineVend(
  final String accountNumber,
  final String databaseID,
  final String readerID,
  final double vendAmount,
  final Date vendDateTimeUtc,
  final String appKey,
  final UUID requestID,
  final UUID sessionID
) {
  // Sends the same argument set as confirmOfflineVendResult, but under the "OfflineVend" command.
  final JSONObject args = new JSONObject();
  final DateFormat format = CommonUtils.createIsoUtcFormat();
  final ObjectHolder result = new ObjectHolder(null);
  try {
    args.put("_AppKey", appKey);
    args.put("_DatabaseID", databaseID);
    args.put("_ReaderID", readerID);
    args.put("_CardID", accountNumber);
    args.put("_VendAmount", vendAmount);
    args.put("_VendDateTimeUtc", format.format(vendDateTimeUtc));
  } catch (JSONException e) {
    e.printStackTrace();
    FirebaseCrashlytics.getInstance().recordException(e);
  }
  try {
    final int status = LaundryApiClient.sendJsonRequest(
      "OfflineVend", args, requestID, sessionID, result, null
    ).status;
    switch (status) {
      case 0: {
        final JSONObject content = Objects.requireNonNull((JSONObject) result.getValue());
        final JSONObject contentResult = content.getJSONObject("d");
        return getResultCode(contentResult);
      }
      case 1:
        return 89998;
    }
  } catch (Exception e) {
    e.printStackTrace();
    FirebaseCrashlytics.getInstance().recordException(e);
  }
  return 89999;
}

// ---------------------------------------------------------------------------------------------------------------------
private static int parseEvents(final JSONObject bundle, final ObjectHolder outEvents) {
  // No ResultCode is read. The method returns 1 only when every event parsed, and otherwise 89999
  // with outEvents left null.
  int resultCode = 89999;
  outEvents.setValue(null);
  try {
    final JSONArray events = bundle.getJSONArray("Events");
    final ArrayList<EventInfo> arrEvents = new ArrayList<>();
    arrEvents.ensureCapacity(events.length());
    for (int i = 0; i < events.length(); ++i) {
      final JSONObject oEvent = events.getJSONObject(i);
      final EventInfo event = new EventInfo();
      event.ReaderID = JsonUtils.getStringField(oEvent, "ReaderID");
      event.ReaderLabel = JsonUtils.getStringField(oEvent, "ReaderLabel");
      event.ReaderSetupType = JsonUtils.getStringField(oEvent, "ReaderSetupType");
      try {
        // A bad EventDate is logged and left at the default for a new EventInfo, so one malformed
        // date does not drop the event or the list.
        event.EventDate = JsonUtils.getDateField(oEvent, "EventDate");
      } catch (ParseException e) {
        e.printStackTrace();
        FirebaseCrashlytics.getInstance().recordException(e);
      }
      event.EventType = JsonUtils.getStringField(oEvent, "EventType");
      // EventTypeID uses the strict getInt, so a missing value throws and the entire events list
      // is discarded.
      event.EventTypeID = oEvent.getInt("EventTypeID");
      event.Amount = JsonUtils.getStringField(oEvent, "Amount");
      event.ResultingBalance = JsonUtils.getStringField(oEvent, "ResultingBalance");
      event.LiteralData = JsonUtils.getStringField(oEvent, "LiteralData");
      arrEvents.add(event);
    }
    outEvents.setValue(arrEvents);
    resultCode = 1;
  } catch (Exception e) {
    e.printStackTrace();
    FirebaseCrashlytics.getInstance().recordException(e);
  }
  return resultCode;
}

// ---------------------------------------------------------------------------------------------------------------------
private static int parseAddValueAmounts(
  final JSONObject result, final ObjectHolder outAddValueAmounts
) throws JSONException {
  // Propagates JSONException to parseConsolidatedBundle. outAddValueAmounts is non-null only for
  // code 1.
  final int resultCode = getResultCode(result);
  outAddValueAmounts.setValue(null);
  if (resultCode == 1) {
    final JSONArray addValeAmount = result.getJSONArray("AddValueAmount");
    final ArrayList<Double> amounts = new ArrayList<>();
    amounts.ensureCapacity(addValeAmount.length());
    // Each array element is an object whose "Amount" becomes one Double, in order. For example,
    // [{"Amount":5},{"Amount":10}] gives [5.0, 10.0].
    for (int i = 0; i < addValeAmount.length(); ++i) {
      final JSONObject jsAmount = addValeAmount.getJSONObject(i);
      final double amount = jsAmount.getDouble("Amount");
      amounts.add(amount);
    }
    outAddValueAmounts.setValue(amounts);
  }
  return resultCode;
}

// ---------------------------------------------------------------------------------------------------------------------
private static int parseBundle(
  final JSONObject bundle,
  final ObjectHolder outFirstName,
  final ObjectHolder outLastName,
  final ObjectHolder outCardID,
  final ObjectHolder outDatabaseID,
  final ObjectHolder outLocationID,
  final ObjectHolder outUserID,
  final ObjectHolder outLocationName,
  final ObjectHolder outLocationAddress,
  final ObjectHolder outCardInfo,
  final ObjectHolder outEvents,
  final ObjectHolder outMachines,
  final ObjectHolder outSettings,
  final ObjectHolder outAddValueAmounts,
  final ObjectHolder outNoCardsAvailableFromLocationLabel
) {
  // Every exception below ends in the catch, which sets 89999.
  int resultCode = -1;
  try {
    resultCode = getResultCode(bundle);
    // Code 155 fills outSettings with the contact map and then returns 155 at the check below.
    // User information and the nested bundle are not parsed.
    if (resultCode == 155) {
      final TreeMap<String, String> accountDisabledPhoneEmail = new TreeMap<>();

      final String phone = JsonUtils.getStringField(bundle, "AccountDisabledPhone");
      // CommonUtils.normalizePhoneDigits is applied to the phone string before it is stored; the
      // email is stored as read.
      accountDisabledPhoneEmail.put("CUSTOMER_SERVICE_PHONE", CommonUtils.normalizePhoneDigits(phone));

      final String email = JsonUtils.getStringField(bundle, "AccountDisabledEmail");
      accountDisabledPhoneEmail.put("CUSTOMER_SERVICE_EMAIL", email);

      // A disabled account hands the customer service contacts back through the settings holder
      outSettings.setValue(accountDisabledPhoneEmail);
    }

    // Code 169 stores "ResultText" in the label holder and then proceeds exactly as code 1. The
    // holder is left untouched for every other code.
    if (resultCode == 169) {
      outNoCardsAvailableFromLocationLabel
        .setValue(JsonUtils.getStringField(bundle, "ResultText"));
      resultCode = 1;
    }

    if (resultCode != 1) {
      return resultCode;
    }
    // The user and location IDs must validate before the nested bundle is read. A failure there
    // returns 89999 and leaves the card, event and machine holders untouched by this call.
    resultCode = parseUserInformation(
      bundle,
      outFirstName,
      outLastName,
      outCardID,
      outDatabaseID,
      outLocationID,
      outUserID,
      outLocationName,
      outLocationAddress
    );
    if (resultCode != 1) {
      return resultCode;
    }

    // Cards, history, machines, settings and amounts sit one level down under "Bundle", which has
    // the same shape as the "d" object of ConsolidatedRefresh3.
    final JSONObject cyclesBundle = bundle.getJSONObject("Bundle");
    resultCode = parseConsolidatedBundle(
      cyclesBundle,
      outCardInfo,
      outEvents,
      outMachines,
      outSettings,
      outAddValueAmounts
    );
  } catch (Exception e) {
    e.printStackTrace();
    FirebaseCrashlytics.getInstance().recordException(e);
    resultCode = 89999;
  }
  return resultCode;
}

// ---------------------------------------------------------------------------------------------------------------------
private static int parseCardInformation(final JSONObject bundle, final ObjectHolder outCardInfo) {
  int resultCode = 89999;
  // The holder is cleared first, so non-1 codes other than 114 leave it null.
  outCardInfo.setValue(null);
  try {
    final JSONObject jsCardInfo = bundle.getJSONObject("CardInformation");
    resultCode = LaundryLinkApi.getResultCode(jsCardInfo);
    if (resultCode == 1) {
      final CardInformation cardInfo = new CardInformation();
      cardInfo.Label = JsonUtils.getStringField(jsCardInfo, "Label");
      cardInfo.AccountNumber = JsonUtils.getStringField(jsCardInfo, "AccountNumber");
      cardInfo.Balance = jsCardInfo.getDouble("Balance");
      // Balance is read as a double, but Bonus and Points use getInt.
      cardInfo.Bonus = jsCardInfo.getInt("Bonus");
      cardInfo.Points = jsCardInfo.getInt("Points");
      cardInfo.CardType = JsonUtils.getStringField(jsCardInfo, "CardType");
      cardInfo.CustomerID = JsonUtils.getStringField(jsCardInfo, "CustomerID");
      cardInfo.DatabaseID = JsonUtils.getStringField(jsCardInfo, "DatabaseID");
      cardInfo.CardID = JsonUtils.getStringField(jsCardInfo, "CardID");

      // Both IDs must be non-nil UUIDs. Otherwise 89999 is returned and the built object is
      // discarded, so outCardInfo stays null.
      if (!CommonUtils.isNonNilUuid(cardInfo.DatabaseID)
        || !CommonUtils.isNonNilUuid(cardInfo.CardID)) {
        return 89999;
      }

      outCardInfo.setValue(cardInfo);
    } else if (resultCode == 114) {
      resultCode = 1;
      outCardInfo.setValue(new CardInformation());
    }
  } catch (Exception e) {
    e.printStackTrace();
    FirebaseCrashlytics.getInstance().recordException(e);
  }
  return resultCode;
}

// #####################################################################################################################
public static class AuthResult {
  /**
   * Values set by authenticate: 0 for success; 1 when building the arguments failed; 2 to 5 from
   * the transport status or an exception; 6 to 9 from the result code.
   */
  public final int status;

  AuthResult(final int status) {
    this.status = status;
  }
}

// #####################################################################################################################
public static class DeleteAccountResult {
  final public int status;

  DeleteAccountResult(final int status) {
    this.status = status;
  }

  @Override
  public String toString() {
    // Statuses 0 to 6 have text. Any other value is printed as its decimal number with Locale.US,
    // so 9 gives "9".
    switch (status) {
      case 0:
        return "Success";
      case 1:
        return "Failed";
      case 2:
        return "Invalid Email Address";
      case 3:
        return "User Not Found";
      case 4:
        return "Could Not Generate Link";
      case 5:
        return "Could Not Send Email Link";
      case 6:
        return "Delete Account Unavailable";
    }
    return String.format(Locale.US, "%d", status);
  }
}

// #####################################################################################################################
public static class DeleteAccountWithLinkResult {
  final public int status;

  DeleteAccountWithLinkResult(final int status) {
    this.status = status;
  }

  @Override
  public String toString() {
    // Covers statuses 0 to 5, matching the values deleteAccount can build. Other values fall back
    // to their decimal number.
    switch (status) {
      case 0:
        return "Success";
      case 1:
        return "Failed";
      case 2:
        return "User Not Found";
      case 3:
        return "Could Not Generate Link";
      case 4:
        return "Session Expired";
      case 5:
        return "Delete Account Unavailable";
    }
    return String.format(Locale.US, "%d", status);
  }
}

// #####################################################################################################################
public static class AssignLocationResult {
  /**
   * Values set by the two assignLocation methods: 0 for success, 1 to 3 from grouped result codes,
   * and 4 for argument failure or any unlisted code.
   */
  final public int status;

  AssignLocationResult(final int status) {
    this.status = status;
  }
}

// #####################################################################################################################
public static class RefreshMachineStatusResult {
  final public int status;

  RefreshMachineStatusResult(final int status) {
    this.status = status;
  }

  @Override
  public String toString() {
    // Covers the four values refreshMachineStatus builds, 0 to 3.
    switch (status) {
      case 0:
        return "Success";
      case 1:
        return "Failed";
      case 2:
        return "Session Expired";
      case 3:
        return "Refresh Machine Status Unavailable";
    }
    return String.format(Locale.US, "%d", status);
  }
}

// #####################################################################################################################
public static class MachineAvailabilityResult {
  final public int status;

  MachineAvailabilityResult(final int status) {
    this.status = status;
  }

  @Override
  public String toString() {
    // Covers the four values getMachineAvailability builds, 0 to 3.
    switch (status) {
      case 0:
        return "Success";
      case 1:
        return "Failed";
      case 2:
        return "Session Expired";
      case 3:
        return "Machine Availability Unavailable";
    }
    return String.format(Locale.US, "%d", status);
  }
}
}
