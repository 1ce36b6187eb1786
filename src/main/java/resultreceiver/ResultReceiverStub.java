/*
 * Exposes a ResultReceiver as a local Binder: transactions with code 1 are unpacked into a result
 * code and optional Bundle and, like direct send calls, passed to the receiver's a method.
 */
package resultreceiver;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.support.v4.os.ResultReceiver;

public final class ResultReceiverStub extends Binder implements IResultReceiver {
  public final ResultReceiver receiver;

  public ResultReceiverStub(ResultReceiver resultReceiver) {
    this.receiver = resultReceiver;
    // Registering under DESCRIPTOR lets queryLocalInterface in the same process return this object
    // directly.
    attachInterface(this, DESCRIPTOR);
  }

  @Override
  public final void send(int resultCode, Bundle resultData) {
    this.receiver.a(resultCode, resultData);
  }

  public final IBinder asBinder() {
    return this;
  }

  public final boolean onTransact(int code, Parcel data, Parcel reply, int flags)
          throws RemoteException {
    String descriptor = DESCRIPTOR;
    // 1 through 16777215 is the IBinder user-call range, so only those codes must carry a matching
    // interface token; 1598968902 lies above it and skips the check.
    if ((code >= 1) && (code <= 16777215)) {
      data.enforceInterface(descriptor);
    }
    // INTERFACE_TRANSACTION
    if (code == 1598968902) {
      reply.writeString(descriptor);
      return true;
    }
    if (code == 1) {
      int resultCode = data.readInt();
      // A nonzero int flag means a Bundle follows; 0 yields null.
      Bundle bundle = data.readInt() != 0 ? (Bundle) Bundle.CREATOR.createFromParcel(data) : null;
      send(resultCode, bundle);
      return true;
    }
    return super.onTransact(code, data, reply, flags);
  }
}
