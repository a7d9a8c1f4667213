/*
 * onCreate runs three root checks and a locale check. Only when both pass does it record a login
 * time, start and bind cs, schedule the progress dialog for 2 s later and start SplashThread.
 * Callback messages from the service reach the main-thread Handler, where MessageCallback turns
 * codes into dialog changes, calls on sSecondary and screen changes. SplashThread opens AgreeActi
 * under request 20 or SplashPassActi under request 10, and onActivityResult chains agreement to
 * the pass screen. After a pass, a background thread waits for binding before SendToServiceThread
 * posts 77, which opens Tabmain. The binding state in sBound, sRemote and sSecondary is static, so
 * every instance and thread shares it.
 */
package kr.eltaria.coder;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

/**
 * Launch screen that refuses rooted devices and two specific locales. It then starts and binds
 * service cs, waits for it to report the phone's number, and routes to the agreement or pass
 * screen.
 */
public class Splash extends Activity {
    /**
     * Evaluated once at class load. SU_PATHS appends each absolute path to this directory.
     */
    public final static String EXTERNAL_STORAGE = Environment.getExternalStorageDirectory() + "";
    public final static String SU_PATH = "/system/bin/su";
    public final static String SU_XBIN_PATH = "/system/xbin/su";
    public final static String SUPERUSER_APK_PATH = "/system/app/SuperUser.apk";
    @SuppressLint("SdCardPath")
    public final static String SU_DATA_PATH = "/data/data/com.noshufou.android.su";
    /**
     * Used by anyFileExists as the last root test in onCreate. An entry counts only when it exists
     * and is a regular file, so a directory at one of these places does not count.
     */
    public final static String[] SU_PATHS = {EXTERNAL_STORAGE + SU_PATH,
            EXTERNAL_STORAGE + SU_XBIN_PATH, EXTERNAL_STORAGE + SUPERUSER_APK_PATH,
            EXTERNAL_STORAGE + SU_DATA_PATH};
    /**
     * Set to the newest instance in onCreate. MessageCallback uses it to start Tabmain.
     */
    public static Context sContext;
    /**
     * Taken from the pass screen's hassec extra and sent to sSecondary with message 77. It stays
     * empty until a request 10 result arrives.
     */
    private static String sUserKey = "";
    /**
     * Set true in bindServices when the second bindService call is accepted, and read by
     * background threads. It can be true before either connection is delivered, which is why
     * SplashThread, SendToServiceThread and MessageCallback also check sSecondary.
     */
    private static volatile boolean sBound = false;
    /**
     * Because this is static, a later Splash instance sees an earlier instance's binding until
     * onServiceDisconnected clears it.
     */
    public static SpPa_Remote sRemote = null;
    public static SpPa_Secondary sSecondary = null;
    /**
     * Written on the main thread when message 200 arrives and polled by SplashThread. A value
     * above zero ends the polling.
     */
    public int mMyNumber;
    public ProgressDialog mProgressDialog;
    public Thread mSplashThread;
    public Thread mSendThread;
    /**
     * Built while the activity is constructed on the main thread, so every message is handled
     * there by MessageCallback.
     */
    public Handler mHandler = new Handler(new MessageCallback());
    public SharedPreferences mPrefs;
    boolean mRooted;

    /**
     * Service messages are turned into Handler messages so UI work runs on the Handler's thread
     * rather than the binder thread.
     */
    public SpPa_RemoteCallback mRemoteCallback = new SpPa_RemoteCallback.Stub() {
        @Override
        public final void onMessage(int what, int arg1) throws RemoteException {
            sendMessage(mHandler, what, arg1, "");
        }
    };

    public ServiceConnection mRemoteConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder remoteservice) {
            // Registers for messages only when a binder was actually delivered.
            if (remoteservice != null) {
                // Returns a Proxy for a cross-process binder, or the service object itself if cs
                // runs in this process.
                sRemote = SpPa_Remote.Stub.asInterface(remoteservice);
                try {
                    // A failure to register is only logged. No callback messages then arrive,
                    // including 200, and SplashThread gives up after its 16 checks with message
                    // 800.
                    sRemote.register(mRemoteCallback);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            if (sRemote != null) {
                try {
                    // sRemote is cleared only if unregister returns normally. If unregister
                    // throws, sRemote keeps its value.
                    sRemote.unregister(mRemoteCallback);
                    sRemote = null;
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    private ServiceConnection mSecondaryConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // Besides onServiceDisconnected, this is the only writer of sSecondary.
            // MessageCallback and the threads treat a non-null value as ready.
            Splash.sSecondary = SpPa_Secondary.Stub.asInterface(service);
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Splash.sSecondary = null;
        }
    };

    /**
     * Maps paths to File objects one for one, keeping the order and length.
     */
    private static File[] toFiles(String[] paths) {
        File[] files = new File[paths.length];
        for (int i = 0; i < paths.length; i++) {
            files[i] = new File(paths[i]);
        }
        return files;
    }

    /**
     * Stops at the first entry that is an existing regular file. An empty array, or one with only
     * null entries, gives false.
     */
    private static boolean anyFileExists(File... files) {
        boolean status = false;
        for (File f : files) {
            if ((f != null) && f.exists() && f.isFile()) {
                status = true;
                break;
            }
        }

        return status;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);

        // Reset so that SplashThread waits for a new number from message 200.
        mMyNumber = 0;
        sContext = Splash.this;
        isServiceRunning();

        // If the device looks rooted, finish this activity
        mRooted = false;
        try {
            // Any exec that does not throw counts as root. Only an exception, such as when su
            // cannot be run, leaves mRooted false.
            Runtime.getRuntime().exec("su");
            mRooted = true;
        } catch (Exception e1) {
            mRooted = false;
        }
        if (!mRooted) {
            try {
                // whoami counts only when it answers root.
                Process whoami = Runtime.getRuntime().exec("whoami");
                // readLine returns null at the end of the stream, and "root".equals(null) is
                // false, so empty output counts as not rooted.
                mRooted = "root".equals(new BufferedReader(new InputStreamReader(whoami.getInputStream())).readLine());
            } catch (Exception e1) {
                mRooted = false;
            }
            if (!mRooted) {
                // Reached only when neither command showed root.
                mRooted = anyFileExists(toFiles(SU_PATHS));
            }
        }
        if (mRooted) {
            Toast.makeText(this, getResources().getString(R.string.cannot_use_tool),
                    Toast.LENGTH_LONG).show();
            // Ends the activity without starting the service, the dialog or SplashThread.
            finish();
        } else {
            // Both the ISO3 and the two-letter country must match for a block. For example, PRK
            // with KP is blocked, while KOR with KR is not.
            String tlc = Splash.this.getResources().getConfiguration().locale.getISO3Country();
            String clc = Splash.this.getResources().getConfiguration().locale.getCountry();
            boolean isAllowed = true;
            if (tlc.equals("CHN") && clc.equals("CN")) {
                isAllowed = false;
            }
            if (tlc.equals("PRK") && clc.equals("KP")) {
                isAllowed = false;
            }

            if (!isAllowed) {
                Toast.makeText(Splash.this, "Cannot use CODER in this area. ", Toast.LENGTH_LONG)
                        .show();
                finish();
            } else {
                // Mode 0 is private. This file holds the agree value that SplashThread reads and
                // request 20 writes.
                mPrefs = getSharedPreferences("agreecoder", 0);
                mProgressDialog = new ProgressDialog(Splash.this);
                mProgressDialog.setMessage("Loading...");
                mProgressDialog.setCancelable(false);
                // DelayedStarter runs after 2000 ms and posts 900, so the dialog appears only 2 s
                // after creation.
                Handler registrationHandler = new Handler();
                registrationHandler.postDelayed(new DelayedStarter(), 2000);
                long loginTime = System.currentTimeMillis();
                // MODE_MULTI_PROCESS lets other processes that read logtime pick up the new value.
                // commit writes it synchronously before the service is started.
                SharedPreferences logTimeSave = getSharedPreferences("logtime", MODE_MULTI_PROCESS);
                SharedPreferences.Editor prefsPrivateEditor = logTimeSave.edit();
                prefsPrivateEditor.putLong("logtimelong", loginTime);
                prefsPrivateEditor.commit();
                // clear only marks this editor for a later commit. It is never committed, so the
                // stored time stays.
                prefsPrivateEditor.clear();
                Intent intent = new Intent(Splash.this, cs.class);
                intent.setAction(cs.ACTION_START);
                // Starting the service as well as binding keeps it running after this activity
                // unbinds.
                this.startService(intent);
                bindServices();
                mSplashThread = new SplashThread();
                mSplashThread.start();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 10: {
                if (resultCode == RESULT_OK) {
                    // Request 10 comes from SplashPassActi. A missing result counts as 0, which
                    // finishes the activity.
                    int pass = data.getExtras().getInt("result", 0);
                    sUserKey = data.getExtras().getString("hassec");
                    if (pass == 1) {
                        // Restarts and rebinds cs only when the service is not among the running
                        // services that the system reports.
                        if (!isServiceRunning()) {
                            Intent intent = new Intent(Splash.this, cs.class);
                            intent.setAction(cs.ACTION_START);
                            startService(intent);
                            bindServices();
                        }
                        new Thread() {
                            @Override
                            public void run() {
                                // When already bound, it skips the retries and goes straight to
                                // SendToServiceThread.
                                if (!sBound) {
                                    int trytime = 0;
                                    // Retries start and bind every 500 ms on a thread of its own, so
                                    // the main thread is free to deliver the binding. Once trytime
                                    // passes 10, after 11 retries (about 5.5 s), it finishes the
                                    // activity.
                                    while (true) {
                                        try {
                                            Thread.sleep(500);
                                        } catch (InterruptedException ie) {

                                        }
                                        try {
                                            Intent in = new Intent(Splash.this, cs.class);
                                            in.setAction(cs.ACTION_START);
                                            startService(in);
                                            // Each pass also spends the two 100 ms sleeps inside
                                            // bindServices, on top of the 500 ms wait.
                                            bindServices();
                                        } catch (Exception e) {

                                        }
                                        if (sBound) {
                                            break;
                                        } else {
                                            if (++trytime > 10) {
                                                Splash.this.finish();
                                                return;
                                            }
                                        }
                                    }
                                }
                                // Reached only once sBound is true. The thread then waits further
                                // for sSecondary before posting 77.
                                mSendThread = new SendToServiceThread();
                                mSendThread.start();
                            }
                        }.start();
                    } else {
                        Splash.this.finish();
                    }
                }
                break;
            }
            case 20: {
                // Request 20 comes from AgreeActi. Result 1 opens the pass screen under request 10
                // and stores agree=yes, so SplashThread skips AgreeActi on later launches.
                if (resultCode == RESULT_OK) {

                    int pass = data.getExtras().getInt("result", 0);
                    if (pass == 1) {
                        Intent newActivity = new Intent(getApplication(), SplashPassActi.class);
                        startActivityForResult(newActivity, 10);
                        SharedPreferences.Editor editor = mPrefs.edit();
                        editor.putString("agree", "yes");
                        editor.commit();
                    } else {
                        Splash.this.finish();
                    }
                }
            }
        }
    }

    /**
     * Each bind is preceded by a 100 ms sleep on the calling thread, which is the main thread when
     * called from onCreate or onActivityResult.
     */
    private void bindServices() {
        try {
            Thread.sleep(100);
        } catch (InterruptedException e1) {

        }
        Intent i = new Intent();
        // Both intents name the same component and differ only in their action.
        i.setClassName("kr.eltaria.coder", "kr.eltaria.coder.cs");
        i.setAction("kr.eltaria.coder.SpPa_Remote");
        bindService(i, this.mRemoteConnection, Context.BIND_AUTO_CREATE);
        try {
            Thread.sleep(100);
        } catch (InterruptedException e1) {

        }
        Intent si = new Intent();
        si.setClassName("kr.eltaria.coder", "kr.eltaria.coder.cs");
        si.setAction("kr.eltaria.coder.SpPa_Secondary");
        // Only the second bind's result sets sBound. The result of the first bindService is not
        // checked.
        if (bindService(si, mSecondaryConnection, Context.BIND_AUTO_CREATE)) {
            sBound = true;
        }
    }

    private void unbindServices() {
        // Unbinds only when sRemote, sBound and sSecondary are all set, and a RemoteException from
        // unregister skips both unbinds.
        if (sRemote != null) {
            try {
                if (sBound && Splash.sSecondary != null) {
                    sRemote.unregister(mRemoteCallback);
                    unbindService(this.mRemoteConnection);
                    unbindService(this.mSecondaryConnection);
                    sBound = false;
                }
            } catch (RemoteException e) {

            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Runs whenever the activity is destroyed, including after finish from messages 78 or 800
        // and from the threads.
        unbindServices();
        try {
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
        } catch (Exception e) {

        }
    }

    @SuppressWarnings("unused")
    private boolean isAllowedLocale() {
        String tlc = Splash.this.getResources().getConfiguration().locale.getISO3Country();
        String clc = Splash.this.getResources().getConfiguration().locale.getCountry();
        boolean isAllowed = true;
        if (tlc.equals("CHN") && clc.equals("CN")) {
            isAllowed = false;
        }
        if (tlc.equals("KOR") && clc.equals("KP")) {
            isAllowed = false;
        }

        return isAllowed;
    }

    private boolean isServiceRunning() {
        ActivityManager manager = (ActivityManager) this.getSystemService(ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for every running service the system will report. The match is by
        // cs's full class name.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (cs.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    private static void sendMessage(Handler handler, int what, int arg1, String obj) {
        // Obtains a fresh Message each call, held only by this call.
        Message message = Message.obtain(handler);
        message.what = what;
        message.arg1 = arg1;
        message.obj = obj;
        handler.sendMessage(message);
    }

    private final class DelayedStarter implements Runnable {
        @Override
        public final void run() {
            sendMessage(mHandler, 900, 0, "");
        }
    }

    class MessageCallback implements Handler.Callback {
        @Override
        public final boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 201: {
                    // SplashThread posts 201 on each poll while bound, so
                    // sSecondary.sendMessage(201, "") repeats every 2 s until a number arrives. A
                    // RemoteException is dropped.
                    if (sBound && Splash.sSecondary != null) {
                        try {
                            Splash.sSecondary.sendMessage(201, "");
                        } catch (RemoteException e) {

                        }
                    }
                    break;
                }
                case 77: {
                    if (sBound && Splash.sSecondary != null) {
                        try {
                            // Passes the key from the pass screen. Tabmain opens afterward even
                            // when this call was skipped or failed.
                            Splash.sSecondary.sendMessage(77, sUserKey);
                        } catch (RemoteException e) {

                        }
                    }
                    Intent intent = new Intent(sContext, Tabmain.class);
                    // sContext is the latest Splash instance to run onCreate.
                    sContext.startActivity(intent);
                    break;
                }
                case 78: {
                    if (mProgressDialog != null && mProgressDialog.isShowing()) {
                        mProgressDialog.dismiss();
                    }
                    try {
                        // mSendThread is null unless a pass result started it, and the
                        // NullPointerException that follows is swallowed.
                        mSendThread.interrupt();
                    } catch (Exception e) {

                    }
                    Splash.this.finish();
                    break;
                }
                case 200: {
                    // Any positive arg1 lets SplashThread proceed to the next screen.
                    mMyNumber = msg.arg1;
                    break;
                }
                case 800: {
                    // SplashThread posts 800 when its polling runs out, and a service callback
                    // with the same code ends the activity the same way.
                    Toast.makeText(Splash.this, R.string.err_reboot, Toast.LENGTH_LONG).show();
                    if (mProgressDialog != null && mProgressDialog.isShowing()) {
                        mProgressDialog.dismiss();
                    }

                    Splash.this.finish();
                    break;
                }
                case 900: {
                    try {
                        // Shows the dialog only if it is not already showing, and ignores any
                        // exception from show.
                        if (mProgressDialog != null && !mProgressDialog.isShowing()) {
                            mProgressDialog.show();
                        }
                    } catch (Exception e) {

                    }
                    break;
                }
                case 901: {
                    // Sent by SplashThread once a number has arrived.
                    if (mProgressDialog != null && mProgressDialog.isShowing()) {
                        mProgressDialog.dismiss();
                    }
                    break;
                }
            }
            // Returning true marks every message as handled, including codes with no case.
            return true;
        }
    }

    public class SendToServiceThread extends Thread {
        @Override
        public void run() {
            // Polls once a second with no limit until sBound and sSecondary are both set. An
            // interrupt from message 78 only cuts one sleep short, and the loop goes on.
            while (!sBound || Splash.sSecondary == null) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e1) {

                }
            }
            // Message 77 is handled on the main thread, which sends the user key and opens
            // Tabmain.
            sendMessage(mHandler, 77, 0, "");
            // Finishing from this thread does not remove the posted message, which still reaches
            // the Handler.
            Splash.this.finish();
        }
    }

    public class SplashThread extends Thread {
        @Override
        public void run() {
            // Polls every 2 s. Once trytime passes 15, after 16 checks (about 30 s) with no
            // number, it posts 800 and the activity ends.
            int trytime = 0;
            while (true) {
                if (sBound && Splash.sSecondary != null) {
                    // Requests a number on every pass while bound. Without a binding the loop only
                    // counts down.
                    sendMessage(mHandler, 201, 0, "");
                }

                if (mMyNumber > 0) {
                    sendMessage(mHandler, 901, 0, "");

                    // agree=yes leads to SplashPassActi under request 10, and anything else,
                    // including a missing value, leads to AgreeActi under request 20.
                    if (mPrefs.getString("agree", "").equals("yes")) {
                        Intent newActivity = new Intent(getApplication(), SplashPassActi.class);
                        startActivityForResult(newActivity, 10);
                    } else {
                        sendMessage(mHandler, 901, 0, "");
                        Intent newActivity = new Intent(getApplication(), AgreeActi.class);
                        startActivityForResult(newActivity, 20);
                    }
                    break;
                }
                trytime++;
                if (trytime > 15) {
                    // The Handler shows an error, dismisses the dialog and finishes the activity.
                    sendMessage(mHandler, 800, 0, "");
                    break;
                }

                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {

                }
            }
        }
    }
}
