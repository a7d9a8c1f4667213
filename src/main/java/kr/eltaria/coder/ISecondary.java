/*
 * Defines a Binder IPC contract with two calls, each sending an int pair and one also a string.
 * The nested Stub is the receiving side: onTransact reads the arguments from a Parcel and hands
 * them to the abstract methods a service subclass implements. Proxy is the calling side: it writes
 * the same fields in the same order and calls transact. asInterface chooses between them, and both
 * sides depend on the shared DESCRIPTOR token and transaction codes agreeing.
 */
package kr.eltaria.coder;

import android.os.IBinder;

public interface ISecondary extends android.os.IInterface {


    public abstract static class Stub extends android.os.Binder implements kr.eltaria.coder.ISecondary {
        private static final java.lang.String DESCRIPTOR = "kr.eltaria.coder.ISecondary";

        public Stub() {
            // Registering this object under DESCRIPTOR is what lets queryLocalInterface in
            // asInterface find it when caller and service share a process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder yields null; an in-process Stub is returned directly with no parceling;
         * any other binder is wrapped in a new Proxy on every call.
         */
        public static kr.eltaria.coder.ISecondary asInterface(android.os.IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin == null || !(iin instanceof kr.eltaria.coder.ISecondary)) {
                return new kr.eltaria.coder.ISecondary.Stub.Proxy(obj);
            }
            return (kr.eltaria.coder.ISecondary) iin;
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        /**
         * Stub and Proxy must use identical numbering, so reordering or inserting codes breaks
         * callers built against the old values.
         */
        static final int TRANSACTION_sendCommand = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_sendPairWithLabel = IBinder.FIRST_CALL_TRANSACTION + 1;

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags)
                throws android.os.RemoteException {
            boolean success = true;
            switch (code) {
                // Answers descriptor queries without enforceInterface, since no interface token is
                // sent with this transaction.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    break;
                }
                case TRANSACTION_sendCommand: {
                    // Checks the token written by Proxy's writeInterfaceToken and throws
                    // SecurityException if it differs, before any argument is read.
                    data.enforceInterface(DESCRIPTOR);

                    // Fields must be read in the order Proxy writes them (what, then arg1), since
                    // a Parcel carries no field names.
                    int what = data.readInt();
                    int arg1 = data.readInt();

                    sendCommand(what, arg1);
                    // Lets the Proxy's readException return normally instead of rethrowing.
                    reply.writeNoException();
                    break;
                }
                case TRANSACTION_sendPairWithLabel: {
                    data.enforceInterface(DESCRIPTOR);

                    int what = data.readInt();
                    int arg1 = data.readInt();
                    // Read third to match the write order; the value may be null because
                    // writeString accepts null.
                    java.lang.String obj = data.readString();

                    sendPairWithLabel(what, arg1, obj);
                    reply.writeNoException();
                    break;
                }
                default: {
                    // Unknown codes fall through to Binder's default handling, whose result is
                    // returned to the caller.
                    success = super.onTransact(code, data, reply, flags);
                    break;
                }
            }
            return success;
        }

        private static final class Proxy implements kr.eltaria.coder.ISecondary {
            private android.os.IBinder mRemote;

            Proxy(android.os.IBinder remote) {
                mRemote = remote;
            }

            @Override
            public final android.os.IBinder asBinder() {
                return mRemote;
            }


            private static java.lang.String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public final void sendCommand(int what, int arg1)
                    throws android.os.RemoteException {
                // Both Parcels come from a shared pool; the finally block returns them even when
                // transact or readException throws.
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(what);
                    data.writeInt(arg1);
                    // Flags of 0 make the call synchronous, so it blocks until the remote
                    // onTransact finishes.
                    mRemote.transact(Stub.TRANSACTION_sendCommand, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

            }

            @Override
            public final void sendPairWithLabel(int what, int arg1, java.lang.String obj)
                    throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(what);
                    data.writeInt(arg1);
                    data.writeString(obj);
                    mRemote.transact(Stub.TRANSACTION_sendPairWithLabel, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

        }
    }

    /**
     * On a Proxy this is a blocking cross-process call that throws RemoteException if the
     * transaction fails.
     */
    void sendCommand(int what, int arg1) throws android.os.RemoteException;

    void sendPairWithLabel(int what, int arg1, java.lang.String obj) throws android.os.RemoteException;
}
