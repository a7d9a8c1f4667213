package kr.eltaria.coder;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Callback from the service to the activity, carrying a message code and a value.
 */
public abstract interface Pref_RemoteCallback
  extends IInterface
{
  public abstract void onMessage(int what, int arg1)
    throws RemoteException;
  
  public static abstract class Stub
    extends Binder
    implements Pref_RemoteCallback
  {
    private static final String DESCRIPTOR = "kr.eltaria.coder.Pref_RemoteCallback";
    static final int TRANSACTION_onMessage = 1;
    
    public Stub()
    {
      attachInterface(this, DESCRIPTOR);
    }
    
    public static Pref_RemoteCallback asInterface(IBinder binder)
    {
      if (binder == null) {
        return null;
      }
      IInterface localInterface = binder.queryLocalInterface(DESCRIPTOR);
      if ((localInterface != null) && ((localInterface instanceof Pref_RemoteCallback))) {
        return (Pref_RemoteCallback)localInterface;
      }
      return new RemoteCallbackProxy(binder);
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
      case INTERFACE_TRANSACTION: 
        reply.writeString(DESCRIPTOR);
        return true;
      case TRANSACTION_onMessage: 
        data.enforceInterface(DESCRIPTOR);
        // The arguments are read in the same order the proxy writes them: what, then arg1. No
        // reply is written, which matches the one-way call.
        onMessage(data.readInt(), data.readInt());
        return true;
      }
    }
    
    private static final class RemoteCallbackProxy
      implements Pref_RemoteCallback
    {
      private IBinder remote;
      
      RemoteCallbackProxy(IBinder binder)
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
      
      public final void onMessage(int what, int arg1)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        try
        {
          data.writeInterfaceToken(DESCRIPTOR);
          data.writeInt(what);
          data.writeInt(arg1);
          // A one-way call returns without waiting for the activity, and the reply parcel is
          // null. Exceptions thrown by the receiver do not reach the sender.
          this.remote.transact(TRANSACTION_onMessage, data, null, FLAG_ONEWAY);
        }
        finally
        {
          data.recycle();
        }
      }
    }
  }
}
