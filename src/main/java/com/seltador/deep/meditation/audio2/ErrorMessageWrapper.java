/*
 * Wraps a Volley error so that logging it gives a one-line summary. When a response exists, the
 * summary is the HTTP status and the network time. Otherwise it is the error's message, or else
 * the name of its Volley error type, followed by the time in whole seconds. SessionJsonRequest
 * wraps each error it delivers in this class.
 */
package com.seltador.deep.meditation.audio2;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;

/**
 * Make the {@link VolleyError} printable, for logging purpose.
 */
public class ErrorMessageWrapper extends VolleyError {

  /**
   * The wrapped error; toString reads everything it prints from here.
   */
  private VolleyError cause;

  public ErrorMessageWrapper(VolleyError cause) {
    this.cause = cause;
  }

  @Override
  public String toString() {
    // This branch prints getNetworkTimeMs() as is, while the branch below divides it by 1000.
    if (cause.networkResponse != null) {
      return "errCode " + cause.networkResponse.statusCode + ", cost " + cause.getNetworkTimeMs();
    }
    String err = cause.getMessage();
    // Used only when the error has no message; the first instanceof check that matches supplies
    // the name.
    if (null == cause.getMessage()) {
      err = "unknownError";
      if (cause instanceof AuthFailureError) {
        err = "AuthFailureError";
      } else if (cause instanceof NetworkError) {
        err = "NetworkError";
      } else if (cause instanceof NoConnectionError) {
        err = "NoConnectionError";
      } else if (cause instanceof ParseError) {
        err = "ParseError";
      } else if (cause instanceof ServerError) {
        err = "ServerError";
      } else if (cause instanceof TimeoutError) {
        err = "TimeoutError";
      }
    }
    // Integer division truncates, so a network time of 2500 ms prints as "cost 2".
    err += ", cost " + cause.getNetworkTimeMs() / 1000;
    return err;
  }
}
