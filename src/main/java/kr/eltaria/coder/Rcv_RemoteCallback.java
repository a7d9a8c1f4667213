package kr.eltaria.coder;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * One-way callback from the service to the incoming-call screen: a message code and a value.
 */
public interface Rcv_RemoteCallback extends IInterface {
    public void onMessage(int what, int arg1) throws RemoteException;

    public static abstract class Stub extends Binder implements Rcv_RemoteCallback {
        private static final String DESCRIPTOR = "kr.eltaria.coder.Rcv_RemoteCallback";

        private static final class Proxy implements Rcv_RemoteCallback {
            private IBinder remote;

            Proxy(IBinder iBinder) {
                this.remote = iBinder;
            }

            public final IBinder asBinder() {
                return this.remote;
            }

            /**
             * Sent one-way: no reply, the service does not wait, and an exception in the screen
             * never reaches it.
             */
            public final void onMessage(int what, int arg1) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // what is written before arg1; onTransact reads them in the same order.
                    _data.writeInt(what);
                    _data.writeInt(arg1);
                    this.remote.transact(1, _data, null, FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }
        }

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Same-process binders are returned as is; remote ones are wrapped in a Proxy; null gives
         * null.
         */
        public static Rcv_RemoteCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin == null || !(iin instanceof Rcv_RemoteCallback)) {
                return new Proxy(obj);
            }
            return (Rcv_RemoteCallback) iin;
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case 1:
                    data.enforceInterface(DESCRIPTOR);
                    // Arguments are evaluated left to right, so the first readInt is what.
                    // One-way, so no reply is written.
                    onMessage(data.readInt(), data.readInt());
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
