/*
 * Binder IPC interface through which a client registers or unregisters a Tab_RemoteCallback. On
 * the service side, Stub decodes each transaction code in onTransact and calls the matching
 * method. On the client side, Proxy writes the descriptor token and the callback binder into a
 * Parcel and calls transact. asInterface returns the local object when the binder lives in the
 * same process, and otherwise wraps it in a Proxy. Both calls are synchronous, and remote
 * exceptions come back through the reply parcel.
 */
package kr.eltaria.coder;

public interface Tab_Remote extends android.os.IInterface {
	public static abstract class Stub extends android.os.Binder implements
			kr.eltaria.coder.Tab_Remote {
		/**
		 * Both sides must use the same descriptor string, because enforceInterface checks it
		 * against the token written by writeInterfaceToken.
		 */
		private static final java.lang.String DESCRIPTOR = "kr.eltaria.coder.Tab_Remote";

		/** Construct the stub at attach it to the interface. */
		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Cast an IBinder object into an kr.eltaria.coder.Tab_Remote interface,
		 * generating a proxy if needed.
		 */
		public static kr.eltaria.coder.Tab_Remote asInterface(
				android.os.IBinder obj) {
			if ((obj == null)) {
				return null;
			}
			// queryLocalInterface finds a Stub attached in this process, which avoids parcel
			// marshalling for in-process calls.
			android.os.IInterface iin = obj
					.queryLocalInterface(DESCRIPTOR);
			if (((iin != null) && (iin instanceof kr.eltaria.coder.Tab_Remote))) {
				return ((kr.eltaria.coder.Tab_Remote) iin);
			}
			return new kr.eltaria.coder.Tab_Remote.Stub.Proxy(obj);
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
			case TRANSACTION_registerCallback: {
				data.enforceInterface(DESCRIPTOR);
				kr.eltaria.coder.Tab_RemoteCallback _arg0;
				// A null binder read here becomes a null callback, so registerCallback
				// implementations can receive null.
				_arg0 = kr.eltaria.coder.Tab_RemoteCallback.Stub
						.asInterface(data.readStrongBinder());
				this.registerCallback(_arg0);
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_unregisterCallback: {
				data.enforceInterface(DESCRIPTOR);
				kr.eltaria.coder.Tab_RemoteCallback _arg0;
				_arg0 = kr.eltaria.coder.Tab_RemoteCallback.Stub
						.asInterface(data.readStrongBinder());
				this.unregisterCallback(_arg0);
				reply.writeNoException();
				return true;
			}
			}
			// Unknown codes fall through to the Binder default handling.
			return super.onTransact(code, data, reply, flags);
		}

		private static final class Proxy implements kr.eltaria.coder.Tab_Remote {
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

			public final void registerCallback(
					kr.eltaria.coder.Tab_RemoteCallback callback)
					throws android.os.RemoteException {
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					// A null callback is sent as a null binder rather than causing an exception.
					_data.writeStrongBinder((((callback != null)) ? (callback
							.asBinder()) : (null)));
					remote.transact(Stub.TRANSACTION_registerCallback, _data,
							_reply, 0);
					// readException rethrows on the client side any exception that the service
					// wrote into the reply.
					_reply.readException();
				} finally {
					// Both parcels come from a pool, and the finally block returns them even when
					// transact throws.
					_reply.recycle();
					_data.recycle();
				}
			}

			public final void unregisterCallback(
					kr.eltaria.coder.Tab_RemoteCallback callback)
					throws android.os.RemoteException {
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeStrongBinder((((callback != null)) ? (callback
							.asBinder()) : (null)));
					remote.transact(Stub.TRANSACTION_unregisterCallback,
							_data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}
		}

		/**
		 * The proxy and stub must agree on these codes: register is FIRST_CALL_TRANSACTION + 0 and
		 * unregister is + 1.
		 */
		static final int TRANSACTION_registerCallback = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
		static final int TRANSACTION_unregisterCallback = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
	}

	public void registerCallback(kr.eltaria.coder.Tab_RemoteCallback callback)
			throws android.os.RemoteException;

	public void unregisterCallback(kr.eltaria.coder.Tab_RemoteCallback callback)
			throws android.os.RemoteException;
}
