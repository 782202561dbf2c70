package com.seltador.deep.meditation.audio2;

import com.a.b.a.e;
import com.a.b.i;
import com.a.b.l;
import com.a.b.n;
import com.a.b.s;

import java.util.Map;

import org.json.JSONObject;

/**
 * Request that parses the response body as a JSONObject and keeps the session id from the
 * response's cookie header.
 */
public class SessionJsonRequest extends l<JSONObject> {
  /**
   * Static, so the last id seen is shared by every request instance and survives between requests.
   */
  private static String sessionId;

  private final n.b_2<JSONObject> successListener;
  private final n.a_2 errorListener;

  public SessionJsonRequest(int method, String url,
                            n.b_2<JSONObject> successListener, n.a_2 errorListener) {
    super(method, url, errorListener);
    this.successListener = successListener;
    this.errorListener = errorListener;
  }

  @Override
  protected n<JSONObject> a(i response) {
    // The cookie is stored before parsing, so it is kept even when the body cannot be parsed.
    storeSessionCookie(response.c);
    JSONObject body;
    try {
      // Parse the whole body; an unreadable body yields an empty object
      body = new JSONObject(new String(response.b, e.a(response.c)));
    } catch (Exception ex) {
      body = new JSONObject();
    }
    return n.a(body, e.a(response));
  }


  /**
   * Remember the session id from a JSESSIONID Set-Cookie header.
   *
   * @param headers Response headers
   */
  public final void storeSessionCookie(Map<String, String> headers) {
    // Only a header starting with JSESSIONID is used. Any other cookie leaves the stored id
    // unchanged.
    if (headers.containsKey("Set-Cookie")
            && headers.get("Set-Cookie").startsWith("JSESSIONID")) {
      String cookie = headers.get("Set-Cookie");
      if (cookie.length() > 0) {
        // Example: "JSESSIONID=abc123; Path=/" splits on ";" and then "=", which stores "abc123".
        String[] splitCookie = cookie.split(";");
        String[] splitSessionId = splitCookie[0].split("=");
        cookie = splitSessionId[1];
        sessionId = cookie;
      }
    }
  }

  @Override
  protected void a(JSONObject response) {
    successListener.a(response);
  }

  @Override
  public void b(s error) {
    super.b(new ErrorMessageWrapper(error));
  }
}
