/*
 * Callback that receives an output stream once a client connection is ready.
 */
package com.zalralin.ancamera;

import java.io.OutputStream;

public abstract interface StreamListener {
  public abstract void onStreamReady(OutputStream paramOutputStream);
}
