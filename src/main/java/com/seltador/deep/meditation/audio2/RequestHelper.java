package com.seltador.deep.meditation.audio2;

import android.content.Context;

import com.a.b.a.g;
import com.a.b.a.i;
import com.a.b.a.j;
import com.a.b.d;
import com.a.b.m;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONObject;

public class RequestHelper {

  /**
   * Set by init. It must be set before fetchJson is called.
   */
  public static m requestQueue;

  public static JSONObject fetchJson(
      String url, int timeout)
      throws InterruptedException, ExecutionException, TimeoutException {
    // Make a synchronize request by Volley's RequestFuture.
    i<JSONObject> future = i.a();
    // method 0 is GET
    SessionJsonRequest request = new SessionJsonRequest(0, url, future, future);

    // The same timeout value is passed here and to the blocking get below.
    request.a(new d(
        timeout,
        0,
        1.0F));

    requestQueue.a(request);
    // Blocks the calling thread for up to timeout ms. A late reply throws TimeoutException.
    return future.get(timeout, TimeUnit.MILLISECONDS);
  }

  public static void init(Context context) {
    // Only the first call creates the queue. Later calls, and their contexts, are ignored.
    if (null == requestQueue) {
      requestQueue = j.a(context, new g(null));
    }
  }
}
