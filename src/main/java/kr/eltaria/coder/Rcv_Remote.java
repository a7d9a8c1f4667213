package kr.eltaria.coder;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface the incoming-call screen uses to register its callback with the service.
 */
public interface Rcv_Remote extends IInterface {
    /**
     * Blocks until the service answers, because the call waits for a reply.
     */
    public void registerCallback(Rcv_RemoteCallback callback) throws RemoteException;
    public void unregisterCallback(Rcv_RemoteCallback callback) throws RemoteException;

    public static abstract class Stub extends Binder implements Rcv_Remote {
        /**
         * Must match on both ends: writeInterfaceToken writes it and enforceInterface throws
         * SecurityException when it differs.
         */
        private static final String DESCRIPTOR = "kr.eltaria.coder.Rcv_Remote";

        private static final class Proxy implements Rcv_Remote {
            private IBinder remote;

            Proxy(IBinder iBinder) {
                this.remote = iBinder;
            }

            public final IBinder asBinder() {
                return this.remote;
            }

            public final void registerCallback(Rcv_RemoteCallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // A null callback travels as a null binder and reaches the service as null.
                    _data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    // Codes 1 and 2 must stay equal to the cases in onTransact.
                    this.remote.transact(1, _data, _reply, 0);
                    // Rethrows an exception the service wrote into the reply.
                    _reply.readException();
                } finally {
                    // Recycled in finally so both parcels return to the pool even when transact
                    // throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public final void unregisterCallback(Rcv_RemoteCallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    this.remote.transact(2, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * In the same process this returns the Stub itself; otherwise a Proxy over transact. A
         * null binder gives null.
         */
        public static Rcv_Remote asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin == null || !(iin instanceof Rcv_Remote)) {
                return new Proxy(obj);
            }
            return (Rcv_Remote) iin;
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case 1:
                    data.enforceInterface(DESCRIPTOR);
                    registerCallback(Rcv_RemoteCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case 2:
                    data.enforceInterface(DESCRIPTOR);
                    unregisterCallback(Rcv_RemoteCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                // Answers a query for the interface name with the descriptor.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                default:
                    // Unknown codes go to Binder's default handling.
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }
}
