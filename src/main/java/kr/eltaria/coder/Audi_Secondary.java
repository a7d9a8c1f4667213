/*
 * Lets one process send a status code and a text to another through Binder. A caller turns an
 * IBinder into an Audi_Secondary with asInterface: it gets the Stub object itself when that object
 * lives in its own process, or else a Proxy wrapping the IBinder. The Proxy writes the interface
 * token, the int and the string into a Parcel and sends transaction 1. On the receiving side
 * onTransact checks the token, reads the two values in the same order and calls the
 * implementation's sendStatus. Both sides must keep the same field order and transaction code.
 */
package kr.eltaria.coder;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface Audi_Secondary extends IInterface {
    public void sendStatus(int what, String text) throws RemoteException;

    public static abstract class Stub extends Binder implements Audi_Secondary {
        /**
         * Interface token written by the proxy and checked by the stub; if the two strings differ,
         * enforceInterface throws a SecurityException.
         */
        private static final String DESCRIPTOR = "kr.eltaria.coder.Audi_Secondary";
        /**
         * Must match on both sides, because onTransact dispatches on this number alone.
         */
        static final int TRANSACTION_sendStatus = 1;

        private static final class Proxy implements Audi_Secondary {
            private IBinder remote;

            Proxy(IBinder iBinder) {
                this.remote = iBinder;
            }

            public final IBinder asBinder() {
                return this.remote;
            }

            private static String getDescriptor() {
                return DESCRIPTOR;
            }

            public final void sendStatus(int what, String text) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(what);
                    _data.writeString(text);
                    // Flags 0 makes the call synchronous, so it blocks until the stub replies.
                    this.remote.transact(TRANSACTION_sendStatus, _data, _reply, 0);
                    // Rethrows on the caller's side any exception the stub put in the reply; after
                    // writeNoException it returns normally.
                    _reply.readException();
                } finally {
                    // Both parcels go back to the pool in finally, even when transact throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        public Stub() {
            // Registering under DESCRIPTOR is what lets queryLocalInterface in the same process
            // return this object.
            attachInterface(this, DESCRIPTOR);
        }

        public static Audi_Secondary asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // A null local interface means obj belongs to another process, so calls must be
            // marshalled through a Proxy.
            if (iin == null || !(iin instanceof Audi_Secondary)) {
                return new Proxy(obj);
            }
            return (Audi_Secondary) iin;
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case TRANSACTION_sendStatus:
                    data.enforceInterface(DESCRIPTOR);
                    // Reads the int before the string, matching the order in which
                    // Proxy.sendStatus writes them.
                    sendStatus(data.readInt(), data.readString());
                    reply.writeNoException();
                    return true;
                // Answers a query for which interface this binder implements by replying with the
                // descriptor.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }
}
