/*
 * Binder interface through which a client registers and unregisters an IRemoteServiceCallback with
 * a service. Stub is the service-side base class. Its asInterface gives a caller either the local
 * object or a Proxy. The Proxy writes the interface token and the callback binder into a Parcel
 * and sends a transaction code. Stub.onTransact checks the token, rebuilds the callback and calls
 * the matching abstract method. Both calls block until the service replies and rethrow on the
 * caller's side any exception written into the reply.
 */
package kr.eltaria.coder;

public interface IRemoteService extends android.os.IInterface
{
    /** Local-side IPC implementation stub class. */
    public static abstract class Stub extends android.os.Binder implements kr.eltaria.coder.IRemoteService
    {
        /**
         * Token the Proxy writes first and enforceInterface checks; both sides must use the same
         * string.
         */
        private static final java.lang.String DESCRIPTOR = "kr.eltaria.coder.IRemoteService";
        /** Construct the stub at attach it to the interface. */
        public Stub()
        {
            this.attachInterface(this, DESCRIPTOR);
        }
        /**
         * Cast an IBinder object into an kr.eltaria.coder.IRemoteService interface,
         * generating a proxy if needed.
         */
        public static kr.eltaria.coder.IRemoteService asInterface(android.os.IBinder obj)
        {
            // A null binder maps to null rather than to a proxy.
            if ((obj==null)) {
                return null;
            }
            // Non-null only when the binder lives in this process, in which case the object is
            // used directly with no parceling.
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin!=null)&&(iin instanceof kr.eltaria.coder.IRemoteService))) {
                return ((kr.eltaria.coder.IRemoteService)iin);
            }
            return new kr.eltaria.coder.IRemoteService.Stub.Proxy(obj);
        }
        @Override public android.os.IBinder asBinder()
        {
            return this;
        }
        @Override public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException
        {
            switch (code)
            {
                // Lets a peer ask which interface this binder implements.
                case INTERFACE_TRANSACTION:
                {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_REGISTER:
                {
                    // Throws SecurityException if the token at the start of data does not match
                    // DESCRIPTOR.
                    data.enforceInterface(DESCRIPTOR);
                    kr.eltaria.coder.IRemoteServiceCallback _arg0;
                    // Turns the received binder back into a callback object, which is a Proxy when
                    // the callback lives in another process.
                    _arg0 = kr.eltaria.coder.IRemoteServiceCallback.Stub.asInterface(data.readStrongBinder());
                    this.registerCallback(_arg0);
                    // Writes the success header that the Proxy's readException consumes.
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_UNREGISTER:
                {
                    data.enforceInterface(DESCRIPTOR);
                    kr.eltaria.coder.IRemoteServiceCallback _arg0;
                    _arg0 = kr.eltaria.coder.IRemoteServiceCallback.Stub.asInterface(data.readStrongBinder());
                    this.unregisterCallback(_arg0);
                    reply.writeNoException();
                    return true;
                }
            }
            // Unknown codes fall through to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }
        private static final class Proxy implements kr.eltaria.coder.IRemoteService
        {
            private android.os.IBinder mRemote;
            Proxy(android.os.IBinder remote)
            {
                mRemote = remote;
            }
            @Override public final android.os.IBinder asBinder()
            {
                return mRemote;
            }
            private static java.lang.String getInterfaceDescriptor()
            {
                return DESCRIPTOR;
            }
            @Override public final void registerCallback(kr.eltaria.coder.IRemoteServiceCallback cb) throws android.os.RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // A null callback is sent as a null binder, which asInterface on the receiving
                    // side turns back into null.
                    _data.writeStrongBinder((((cb!=null))?(cb.asBinder()):(null)));
                    // Flag 0 makes the call synchronous: it returns only after onTransact on the
                    // other side has finished.
                    mRemote.transact(Stub.TRANSACTION_REGISTER, _data, _reply, 0);
                    // Rethrows an exception that the service side recorded in the reply.
                    _reply.readException();
                }
                finally {
                    // Both parcels go back to the pool even when transact throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }
            @Override public final void unregisterCallback(kr.eltaria.coder.IRemoteServiceCallback cb) throws android.os.RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongBinder((((cb!=null))?(cb.asBinder()):(null)));
                    mRemote.transact(Stub.TRANSACTION_UNREGISTER, _data, _reply, 0);
                    _reply.readException();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
        /**
         * Codes start at FIRST_CALL_TRANSACTION. Proxy and Stub dispatch on these same values, so
         * the numbering must agree on both ends.
         */
        static final int TRANSACTION_REGISTER = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_UNREGISTER = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
    }
    public void registerCallback(kr.eltaria.coder.IRemoteServiceCallback cb) throws android.os.RemoteException;
    public void unregisterCallback(kr.eltaria.coder.IRemoteServiceCallback cb) throws android.os.RemoteException;
}
