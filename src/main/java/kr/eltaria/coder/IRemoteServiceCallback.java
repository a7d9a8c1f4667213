/*
 * Binder interface through which a service reports a result, made of two ints and a string, to a
 * client. The Proxy packs the arguments in order and sends them as a one-way transaction.
 * Stub.onTransact unpacks them in the same order and calls onResult on the client's
 * implementation. Because the call is one-way, the sender does not wait, gets no reply and sees no
 * exception thrown by the receiver.
 */
package kr.eltaria.coder;

public interface IRemoteServiceCallback extends android.os.IInterface
{
    /** Local-side IPC implementation stub class. */
    public static abstract class Stub extends android.os.Binder implements kr.eltaria.coder.IRemoteServiceCallback
    {
        private static final java.lang.String DESCRIPTOR = "kr.eltaria.coder.IRemoteServiceCallback";
        /** Construct the stub at attach it to the interface. */
        public Stub()
        {
            this.attachInterface(this, DESCRIPTOR);
        }
        /**
         * Cast an IBinder object into an kr.eltaria.coder.IRemoteServiceCallback interface,
         * generating a proxy if needed.
         */
        public static kr.eltaria.coder.IRemoteServiceCallback asInterface(android.os.IBinder obj)
        {
            // Null in, null out.
            if ((obj==null)) {
                return null;
            }
            // A callback in the same process is returned as is, skipping the Proxy.
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin!=null)&&(iin instanceof kr.eltaria.coder.IRemoteServiceCallback))) {
                return ((kr.eltaria.coder.IRemoteServiceCallback)iin);
            }
            return new kr.eltaria.coder.IRemoteServiceCallback.Stub.Proxy(obj);
        }
        @Override public android.os.IBinder asBinder()
        {
            return this;
        }
        @Override public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException
        {
            switch (code)
            {
                case INTERFACE_TRANSACTION:
                {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_ON_RESULT:
                {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0;
                    // The reads must follow the Proxy's write order: int, int, then string.
                    _arg0 = data.readInt();
                    int _arg1;
                    _arg1 = data.readInt();
                    java.lang.String _arg2;
                    _arg2 = data.readString();
                    // Nothing is written to reply, since a one-way caller reads none.
                    this.onResult(_arg0, _arg1, _arg2);
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }
        private static final class Proxy implements kr.eltaria.coder.IRemoteServiceCallback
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
            @Override public final void onResult(int what, int arg1, java.lang.String arg2) throws android.os.RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(what);
                    _data.writeInt(arg1);
                    _data.writeString(arg2);
                    // FLAG_ONEWAY returns at once without waiting for onResult to run, so no reply
                    // parcel is obtained.
                    mRemote.transact(Stub.TRANSACTION_ON_RESULT, _data, null, android.os.IBinder.FLAG_ONEWAY);
                }
                finally {
                    // Recycled in finally so the pool gets the parcel back even if transact
                    // throws.
                    _data.recycle();
                }
            }
        }
        /**
         * The only call code; Stub and Proxy share it.
         */
        static final int TRANSACTION_ON_RESULT = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
    }
    public void onResult(int what, int arg1, java.lang.String arg2) throws android.os.RemoteException;
}
