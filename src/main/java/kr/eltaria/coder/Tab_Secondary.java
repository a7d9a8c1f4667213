/*
 * Binder IPC interface with one synchronous call, update(what, arg1). Proxy writes the descriptor
 * and both ints, then blocks in transact until the service's Stub has run update and written its
 * reply. asInterface returns the local Stub in the same process and a Proxy otherwise.
 */
package kr.eltaria.coder;

public interface Tab_Secondary extends android.os.IInterface {
	/**
	 * Local-side IPC implementation stub class.
	 */
	public static abstract class Stub extends android.os.Binder implements
			kr.eltaria.coder.Tab_Secondary {
		private static final java.lang.String DESCRIPTOR = "kr.eltaria.coder.Tab_Secondary";

		/** Construct the stub at attach it to the interface. */
		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Cast an IBinder object into an kr.eltaria.coder.Tab_Secondary interface,
		 * generating a proxy if needed.
		 */
		public static kr.eltaria.coder.Tab_Secondary asInterface(
				android.os.IBinder obj) {
			if ((obj == null)) {
				return null;
			}
			android.os.IInterface iin = obj
					.queryLocalInterface(DESCRIPTOR);
			if (((iin != null) && (iin instanceof kr.eltaria.coder.Tab_Secondary))) {
				return ((kr.eltaria.coder.Tab_Secondary) iin);
			}
			return new kr.eltaria.coder.Tab_Secondary.Stub.Proxy(obj);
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
			case TRANSACTION_update: {
				data.enforceInterface(DESCRIPTOR);
				int _arg0;
				// The read order must match Proxy.update, which writes what first and then arg1.
				_arg0 = data.readInt();
				int _arg1;
				_arg1 = data.readInt();
				this.update(_arg0, _arg1);
				// Writing the no-exception marker lets the caller's readException return normally.
				reply.writeNoException();
				return true;
			}
			}
			return super.onTransact(code, data, reply, flags);
		}

		private static final class Proxy implements kr.eltaria.coder.Tab_Secondary {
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

			public final void update(int what, int arg1)
					throws android.os.RemoteException {
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(what);
					_data.writeInt(arg1);
					// Flags of 0 make this a blocking call, so the caller waits until update has
					// finished on the service side.
					remote.transact(Stub.TRANSACTION_update, _data, _reply, 0);
					// Rethrows here any exception that the service reported in the reply.
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}
		}

		/**
		 * Codes start at FIRST_CALL_TRANSACTION, keeping them apart from system codes such as
		 * INTERFACE_TRANSACTION.
		 */
		static final int TRANSACTION_update = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
	}

	public void update(int what, int arg1) throws android.os.RemoteException;
}
