/*
 * Defers a call to ValidatingResolver.markSecurity, applying the flag fixed at construction to the
 * given SMessage when run.
 */
package org.xbill.DNS.dnssec;

public final class SecureResultRunnable implements Runnable {

  public SecureResultRunnable(SMessage message, boolean secure) {
    this.message = message;
    this.secure = secure;
  }

  @Override
  public void run() {
    ValidatingResolver.markSecurity(message, secure);
  }

  public final SMessage message;

  public final boolean secure;
}
