package com.rentedex.laundrylink;

import app.util.ObjectHolder;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

// ---------------------------------------------------------------------------------------------------------------------
/**
 * Sends one backend method as {@code POST <base URL>/<method>} with the arguments as the JSON body.
 * The request ID and the session ID travel in the {@link #REQUEST_ID_HEADER} and
 * {@link #SESSION_ID_HEADER} headers; a session-creating call (Authenticate6) gets its new session
 * ID back in the {@link #SESSION_ID_HEADER} response header (absent when the log-in fails). The answer is the {@code {"d": ...}}
 * envelope, handed back whole in outResult.
 */
public final class LaundryApiClient {

  /** Status: outResult holds the response envelope. */
  public static final int STATUS_OK = 0;
  /** Status: the server could not be reached, or the connection failed or timed out. */
  public static final int STATUS_NETWORK_FAILURE = 1;
  /** Status: the server answered with an HTTP status other than 200. */
  public static final int STATUS_HTTP_ERROR = 2;
  /** Status: the body is not a JSON object holding "d". */
  public static final int STATUS_INVALID_RESPONSE = 3;
  /** Status: the request could not be built (bad base URL or method name). */
  public static final int STATUS_INVALID_REQUEST = 4;

  /** System property read first for the base URL, before the api_base_url string resource. */
  public static final String BASE_URL_PROPERTY = "laundry.api.url";
  public static final String REQUEST_ID_HEADER = "X-Request-ID";
  public static final String SESSION_ID_HEADER = "X-Session-ID";

  private static final String TAG = "LaundryApiClient";
  private static final int TIMEOUT_MILLIS = 30000;

  private static volatile boolean debug = false;

  private LaundryApiClient() {
  }

  // -------------------------------------------------------------------------------------------------------------------
  public static void setDebug(final boolean enabled) {
    debug = enabled;
  }

  // -------------------------------------------------------------------------------------------------------------------
  private static String getBaseUrl() {
    final String property = System.getProperty(BASE_URL_PROPERTY);
    if (property != null && !property.isEmpty()) {
      return property;
    }
    return SharedApplication.getInstance().getString(com.rentedex.laundrylink.R.string.api_base_url);
  }

  // -------------------------------------------------------------------------------------------------------------------
  /**
   * @param outSessionID null for every call but the one that opens a session; there it receives the
   *                     session UUID from the response header.
   */
  public static RequestResult sendJsonRequest(
    final String method,
    final JSONObject args,
    final UUID requestID,
    final UUID sessionID,
    final ObjectHolder outResult,
    final ObjectHolder outSessionID
  ) {
    final URL url;
    try {
      String base = getBaseUrl();
      if (base.endsWith("/")) {
        base = base.substring(0, base.length() - 1);
      }
      url = new URL(base + "/" + method);
    } catch (MalformedURLException e) {
      e.printStackTrace();
      return new RequestResult(STATUS_INVALID_REQUEST);
    }

    final byte[] body = args.toString().getBytes(StandardCharsets.UTF_8);
    if (debug) {
      Log.d(TAG, method + " request " + requestID + ": " + args);
    }

    HttpURLConnection connection = null;
    final int httpStatus;
    final String text;
    final String newSessionID;
    try {
      connection = (HttpURLConnection) url.openConnection();
      connection.setConnectTimeout(TIMEOUT_MILLIS);
      connection.setReadTimeout(TIMEOUT_MILLIS);
      connection.setUseCaches(false);
      connection.setDoOutput(true);
      connection.setRequestMethod("POST");
      connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
      connection.setRequestProperty("Accept", "application/json");
      if (requestID != null) {
        connection.setRequestProperty(REQUEST_ID_HEADER, requestID.toString());
      }
      if (sessionID != null) {
        connection.setRequestProperty(SESSION_ID_HEADER, sessionID.toString());
      }
      connection.setFixedLengthStreamingMode(body.length);
      try (OutputStream out = connection.getOutputStream()) {
        out.write(body);
      }
      httpStatus = connection.getResponseCode();
      if (httpStatus != HttpURLConnection.HTTP_OK) {
        if (debug) {
          Log.d(TAG, method + " HTTP " + httpStatus);
        }
        return new RequestResult(STATUS_HTTP_ERROR);
      }
      newSessionID = connection.getHeaderField(SESSION_ID_HEADER);
      try (InputStream in = connection.getInputStream()) {
        text = readAll(in);
      }
    } catch (IOException e) {
      e.printStackTrace();
      return new RequestResult(STATUS_NETWORK_FAILURE);
    } finally {
      if (connection != null) {
        connection.disconnect();
      }
    }

    if (debug) {
      Log.d(TAG, method + " response: " + text);
    }
    final JSONObject envelope;
    try {
      envelope = new JSONObject(text);
    } catch (JSONException e) {
      e.printStackTrace();
      return new RequestResult(STATUS_INVALID_RESPONSE);
    }
    if (!envelope.has("d")) {
      return new RequestResult(STATUS_INVALID_RESPONSE);
    }

    // A failed log-in carries no session header, and the holder is then left as it was.
    if (outSessionID != null && newSessionID != null) {
      try {
        outSessionID.setValue(UUID.fromString(newSessionID));
      } catch (IllegalArgumentException e) {
        e.printStackTrace();
        return new RequestResult(STATUS_INVALID_RESPONSE);
      }
    }
    outResult.setValue(envelope);
    return new RequestResult(STATUS_OK);
  }

  // -------------------------------------------------------------------------------------------------------------------
  private static String readAll(final InputStream in) throws IOException {
    final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    final byte[] chunk = new byte[8192];
    int count;
    while ((count = in.read(chunk)) != -1) {
      buffer.write(chunk, 0, count);
    }
    return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
  }

  // ###################################################################################################################
  public static final class RequestResult {
    public final int status;

    RequestResult(final int status) {
      this.status = status;
    }
  }
}
