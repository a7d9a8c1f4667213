/*
 * Defines a binder interface with two calls, register and unregister, each passing an
 * SpPa_RemoteCallback, together with the Stub and Proxy that carry those calls between processes.
 * A client turns a binder into an SpPa_Remote through Stub.asInterface, which returns the object
 * itself when it lives in this process and a Proxy otherwise. The Proxy writes the interface token
 * and the callback's binder into a parcel and makes a blocking transaction. On the service side,
 * Stub.onTransact checks the token, rebuilds the callback and hands it to the subclass's register
 * or unregister.
 */
package kr.eltaria.coder;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface SpPa_Remote extends IInterface {
    /** Local-side IPC implementation stub class. */
    public static abstract class Stub extends Binder implements SpPa_Remote {
        /**
         * Interface token that the Proxy writes and onTransact enforces, and the key that
         * attachInterface and queryLocalInterface use, so every one of these must see the same
         * string.
         */
        private static final java.lang.String DESCRIPTOR = "kr.eltaria.coder.SpPa_Remote";
        /**
         * Codes are offsets from FIRST_CALL_TRANSACTION, and the Proxy and onTransact switch on
         * the same values. Renumbering one side alone would send register calls to unregister or
         * to the default branch.
         */
        static final int TRANSACTION_register = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_unregister = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);

        /** Construct the stub and attach it to the interface. */
        public Stub() {
            // Registering under DESCRIPTOR makes queryLocalInterface on this object return the
            // object itself, which lets asInterface skip the Proxy for callers in the same
            // process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into a kr.eltaria.coder.SpPa_Remote interface,
         * generating a proxy if needed.
         */
        public static SpPa_Remote asInterface(android.os.IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            // A non-null local interface means the binder lives in this process, so calls reach
            // the object directly without parcels.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof SpPa_Remote))) {
                return ((SpPa_Remote) iin);
            }
            // The binder belongs to another process, so it is wrapped in a Proxy. A new Proxy is
            // built on each call.
            return new Proxy(obj);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_register: {
                    // Rejects the call with a SecurityException if the caller's token differs,
                    // before any argument is read.
                    data.enforceInterface(DESCRIPTOR);
                    // A null binder in the parcel comes back as a null callback, so register sees
                    // null when the Proxy was given null.
                    SpPa_RemoteCallback cb = SpPa_RemoteCallback.Stub.asInterface(data.readStrongBinder());
                    this.register(cb);
                    // Writes the no-exception marker that the Proxy's readException expects at the
                    // start of the reply.
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_unregister: {

                    data.enforceInterface(DESCRIPTOR);
                    SpPa_RemoteCallback cb = SpPa_RemoteCallback.Stub.asInterface(data.readStrongBinder());
                    this.unregister(cb);
                    reply.writeNoException();
                    return true;
                }
                default: {
                    // Codes not listed here are left to Binder's default handling.
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        /** Proxy class to access the methods of SpPa_Remote. */
        private static final class Proxy implements
                SpPa_Remote {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public final IBinder asBinder() {
                return mRemote;
            }

            private static java.lang.String getDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public final void register(SpPa_RemoteCallback cb) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Proxy.getDescriptor());
                    // Sends the callback's own binder so the service can call back into the
                    // caller's process. A null callback goes out as a null binder.
                    data.writeStrongBinder((cb != null ? cb.asBinder() : null));
                    // Flags of 0 make this a blocking call, so the thread waits until the
                    // service's onTransact returns.
                    mRemote.transact(Stub.TRANSACTION_register, data, reply, 0);
                    // Rethrows on this side any exception that the service recorded in the reply.
                    reply.readException();
                } finally {
                    // Both parcels come from a shared pool and go back here whether transact
                    // succeeds or throws.
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public final void unregister(SpPa_RemoteCallback cb) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Proxy.getDescriptor());
                    data.writeStrongBinder((cb != null ? cb.asBinder() : null));
                    mRemote.transact(Stub.TRANSACTION_unregister, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }

    void register(SpPa_RemoteCallback cb) throws RemoteException;

    void unregister(SpPa_RemoteCallback cb) throws RemoteException;
}
