package kr.eltaria.coder;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Call time: shows the own number (201) and the minutes granted (54), and sends a typed
 * recharge code to the service (53).
 */
public class AudiActi extends Activity {
	/**
	 * Stays null until the remote binding connects and again after it drops; onDestroy checks it
	 * before unregistering.
	 */
	private Audi_Remote remote;
	private Audi_Secondary secondary;
	private TextView numberView;
	private TextView minutesView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audi_acti);
		numberView = (TextView) findViewById(R.id.audi_number);
		minutesView = (TextView) findViewById(R.id.audi_minutes);
		final EditText codeInput = (EditText) findViewById(R.id.audi_code);
		findViewById(R.id.audi_send).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// secondary is null until its binding connects and after it drops, so a tap then
				// sends nothing and raises no error.
				if (secondary != null) {
					try {
						secondary.sendStatus(53, codeInput.getText().toString());
					} catch (RemoteException e) {
					}
				}
			}
		});
		// Both bindings name the same component and differ only in action. BIND_AUTO_CREATE starts
		// the service if it is not running.
		bindService(bindIntent("kr.eltaria.coder.Audi_Remote"), remoteConnection, BIND_AUTO_CREATE);
		bindService(bindIntent("kr.eltaria.coder.Audi_Secondary"), secondaryConnection, BIND_AUTO_CREATE);
	}

	private Intent bindIntent(String action) {
		Intent i = new Intent();
		i.setComponent(new ComponentName("kr.eltaria.coder", "kr.eltaria.coder.cs"));
		i.setAction(action);
		return i;
	}

	@Override
	protected void onDestroy() {
		// Unregister before unbinding, while the binder can still be reached.
		if (remote != null) {
			try {
				remote.unregisterCallback(mCallback);
			} catch (RemoteException e) {
			}
		}
		unbindService(remoteConnection);
		unbindService(secondaryConnection);
		super.onDestroy();
	}

	private ServiceConnection remoteConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName cname, IBinder binder) {
			remote = Audi_Remote.Stub.asInterface(binder);
			try {
				remote.registerCallback(mCallback);
			} catch (RemoteException e) {
			}
		}

		public void onServiceDisconnected(ComponentName cname) {
			remote = null;
		}
	};

	private ServiceConnection secondaryConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName cname, IBinder binder) {
			secondary = Audi_Secondary.Stub.asInterface(binder);
		}

		public void onServiceDisconnected(ComponentName cname) {
			secondary = null;
		}
	};

	/**
	 * Built on the main thread with the no-argument Handler, so it is bound to the main looper and
	 * may touch views.
	 */
	private Handler callbackHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Codes other than 201 and 54 are ignored.
			if (msg.what == 201) {
				numberView.setText(getResources().getString(R.string.my_coder_num) + "  " + msg.arg1);
			} else if (msg.what == 54) {
				minutesView.setText(getResources().getString(R.string.time_minutes) + " " + msg.arg1);
			}
		}
	};

	private Audi_RemoteCallback mCallback = new Audi_RemoteCallback.Stub() {
		public void onMessage(int what, int arg1) throws RemoteException {
			// Runs on a binder thread; posting to the handler moves the view update to the main
			// thread. The second int is unused.
			callbackHandler.sendMessage(Message.obtain(callbackHandler, what, arg1, 0));
		}
	};
}
