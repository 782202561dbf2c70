/*
 * Runs blocking JSON GET requests through one shared Volley queue. init must create the queue
 * before fetchJson is called. fetchJson passes a single RequestFuture as both the success and
 * error listener of a SessionJsonRequest, then waits on that future.
 */
package com.seltador.deep.meditation.audio2;

import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.RequestFuture;
import com.android.volley.toolbox.Volley;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONObject;

public class RequestHelper {

  public static RequestQueue requestQueue;

  public static JSONObject fetchJson(
      String url, int timeout)
      throws InterruptedException, ExecutionException, TimeoutException {
    // Make a synchronize request by Volley's RequestFuture.
    RequestFuture<JSONObject> future = RequestFuture.newFuture();
    SessionJsonRequest request = new SessionJsonRequest(Request.Method.GET, url, future, future);

    // The timeout is the per-attempt socket timeout, with zero retries and a backoff multiplier of
    // 1, so only one attempt is made.
    request.setRetryPolicy(new DefaultRetryPolicy(
        timeout,
        0,
        1.0F));

    requestQueue.add(request);
    // Throws TimeoutException after the same timeout; a delivered error arrives as an
    // ExecutionException whose cause is the ErrorMessageWrapper.
    return future.get(timeout, TimeUnit.MILLISECONDS);
  }

  public static void init(Context context) {
    // Later calls keep the first queue.
    if (null == requestQueue) {
      requestQueue = Volley.newRequestQueue(context, new HurlStack(null));
    }
  }
}
