/*
 * Runs the main tabbed screen, keeps the background service `cs` started and bound, and tracks the
 * number that service reports. `onCreate` shows a non-cancelable progress dialog, starts and binds
 * `cs` through two binder interfaces, and reads a stored number. It then builds four activity tabs
 * and starts a waiter thread that polls until the number is positive. Service callbacks and the
 * waiter post integer-coded messages to `handler`, which on the main thread updates the title,
 * shows or dismisses the dialog, or finishes the activity. `onResume` prunes old messages and
 * refreshes tab badges, and `onDestroy` unregisters, unbinds and empties the cache directory.
 */
package kr.eltaria.coder;

import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.Toast;

import java.io.File;

/**
 * Main activity that sets the view and tabs.
 */
public class Tabmain extends TabActivity implements
        TabHost.OnTabChangeListener {

    // Class members
    public static SharedPreferences prefs;
    public static TabHost tabHost;
    /**
     * Zero means no number is known yet; the waiter thread polls this until it is positive, and
     * the callback writes it only for a positive command-200 value.
     */
    public static int coderNumber = 0;

    // Associated service variables
    public static Tab_Remote remoteService = null;
    /**
     * Set and cleared by `secondaryConnection`; the waiter thread uses it to ask the service for
     * an update instead of rebinding.
     */
    public static Tab_Secondary secondaryService = null;

	BadgeTabWidget tabWidget;

	public ProgressDialog progressDialog;
    private Handler delayHandler;
    /**
     * Timeout guard that dismisses the dialog if no handler message has done so; it is posted for
     * 10 s in `onCreate` and for 15 s when command 412 reopens the dialog.
     */
    private Runnable dismissTask = new Runnable() {
        public final void run() {
            try {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            } catch (Exception e) {
            }
        }
    };
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.tabmain);

        // Tab UI
		tabWidget = (BadgeTabWidget) findViewById(android.R.id.tabs);
		// Must run before any `BadgeTabManager.getInstance()` call, such as those in `onResume`
		// and `onTabChanged`.
		BadgeTabManager.init(tabWidget);

        delayHandler = new Handler();
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setMessage("");
        // The dialog stays up until message 200, 251 or 801 dismisses it, or `dismissTask` fires
        // after 10 s.
        progressDialog.show();
        delayHandler.postDelayed(dismissTask, 10000);
		
		// The field is static and outlives earlier instances, so it is reset before the service is
		// started.
		coderNumber = 0;
		Intent intent = new Intent(this, cs.class);
        intent.setAction(cs.ACTION_START);
        // `startService` keeps `cs` running apart from the bindings, and `bindServices` then
        // sleeps 100 ms twice on the main thread.
        startService(intent);
        bindServices();
		prefs = getSharedPreferences("coder1", 0);
        // Try to get dialing number from sharedpreference
	    coderNumber = prefs.getInt("coder1", 0);
        updateTitle(coderNumber);
        // Create tabhost
	    tabHost = getTabHost();
	    tabHost.setOnTabChangedListener(this);

        // Tab icons   
	    ImageView personIcon = new ImageView(this);
	    personIcon.setImageResource(R.drawable.tab_wiget_person);

	    ImageView recentIcon = new ImageView(this);
	    recentIcon.setImageResource(R.drawable.tab_wiget_recent);

	    ImageView diagnoseIcon = new ImageView(this);
	    diagnoseIcon.setImageResource(R.drawable.tab_wiget_diagnose);

		ImageView moreIcon = new ImageView(this);
	    moreIcon.setImageResource(R.drawable.tab_wiget_more);

	    // Tab Intents
	    final Intent personIntent;

	    personIntent = new Intent().setClass(this, ContactListActi.class);
        // The contact tab receives the number as read at this point; later values from the service
        // are not passed to it.
        personIntent.putExtra("mynum", coderNumber);

	    Intent recentIntent;

	    recentIntent = new Intent().setClass(this, RecentActi.class);

	    Intent diagnoseIntent;

	    diagnoseIntent = new Intent().setClass(this, DiagnoseActi.class);

		final Intent moreIntent;
		
		moreIntent = new Intent().setClass(this, GridActi.class);

	    // Tab creation
	    TabHost.TabSpec tabSpec;

	    // The later `setContent(Intent)` replaces the view-id content, so each tab hosts an
	    // activity; tab ids "tab0" to "tab3" are what `onTabChanged` matches.
	    tabSpec = tabHost.newTabSpec("tab0").setIndicator(personIcon).setContent(R.id.tab_image0).setContent(personIntent);
	    tabHost.addTab(tabSpec);
	    tabSpec = tabHost.newTabSpec("tab1").setIndicator(recentIcon).setContent(R.id.tab_image1).setContent(recentIntent);
	    tabHost.addTab(tabSpec);
	    tabSpec = tabHost.newTabSpec("tab2").setIndicator(diagnoseIcon).setContent(R.id.tab_image2).setContent(diagnoseIntent);
	    tabHost.addTab(tabSpec);
	    tabSpec = tabHost.newTabSpec("tab3").setIndicator(moreIcon).setContent(R.id.tab_image3).setContent(moreIntent);
	    tabHost.addTab(tabSpec);

	    // Color the tab background
	    tabHost.getTabWidget().getChildAt(0).setBackgroundColor(Color.parseColor("#e0e0e0"));
	    tabHost.getTabWidget().getChildAt(1).setBackgroundColor(Color.parseColor("#e0e0e0"));
	    tabHost.getTabWidget().getChildAt(2).setBackgroundColor(Color.parseColor("#e0e0e0"));	    
	    tabHost.getTabWidget().getChildAt(3).setBackgroundColor(Color.parseColor("#e0e0e0"));
	    
        // Start at the recent tab number
	    tabHost.setCurrentTab(1);

    	tabWidget = (BadgeTabWidget)findViewById(android.R.id.tabs);

        /*
        * Wait until the service reports the coder number; while it has not,
        * ask the secondary service or restart and rebind the service.
        */
        final class ServiceWaiter extends Thread {
            boolean connected = false;
            private ServiceWaiter() {
            }
            public final void run() {
                try {
                    Thread.sleep(500);
                    // Try for a maximum of 10 seconds
                    int i = 0;
                    // Each pass waits 500 ms, and there is also a 500 ms sleep before the first
                    // check, so it gives up after about 10.5 s.
                    while (i < 20) {		// at most 20 attempts, 500 ms apart

                        if (coderNumber > 0) {
                            connected = true;
                            break;
                        }

                        try {
                            // With the secondary binding live, it asks the service to report
                            // (`update(200, 0)`), and the answer arrives through `remoteCallback`;
                            // otherwise it restarts and rebinds from this worker thread.
                            if (bound && secondaryService != null)
                                secondaryService.update(200, 0);
                            else {
                                Intent intent = new Intent(Tabmain.this, cs.class);
                                intent.setAction(cs.ACTION_START);
                                startService(intent);
                                bindServices();
                            }
                        } catch (RemoteException re) {
                        }
                        i += 1;
                        Thread.sleep(500);
                    }
                    // After 20 failed checks it makes one last start and bind, then sends 800,
                    // which shows an error toast and finishes the activity.
                    if (!connected) {
                        Intent intent = new Intent(Tabmain.this, cs.class);
                        intent.setAction(cs.ACTION_START);
                        startService(intent);
                        bindServices();
                        // UI work is routed through `handler` because this runs off the main
                        // thread.
                        sendMessage(handler, 800, 0);
                    }
                    // Thread completes
                    else
                        sendMessage(handler, 801, 0);
                } catch (InterruptedException ie) {}
            }
        }
        new ServiceWaiter().start();
	}
	
    @Override
    protected void onStop() {
        // Dismissing here keeps the dialog from outliving the visible activity.
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
        super.onStop();
    }

    @Override
    protected void onResume() {
        // Clears any "decrypting" text left by command 412.
        progressDialog.setMessage("");
        // Expire messages older than the configured number of days
        // Select if setting was found, otherwise set to default three days
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Tabmain.this);
        // The preference is stored as a decimal string, and "3" is used when it is absent; for
        // example "7" keeps seven days of messages.
        int numberOfDays = Integer.valueOf(prefs.getString("daymsgday", "3"));
        MsgDBHandler dbHandler = MsgDBHandler.open(Tabmain.this);
        dbHandler.deleteMessagesOlderThan(numberOfDays);
        dbHandler.countOutgoingMessages();
        dbHandler.close();

        // Update unread diagnosis message badge count
        DiagDBHandler diagnoseDBHandler = DiagDBHandler.open(Tabmain.this);
        int numberLeftUnread = diagnoseDBHandler.countUnread();
        // Badge slot 2 is the diagnose tab and is set even to zero; slot 0, the contacts tab, is
        // set only when the count is positive, so a zero count leaves the old badge until tab0 is
        // selected.
        BadgeTabManager.getInstance().setBadge(numberLeftUnread, 2);
        diagnoseDBHandler.close();

        // Update pending contacts badge count
        ContactDBHandler contactDBHandler = ContactDBHandler.open(Tabmain.this);
        int numberLeftPending = contactDBHandler.countPending();
        if (numberLeftPending > 0)
            BadgeTabManager.getInstance().setBadge(numberLeftPending, 0);
        contactDBHandler.close();

        super.onResume();
    }

    @Override
    public void onDestroy() {
    	super.onDestroy();
        // Unregister callback
        if (remoteService != null)
            try {
                // The callback is removed before unbinding so the service holds no reference to
                // this activity.
                remoteService.unregisterCallback(remoteCallback);
            } catch (RemoteException re) {
            }
        // Unbind service
        unbindService(remoteConnection);
        unbindService(secondaryConnection);
        bound = false;
        // Clear local cache
        clearCache(null);
    }

    /**
     * Recursively deletes every file under `dir`; subdirectories are emptied but left in place,
     * and if a listing is null the exception is caught and nothing at that level is removed.
     */
    private void clearCache(File dir) {
        if (dir == null)
            dir = getCacheDir();
        if (dir != null) {
            File[] files = dir.listFiles();
            try {
                for (int i = 0; i < files.length; i++) {
                    if (files[i].isDirectory())
                        clearCache(files[i]);
                    else
                        files[i].delete();
                }
            } catch (Exception e) {}
        }
    }

    /**
     * True only after the secondary `bindService` call succeeds; reset whenever both connections
     * are unbound.
     */
    private boolean bound = false;

    /**
     * Registered CallBack to receive the remote control.
     */
    public Tab_RemoteCallback remoteCallback = new Tab_RemoteCallback.Stub() {
        // Runs on a binder thread, so it only updates `coderNumber` and forwards to `handler`;
        // commands other than 200, 251 and 412 are ignored.
        public final void onStatus(int cmd, int value1)
                throws RemoteException {
            switch (cmd) {
                // Updates the coder number and passes on
                case 200:
                    // For example, `onStatus(200, 1234)` stores 1234 and posts message 200 with
                    // arg1 1234, which sets the title, while `onStatus(200, 0)` is dropped.
                    if (value1 <= 0)
                        break;
                    coderNumber = value1;
                    // falls through
                case 251:
                case 412:
                    sendMessage(handler, cmd, value1);
                    break;
            }
        }
    };

    /**
     * The main activity and the remote service connected.
     */
    public ServiceConnection remoteConnection = new ServiceConnection() {
        // Runs on each (re)connection, so the callback is registered again after each rebind.
        public final void onServiceConnected(ComponentName className,
                IBinder service) {
            if (service != null) {
                // Connect
                remoteService = Tab_Remote.Stub.asInterface(service);
                // Register a callback
                try {
                    remoteService.registerCallback(remoteCallback);
                } catch (RemoteException re) {
                    re.printStackTrace();
                }
            }
        }
        public final void onServiceDisconnected(ComponentName className) {
            if (remoteService != null) {
                try {
                    remoteService.unregisterCallback(remoteCallback);
                    remoteService = null;
                } catch (RemoteException re) {
                    re.printStackTrace();
                }
            }
        }
    };

    /**
     * The main service and secondary service connection.
     */
    private ServiceConnection secondaryConnection= new ServiceConnection() {
        public final void onServiceConnected(ComponentName className,
                IBinder service) {
            // A null binder leaves `secondaryService` null, which makes the waiter thread rebind
            // instead of calling `update`.
            secondaryService = Tab_Secondary.Stub.asInterface(service);
        }
        public final void onServiceDisconnected(ComponentName className) {
            secondaryService = null;
        }
    };

    /**
     * Bind to the back-end service.
     */
    private void bindServices() {
        // Called from the main thread in `onCreate` and from the waiter thread, and each call
        // binds both interfaces again.
        try {
           Thread.sleep(100);
        } catch(InterruptedException e) {}

        Intent intent = new Intent();        
        // An explicit component in this package; the action tells `cs` which binder interface to
        // return.
        intent.setClassName("kr.eltaria.coder", "kr.eltaria.coder.cs");
        intent.setAction("kr.eltaria.coder.Tab_Remote");
        bindService(intent, remoteConnection, Context.BIND_AUTO_CREATE);
        
        try {
            Thread.sleep(100);
        } catch(InterruptedException e){}

        intent = new Intent();
        intent.setClassName("kr.eltaria.coder", "kr.eltaria.coder.cs");
        intent.setAction("kr.eltaria.coder.Tab_Secondary");
        // `bound` reflects only the secondary binding, which is the one the waiter thread calls.
        if (bindService(intent, secondaryConnection, Context.BIND_AUTO_CREATE))
            bound = true;
    }

    /**
     * Remove from back-end service.
     */
    private void unbindServices() {
        // Performs the same unregister-and-unbind steps as `onDestroy`.
        if (remoteService != null) {
            try {
                remoteService.unregisterCallback(remoteCallback);
            } catch (RemoteException re) {}
        }
        unbindService(remoteConnection);
        unbindService(secondaryConnection);
        bound = false;
    }

    /**
     * Message Handler.
     */
    private Handler handler = new Handler(new MessageHandler());
    final class MessageHandler implements Handler.Callback {
        MessageHandler() {}
        public final boolean handleMessage(Message msg) {
            switch (msg.what) {
                // Coder number received
                case 200:
                    updateTitle(msg.arg1);
                    if (progressDialog != null && progressDialog.isShowing())
                        progressDialog.dismiss();
                    break;
                case 251:
                    if (progressDialog != null && progressDialog.isShowing())
                        progressDialog.dismiss();
                    break;
                // Decrypting
                case 412:
                    // If the dialog is already showing, only its text changes and no new timeout
                    // is armed.
                    progressDialog.setMessage(getResources().getString(R.string.decrypting));
                    if (progressDialog != null && !progressDialog.isShowing()) {
                        progressDialog.show();
                        delayHandler.postDelayed(dismissTask, 15000);
                    }
                    break;
                // Connection error - Failed registration
                case 800:
                    Toast.makeText(Tabmain.this, R.string.err_reboot, Toast.LENGTH_LONG).show();
                    if (progressDialog != null && progressDialog.isShowing())
                        progressDialog.dismiss();
                    // Ends the screen after the waiter thread has given up on getting a number.
                    Tabmain.this.finish();
                    break;
                // Thread Complete
                case 801:
                    if (progressDialog != null && progressDialog.isShowing())
                        progressDialog.dismiss();
                    break;
            }
            // Returning true marks every message as handled, so the Handler's own `handleMessage`
            // is not called.
            return true;
        }
    }

    private void sendMessage(Handler handler, int msg, int arg1) {
        // Each call obtains, fills and sends a Message of its own.
        Message message = Message.obtain(handler);
        message.what = msg;
        message.arg1 = arg1;
        handler.sendMessage(message);
    }
    
    /**
     * Non-positive values leave the title unchanged; 1234 gives the `my_coder_num` string, two
     * spaces, then "1234".
     */
    private void updateTitle(int num) {
        if (num > 0)
       		 setTitle(getResources().getString(R.string.my_coder_num) + "  " + Integer.toString(num));
    }

    /**
     * Only "tab2" and "tab0" carry badges, and selecting either clears its own badge.
     */
    public void onTabChanged(String tabId) {
        if (tabId.equals("tab2"))
            BadgeTabManager.getInstance().clearBadge(2);
        else if (tabId.equals("tab0"))
            BadgeTabManager.getInstance().clearBadge(0);
    }
}
