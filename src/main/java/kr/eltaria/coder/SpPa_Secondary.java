/*
 * Binder interface with a single blocking call, sendMessage, which carries an int code and a
 * string. On the client side the Proxy writes both values and waits for the reply. On the service
 * side Stub.onTransact reads them back in the same order and passes them to the subclass's
 * sendMessage. asInterface returns the object itself for an in-process binder and a Proxy
 * otherwise.
 */
package kr.eltaria.coder;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface SpPa_Secondary extends IInterface {
    /** Local-side IPC implementation stub class. */
    public static abstract class Stub extends Binder implements SpPa_Secondary {
        /**
         * Token that the Proxy writes and onTransact enforces, and the lookup key for
         * attachInterface and queryLocalInterface.
         */
        private static final java.lang.String DESCRIPTOR = "kr.eltaria.coder.SpPa_Secondary";

        /** Construct the stub and attach it to the interface. */
        public Stub() {
            // Lets queryLocalInterface return this object, so in-process callers bypass the Proxy.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * This is the only transaction code, and Proxy.sendMessage and onTransact must use the
         * same value.
         */
        static final int TRANSACTION_sendMessage = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);

        /**
         * Cast an IBinder object into a kr.eltaria.coder.SpPa_Secondary interface,
         * generating a proxy if needed.
         */
        public static SpPa_Secondary asInterface(android.os.IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof SpPa_Secondary))) {
                return ((SpPa_Secondary) iin);
            }
            // The binder belongs to another process, so a new Proxy wraps it on each call.
            return new Stub.Proxy(obj);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_sendMessage: {
                    // A caller with a different token is rejected before what and text are read.
                    data.enforceInterface(DESCRIPTOR);
                    int what = data.readInt();
                    // readString gives null when the Proxy wrote a null text, so implementations
                    // can receive null.
                    String text = data.readString();
                    this.sendMessage(what, text);
                    // Lets the Proxy's readException find no error in the reply.
                    reply.writeNoException();
                    return true;
                }
                default: {
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        /** Proxy class to access the methods of SpPa_Secondary. */
        private static final class Proxy implements
                SpPa_Secondary {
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
            public final void sendMessage(int what, String text) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {

                    data.writeInterfaceToken(Stub.Proxy.getDescriptor());
                    data.writeInt(what);
                    // Written after what, matching the read order in onTransact.
                    data.writeString(text);
                    // Flags of 0 make the caller block until the service returns, so a caller on
                    // the main thread waits for the remote sendMessage.
                    mRemote.transact(Stub.TRANSACTION_sendMessage, data, reply, 0);
                    reply.readException();
                } finally {

                    // Recycled in finally so both pooled parcels return even when transact throws.
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }

    void sendMessage(int what, String text) throws RemoteException;
}
