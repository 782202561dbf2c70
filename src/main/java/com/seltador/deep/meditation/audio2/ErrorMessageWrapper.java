package com.seltador.deep.meditation.audio2;

import com.a.b.h;
import com.a.b.j;
import com.a.b.k;
import com.a.b.q;
import com.a.b.r;
import com.a.b.s;

/**
 * Make the {@link s} printable, for logging purpose.
 */
public class ErrorMessageWrapper extends s {

  private s cause;

  public ErrorMessageWrapper(s cause) {
    this.cause = cause;
  }

  @Override
  public String toString() {
    // This branch prints cause.a() as is, while the branch below divides it by 1000.
    if (cause.a != null) {
      return "errCode " + cause.a.a + ", cost " + cause.a();
    }
    String err = cause.getMessage();
    // With no message, the subclass type names the error. A type not listed keeps "unknownError".
    if (null == cause.getMessage()) {
      err = "unknownError";
      if (cause instanceof com.a.b.a_2) {
        err = "AuthFailureError";
      } else if (cause instanceof h) {
        err = "NetworkError";
      } else if (cause instanceof j) {
        err = "NoConnectionError";
      } else if (cause instanceof k) {
        err = "ParseError";
      } else if (cause instanceof q) {
        err = "ServerError";
      } else if (cause instanceof r) {
        err = "TimeoutError";
      }
    }
    // Integer division, so 2500 becomes 2.
    err += ", cost " + cause.a() / 1000;
    return err;
  }
}
