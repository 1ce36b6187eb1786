/*
 * Declares a Binder interface for sending a result code and optional Bundle, identified by the
 * descriptor android.support.v4.os.IResultReceiver.
 */
package resultreceiver;

import android.os.Bundle;
import android.os.IInterface;
import android.os.RemoteException;

public interface IResultReceiver extends IInterface {
  String DESCRIPTOR = "android$support$v4$os$IResultReceiver".replace('$', '.');

  public abstract void send(int resultCode, Bundle resultData) throws RemoteException;
}
