package kr.eltaria.coder;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface the settings screen uses to send a command code and a string to the service.
 */
public interface Pref_Secondary extends IInterface {
    /**
     * Two-way call: the caller blocks until the service returns.
     */
    public void sendCommand(int what, String data) throws RemoteException;

    public static abstract class Stub extends Binder implements Pref_Secondary {
        /**
         * Must match on both ends, or enforceInterface throws SecurityException.
         */
        private static final String DESCRIPTOR = "kr.eltaria.coder.Pref_Secondary";

        private static final class Proxy implements Pref_Secondary {
            private IBinder remote;

            Proxy(IBinder iBinder) {
                this.remote = iBinder;
            }

            public final IBinder asBinder() {
                return this.remote;
            }

            public final void sendCommand(int what, String data) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // what is written before data; onTransact reads int then string in the same
                    // order.
                    _data.writeInt(what);
                    _data.writeString(data);
                    // Code 1 must match the case in onTransact.
                    this.remote.transact(1, _data, _reply, 0);
                    // Rethrows an exception the service wrote into the reply.
                    _reply.readException();
                } finally {
                    // Recycled in finally so the parcels are returned even when transact throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Same-process binders are used directly; remote ones are wrapped in a Proxy; null gives
         * null.
         */
        public static Pref_Secondary asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin == null || !(iin instanceof Pref_Secondary)) {
                return new Proxy(obj);
            }
            return (Pref_Secondary) iin;
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case 1:
                    data.enforceInterface(DESCRIPTOR);
                    sendCommand(data.readInt(), data.readString());
                    reply.writeNoException();
                    return true;
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }
}
