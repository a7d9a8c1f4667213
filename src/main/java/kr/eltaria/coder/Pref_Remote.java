/*
 * Defines the binder interface the activity uses to register and unregister its callback with the
 * service. Stub, extended on the service side, decodes incoming transactions and calls the
 * abstract methods. RemoteProxy, used on the client side, writes the descriptor and callback
 * binder into a parcel and sends a blocking transaction. asInterface decides whether the caller
 * gets a local object or a proxy.
 */
package kr.eltaria.coder;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract interface Pref_Remote
  extends IInterface
{
  public abstract void registerCallback(Pref_RemoteCallback callback)
    throws RemoteException;
  
  public abstract void unregisterCallback(Pref_RemoteCallback callback)
    throws RemoteException;
  
  public static abstract class Stub
    extends Binder
    implements Pref_Remote
  {
    /**
     * Written first by the proxy and checked by enforceInterface in onTransact, so both sides must
     * use the same string.
     */
    private static final String DESCRIPTOR = "kr.eltaria.coder.Pref_Remote";
    /**
     * These codes must match between RemoteProxy and onTransact. Renumbering one side sends calls
     * to the wrong method.
     */
    static final int TRANSACTION_registerCallback = 1;
    static final int TRANSACTION_unregisterCallback = 2;
    
    public Stub()
    {
      attachInterface(this, DESCRIPTOR);
    }
    
    /**
     * Returns the object itself when the binder lives in this process, so calls skip parceling;
     * otherwise it wraps the binder in a proxy. A null binder gives null.
     */
    public static Pref_Remote asInterface(IBinder binder)
    {
      if (binder == null) {
        return null;
      }
      IInterface localInterface = binder.queryLocalInterface(DESCRIPTOR);
      if ((localInterface != null) && ((localInterface instanceof Pref_Remote))) {
        return (Pref_Remote)localInterface;
      }
      return new RemoteProxy(binder);
    }
    
    public IBinder asBinder()
    {
      return this;
    }
    
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
      throws RemoteException
    {
      switch (code)
      {
      default: 
        return super.onTransact(code, data, reply, flags);
      // Answers descriptor queries from the framework.
      case INTERFACE_TRANSACTION: 
        reply.writeString(DESCRIPTOR);
        return true;
      case TRANSACTION_registerCallback: 
        data.enforceInterface(DESCRIPTOR);
        // The callback binder is turned back into a callback object before the service method sees
        // it.
        registerCallback(Pref_RemoteCallback.Stub.asInterface(data.readStrongBinder()));
        reply.writeNoException();
        return true;
      case TRANSACTION_unregisterCallback: 
        data.enforceInterface(DESCRIPTOR);
        unregisterCallback(Pref_RemoteCallback.Stub.asInterface(data.readStrongBinder()));
        reply.writeNoException();
        return true;
      }
    }
    
    private static final class RemoteProxy
      implements Pref_Remote
    {
      private IBinder remote;
      
      RemoteProxy(IBinder binder)
      {
        this.remote = binder;
      }
      
      public final IBinder asBinder()
      {
        return this.remote;
      }
      
      private static String getInterfaceDescriptor()
      {
        return DESCRIPTOR;
      }
      
      public final void registerCallback(Pref_RemoteCallback callback)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken(DESCRIPTOR);
          data.writeStrongBinder(callback != null ? callback.asBinder() : null);
          // Flags 0 makes the call synchronous: the caller blocks until the service replies, and
          // readException rethrows any exception the service reported.
          this.remote.transact(TRANSACTION_registerCallback, data, reply, 0);
          reply.readException();
        }
        finally
        {
          // Both parcels are recycled even when the call throws.
          reply.recycle();
          data.recycle();
        }
      }
      
      public final void unregisterCallback(Pref_RemoteCallback callback)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken(DESCRIPTOR);
          data.writeStrongBinder(callback != null ? callback.asBinder() : null);
          this.remote.transact(TRANSACTION_unregisterCallback, data, reply, 0);
          reply.readException();
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
    }
  }
}
