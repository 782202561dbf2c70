/*
 * Volley request that parses each response body as a JSON object and records the JSESSIONID value
 * from a Set-Cookie header. That value is kept in a static field shared by all instances.
 * Successes go straight to the success listener. Errors are wrapped in ErrorMessageWrapper before
 * the base class hands them on.
 */
package com.seltador.deep.meditation.audio2;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;

import java.util.Map;

import org.json.JSONObject;

public class SessionJsonRequest extends Request<JSONObject> {
  /**
   * Static, so every response carrying a JSESSIONID cookie overwrites the value for all requests.
   */
  private static String sessionId;

  private final Response.Listener<JSONObject> successListener;
  private final Response.ErrorListener errorListener;

  public SessionJsonRequest(int method, String url,
                            Response.Listener<JSONObject> successListener, Response.ErrorListener errorListener) {
    // The base class keeps the error listener and calls it from its deliverError.
    super(method, url, errorListener);
    this.successListener = successListener;
    this.errorListener = errorListener;
  }

  @Override
  protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
    storeSessionCookie(response.headers);
    JSONObject body;
    try {
      // Parse the whole body; an unreadable body yields an empty object
      body = new JSONObject(new String(response.data, HttpHeaderParser.parseCharset(response.headers)));
    } catch (Exception ex) {
      // Any parse or charset failure is delivered as a success with an empty object, never as an
      // error.
      body = new JSONObject();
    }
    // Cache metadata comes from the response headers.
    return Response.success(body, HttpHeaderParser.parseCacheHeaders(response));
  }


  /**
   * Remember the session id from a JSESSIONID Set-Cookie header.
   *
   * @param headers Response headers
   */
  public final void storeSessionCookie(Map<String, String> headers) {
    if (headers.containsKey("Set-Cookie")
            && headers.get("Set-Cookie").startsWith("JSESSIONID")) {
      String cookie = headers.get("Set-Cookie");
      if (cookie.length() > 0) {
        String[] splitCookie = cookie.split(";");
        // For "JSESSIONID=abc; Path=/", the first part is "JSESSIONID=abc", which splits to
        // ["JSESSIONID", "abc"], so sessionId becomes "abc". Limit -1 makes "JSESSIONID=" yield an
        // empty string.
        String[] splitSessionId = splitCookie[0].split("=", -1);
        sessionId = splitSessionId[1];
      }
    }
  }

  @Override
  protected void deliverResponse(JSONObject response) {
    successListener.onResponse(response);
  }

  @Override
  public void deliverError(VolleyError error) {
    // Because the error is wrapped here, the error listener receives the wrapper, whose toString
    // gives the loggable summary.
    super.deliverError(new ErrorMessageWrapper(error));
  }
}
