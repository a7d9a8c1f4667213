/*
 * Binder IPC interface for a single status notification, onStatus(what, arg1). Stub decodes it in
 * onTransact, and Proxy sends it as a one-way transaction. asInterface returns the local object
 * for an in-process binder and a Proxy otherwise.
 */
package kr.eltaria.coder;

public interface Tab_RemoteCallback extends android.os.IInterface {
	/**
	 * Local-side IPC implementation stub class.
	 */
	public static abstract class Stub extends android.os.Binder implements
			kr.eltaria.coder.Tab_RemoteCallback {
		private static final java.lang.String DESCRIPTOR = "kr.eltaria.coder.Tab_RemoteCallback";

		/** Construct the stub at attach it to the interface. */
		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Cast an IBinder object into an kr.eltaria.coder.Tab_RemoteCallback
		 * interface, generating a proxy if needed.
		 */
		public static kr.eltaria.coder.Tab_RemoteCallback asInterface(
				android.os.IBinder obj) {
			if ((obj == null)) {
				return null;
			}
			android.os.IInterface iin = obj
					.queryLocalInterface(DESCRIPTOR);
			if (((iin != null) && (iin instanceof kr.eltaria.coder.Tab_RemoteCallback))) {
				return ((kr.eltaria.coder.Tab_RemoteCallback) iin);
			}
			return new kr.eltaria.coder.Tab_RemoteCallback.Stub.Proxy(obj);
		}

		public android.os.IBinder asBinder() {
			return this;
		}

		public boolean onTransact(int code, android.os.Parcel data,
				android.os.Parcel reply, int flags)
				throws android.os.RemoteException {
			switch (code) {
			case INTERFACE_TRANSACTION: {
				reply.writeString(DESCRIPTOR);
				return true;
			}
			case TRANSACTION_onStatus: {
				data.enforceInterface(DESCRIPTOR);
				int _arg0;
				// The arguments are read in the same order Proxy.onStatus writes them, first what
				// and then arg1.
				_arg0 = data.readInt();
				int _arg1;
				_arg1 = data.readInt();
				this.onStatus(_arg0, _arg1);
				// No writeNoException is written, because a one-way call has no reply to carry it.
				return true;
			}
			}
			return super.onTransact(code, data, reply, flags);
		}

		private static final class Proxy implements
				kr.eltaria.coder.Tab_RemoteCallback {
			private android.os.IBinder remote;

			Proxy(android.os.IBinder remote) {
				this.remote = remote;
			}

			public final android.os.IBinder asBinder() {
				return remote;
			}

			private static java.lang.String getInterfaceDescriptor() {
				return DESCRIPTOR;
			}

			/**
			 * The caller does not wait for the receiver, and any exception raised in the
			 * receiver's onStatus is not reported back.
			 */
			public final void onStatus(int what, int arg1)
					throws android.os.RemoteException {
				android.os.Parcel _data = android.os.Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(what);
					_data.writeInt(arg1);
					// FLAG_ONEWAY with a null reply makes transact return without waiting, so no
					// reply parcel is obtained or read.
					remote.transact(Stub.TRANSACTION_onStatus, _data, null,
							android.os.IBinder.FLAG_ONEWAY);
				} finally {
					_data.recycle();
				}
			}
		}

		/**
		 * This is the only code besides INTERFACE_TRANSACTION, so any other code goes to the
		 * Binder default.
		 */
		static final int TRANSACTION_onStatus = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
	}

	public void onStatus(int what, int arg1)
			throws android.os.RemoteException;
}
