/*
 * Binder plumbing for the callback. Proxy.onMessage packs two ints and sends them with
 * FLAG_ONEWAY, and Stub.onTransact on the receiving side unpacks them and calls the subclass's
 * onMessage. Because the call is one-way, the sender never waits and no reply parcel exists, so
 * neither side writes or reads an exception marker. asInterface returns the object itself for a
 * binder in this process and a Proxy for a remote one.
 */
package kr.eltaria.coder;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * One-way callback through which the service reports messages to a registered client.
 */
public interface SpPa_RemoteCallback extends IInterface {
    /** Local-side IPC implementation stub class. */
    public static abstract class Stub extends Binder implements SpPa_RemoteCallback {
        /**
         * Token that the Proxy writes and onTransact enforces, and also the key for
         * attachInterface and queryLocalInterface.
         */
        private static final java.lang.String DESCRIPTOR = "kr.eltaria.coder.SpPa_RemoteCallback";

        /**
         * There is only one method, so it takes the first call code. The Proxy and onTransact must
         * agree on this value.
         */
        static final int TRANSACTION_onMessage = (IBinder.FIRST_CALL_TRANSACTION + 0);

        /** Construct the stub and attach it to the interface. */
        public Stub() {
            // Lets queryLocalInterface find this object, so in-process callers of asInterface skip
            // the Proxy.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into a kr.eltaria.coder.SpPa_RemoteCallback interface,
         * generating a proxy if needed.
         */
        public static SpPa_RemoteCallback asInterface(android.os.IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            // A match means the callback object lives in this process and is called directly.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof SpPa_RemoteCallback))) {
                return ((SpPa_RemoteCallback) iin);
            }
            return new Proxy(obj);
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
                case TRANSACTION_onMessage: {
                    // Arguments are read in the same order the proxy writes them: what, then
                    // arg1.
                    data.enforceInterface(DESCRIPTOR);
                    int what = data.readInt();
                    int arg1 = data.readInt();
                    this.onMessage(what, arg1);
                    // No reply is written, because one-way senders pass a null reply parcel.
                    return true;
                }
                default: {
                    // Other codes are left to Binder's default handling.
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        /** Proxy class to access the methods of SpPa_RemoteCallback. */
        private static final class Proxy implements
                SpPa_RemoteCallback {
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
            public final void onMessage(int what, int arg1) throws RemoteException {
                // Only a request parcel is obtained. With FLAG_ONEWAY, transact returns without
                // waiting for the receiver's onMessage to run.
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Proxy.getDescriptor());
                    data.writeInt(what);
                    data.writeInt(arg1);
                    mRemote.transact(Stub.TRANSACTION_onMessage, data, null,
                            IBinder.FLAG_ONEWAY);
                } finally {
                    // The parcel goes back to the pool even if transact throws.
                    data.recycle();
                }
            }
        }
    }

    void onMessage(int what, int arg1) throws RemoteException;
}
