package kr.eltaria.coder;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface the incoming-call screen uses to send a command, a peer number and a memo to the service.
 */
public interface Rcv_Secondary extends IInterface {
    /**
     * Two-way call: the caller blocks until the service returns.
     */
    public void sendCallCommand(int what, int peer, String memo) throws RemoteException;

    public static abstract class Stub extends Binder implements Rcv_Secondary {
        /**
         * Must match on both ends, or enforceInterface throws SecurityException.
         */
        private static final String DESCRIPTOR = "kr.eltaria.coder.Rcv_Secondary";

        private static final class Proxy implements Rcv_Secondary {
            private IBinder remote;

            Proxy(IBinder iBinder) {
                this.remote = iBinder;
            }

            public final IBinder asBinder() {
                return this.remote;
            }

            public final void sendCallCommand(int what, int peer, String memo) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Written as what, peer, memo; onTransact reads int, int, string in that
                    // order.
                    _data.writeInt(what);
                    _data.writeInt(peer);
                    _data.writeString(memo);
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

        public static Rcv_Secondary asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin == null || !(iin instanceof Rcv_Secondary)) {
                return new Proxy(obj);
            }
            return (Rcv_Secondary) iin;
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case 1:
                    data.enforceInterface(DESCRIPTOR);
                    // Left-to-right evaluation keeps the reads in write order: what, then peer,
                    // then memo.
                    sendCallCommand(data.readInt(), data.readInt(), data.readString());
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
