package kr.eltaria.coder;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

public class cs extends Service
{
  /**
   * One callback list per kind of client; each *_Remote stub registers into its list, and the
   * matching *BroadcastCallback walks it with beginBroadcast/finishBroadcast to deliver messages.
   */
  static final RemoteCallbackList<IRemoteServiceCallback> mainCallbacks = new RemoteCallbackList<IRemoteServiceCallback>();
  static final RemoteCallbackList<Rcv_RemoteCallback> rcvCallbacks = new RemoteCallbackList<Rcv_RemoteCallback>();
  static final RemoteCallbackList<Tab_RemoteCallback> tabCallbacks = new RemoteCallbackList<Tab_RemoteCallback>();
  static final RemoteCallbackList<Pref_RemoteCallback> prefCallbacks = new RemoteCallbackList<Pref_RemoteCallback>();
  static final RemoteCallbackList<SpPa_RemoteCallback> spPaCallbacks = new RemoteCallbackList<SpPa_RemoteCallback>();
  static final RemoteCallbackList<Audi_RemoteCallback> audiCallbacks = new RemoteCallbackList<Audi_RemoteCallback>();
  /**
   * Set by the main stub's register and cleared by its unregister; also cleared by
   * MainBroadcastCallback when a broadcast finds no registered callbacks, so many cases skip
   * forwarding to mainHandler while it is false.
   */
  public static boolean mainBound = false;
  public static boolean rcvBound = false;
  public static boolean tabBound = false;
  /**
   * Created in onCreate with mainMsgHandler; several cases test it for null before asking udp for
   * its handler.
   */
  public static udp udpWorker = null;
  /**
   * Replaced by case 801, cleared by stopTcpThread and case 202; handlePing uses null here to
   * decide whether a new connection must be started.
   */
  public static TcpThreads tcpThreads = null;
  /**
   * Assigned first thing in onCreate; the static helpers that open databases, preferences or
   * activities through it must not run before that.
   */
  static Context serviceContext;
  public static final String SU_BIN_PATH = "/system/bin/su";
  public static final String SU_XBIN_PATH = "/system/xbin/su";
  public static final String SUPERUSER_APK_PATH = "/system/app/SuperUser.apk";

  @SuppressLint("SdCardPath")
  public static final String SU_DATA_PATH = "/data/data/com.noshufou.android.su";
  public static final String EXTERNAL_STORAGE = "" + Environment.getExternalStorageDirectory();
  /**
   * Each path is put under the external storage directory; onCreate checks these as its last root
   * test, through anyFileExists.
   */
  public static final String[] SU_PATHS = { EXTERNAL_STORAGE + "/system/bin/su", EXTERNAL_STORAGE + "/system/xbin/su", EXTERNAL_STORAGE + "/system/app/SuperUser.apk", EXTERNAL_STORAGE + "/data/data/com.noshufou.android.su" };
  public static final String ACTION_RECEIVE = "kr.eltaria.coder.RECEIVE";
  public static final String ACTION_START = "kr.eltaria.coder.START";
  public static final String ACTION_BOOTSTART = "kr.eltaria.coder.BOOTSTART";
  /**
   * Cases 23/24 and 103/104 set 103 or 104, cases 21 and 252 set 105; sessions in mode 105 skip
   * ringing and audio restoration and ignore the phone-state listener. resetCallState leaves this
   * field alone, so callers set it before or after resetting.
   */
  public static int speakerMode;
  /**
   * Queue of peer numbers drained one per session end by case 409, each entry reposted as code
   * 252.
   */
  public static ArrayList<Integer> pendingPeers = new ArrayList<Integer>();
  public static Aes aes = null;
  public static String deviceKey = "";
  public static String userKey = "";
  /**
   * Checked and cleared by case 409; when set, the end of a session reports 60 to the UI instead
   * of draining pendingPeers.
   */
  public static boolean pendingDisconnect = false;
  public static BadgeCount badgeCount;
  public static int callOption;
  public static final ReentrantLock callLock = new ReentrantLock();
  /**
   * Cases 23, 24 and 252 act only when serviceStatus is 1 and otherwise answer 14 to the UI; case
   * 201 also reports 14 when it is 14 or 15.
   */
  public static int connectState = 0;
  public static int serviceStatus = 0;
  /**
   * Filled from the package manager in onCreate; case 200 posts 13 to the UI when both this and
   * latestVersionCode are positive and this one is lower.
   */
  public static int versionCode = 0;
  public static int latestVersionCode = 0;
  public static boolean callActive = false;
  public static byte[] packetHeader = new byte[24];
  public static Notification notification;
  private static NotificationManager notificationManager = null;
  public static SharedPreferences prefs;
  /**
   * Mirrors the "check_disconnect" preference written by setDisconnectCheck; while true, cases
   * 103/104 do nothing and startIncomingActivity opens no screen.
   */
  public static boolean disconnectChecked = false;
  public static Ring ring;
  public static int[] intTable = { 407918942, -1410529760, -1875422138, -1496973753, 185588132, -2090997105, -1758097144, -1090877176, -1297799818, -829262744, -1124466279, -1748772854, -1666114902, 1828044581, -1458078474, -907683423, 198576616, 668284467, -848657668, -306987015, -1661784335, 1786654947, 992970408, 2076332005, -2019209757, 1274144559, -1497022729, -1204870355, -112754978, -941173646, -1463348219, -1309670485, -1417208795, 1006228973, 692546094, 406429997, -928016199, 961837941, 945250810, -1411429822, -919099692, -1480246346, 154611188, -1819913533, -1107947438, 226998812, 406302929, -1159755760, 2060528496, -1200485531, -1409833833, -1431188295, 410676539, -913889014, -1452097096, -914871878, -1430854566, -1852619211, -2128098761, -680547500, -913739753, 392647851, -923275370, -1802565807, 448259312, -1853639019, 837249735, -714117804 };

  public static boolean callAccepted = false;
  public static String p1Hex = "";
  public static String p2Hex = "";
  public static byte[] p1Bytes = new byte[0];
  public static byte[] p2Bytes = new byte[0];
  /**
   * The default matches the 300-byte packetBuffer below.
   */
  public static int packetSize = 300;
  public static int serverPort = 60625;
  public static String statusText;
  /**
   * Filled by updateLocalIp in network byte order; left unchanged when neither Wi-Fi nor mobile
   * data is available.
   */
  public static byte[] localIp = new byte[4];
  public static byte[] localPort = new byte[2];
  public static InetAddress serverAddress = null;
  /**
   * Once true, NetChangeThread and ReconnectThread skip the address lookup and reuse
   * serverAddress; nothing in this class sets it back to false.
   */
  public static boolean serverResolved = false;
  public static int callDuration;
  /**
   * Own number; most broadcasts to clients are sent only when it is positive, and cases 23, 24 and
   * 252 compare it with the target to catch calls to oneself.
   */
  public static int myNumber;
  public static byte[] myNumberBytes = new byte[4];
  /**
   * Kept in step with peerNumberBytes (little-endian) by setCurrentPeer and resetCallState; the
   * end-of-session cases act only when their arg1 equals this value.
   */
  public static int peerNumber;
  public static byte[] peerNumberBytes = new byte[4];
  /**
   * resetCallState sets linkState to 1; the main stub's unregister ends a session only when
   * linkState is above 1.
   */
  public static int linkState;
  /**
   * 1 after resetCallState (idle), 2 when an outgoing session is being set up (cases 23, 24, 252),
   * 3 once a session runs; many cases check callState > 1 before forwarding to udp.
   */
  public static int callState;
  public static int sendSeq;
  public static int recvSeq;
  public static int sendCount;
  public static int recvCount;
  public static int lossCount;
  public static int retryCount;
  public static DatagramSocket udpSocket = null;
  public static DatagramPacket sendPacket = null;
  public static DatagramPacket receivePacket = null;
  public static DatagramPacket relayPacket = null;
  public static byte[] sendHeader = new byte[24];
  public static byte[] receiveHeader = new byte[24];
  public static byte[] packetBuffer = new byte[300];
  public static boolean peerReachable = false;
  public static boolean relayReachable = false;
  public static byte[] publicIp = new byte[4];
  public static boolean networkAvailable = false;
  public static InetAddress peerAddress;
  public static int peerPort;
  public static InetAddress relayAddress;
  public static int relayPort;
  public static InetAddress publicAddress;
  public static int publicPort;
  public static InetAddress localPeerAddress;
  public static int localPeerPort;
  public static int answeredPeer;
  public static int calledPeer;
  public static int controlPeer;
  public static int sequence = 0;
  public static int ringing;
  public static int resend;
  public static int secondkeyset;

  /**
   * Static handler that delivers results to main UI clients through MainBroadcastCallback;
   * instance handlers below serve the other client kinds.
   */
  public static Handler mainHandler = new Handler(new MainBroadcastCallback());

  public static Handler tcpHandler;
  public static Handler udpHandler;
  /**
   * Set by case 3 while the main UI is bound; if that UI unregisters before handling the call,
   * unregisterCallback reposts the saved peer and memo as code 414 so the service rings and opens
   * the incoming screen itself.
   */
  private static boolean hasPendingIncoming = false;
  private static int pendingPeerNum;
  private static String pendingMemo;
  /**
   * Five minutes in milliseconds, used as both the first delay and the repeat period of the ping
   * alarm.
   */
  private static final long PING_INTERVAL = 300000L;
  private static final String ACTION_RECONNECT = "kr.eltaria.coder.RECONNECT";
  private static final String ACTION_PING = "kr.eltaria.coder.ACTION_PING";
  /**
   * Identifies the status notification posted by case 200 and cancelled by case 132 and by the
   * main stub's unregister.
   */
  private static final int NOTIFICATION_ID = 4098;
  /**
   * Serializes sendToHandler, whose pendingMessage field is shared by every caller on every
   * thread.
   */
  private static ReentrantLock sendLock = new ReentrantLock();
  private static Message pendingMessage;
  public static final ReentrantLock intToBytesLock = new ReentrantLock();
  public static final ReentrantLock bytesToIntLock = new ReentrantLock();
  public static final ReentrantLock bytesToShortLock = new ReentrantLock();
  /**
   * 64 bytes filled in onCreate from the SHA-256 hex string of the device ID, zero-padded when
   * shorter.
   */
  public static byte[] deviceHash = new byte[64];
  /**
   * These flags keep at most one ReconnectThread or NetChangeThread doing work; case 801 clears
   * both once TcpThreads has been started.
   */
  public static boolean reconnectRunning = false;
  public static Thread reconnectThread;
  /**
   * Seconds NetChangeThread has waited; reset to 0 by startNetworkThread and by the connectivity
   * receiver, so a network change restarts the minimum three-second wait.
   */
  public static int netWaitSeconds;
  public static boolean netChangeRunning = false;
  public static Thread netChangeThread;
  private static NotificationCompat.Builder notificationBuilder;
  private static NotificationManager badgeNotificationManager = null;
  /**
   * State for acquireWakeLock; wakeLockRunning stops a second thread from taking another lock
   * while wakeMinutes lets a later call extend the current one.
   */
  private static PowerManager.WakeLock wakeLock;
  private static PowerManager powerManager;
  private static boolean wakeLockRunning = false;
  private static int wakeMinutes;
  /**
   * Lookup table for crc16, built once by initCrcTable in onCreate.
   */
  public static short[] crcTable = new short[256];
  /**
   * As a 16-bit value this is 0x8005, shifted left and XORed in MSB-first order by initCrcTable.
   */
  static short crcPolynomial = -32763;

  private static final ReentrantLock crcLock = new ReentrantLock();

  public static byte[] encodedBytes = { 87, 18, -50, -110, 116, 104, -68, -6, 1, -103, -105, -61, -40, 10, -100, -79, 26, -86, 108, -11, -65, 37, -87, 23, 124, -10, -55, -27, -39, -95, 11, -42, 9, -24, 39, -43, 54, 51, -51, 106, 28, 38, 57, 85, 105, -47, 11, -42, -87, -24, 39, -43, 54, -13, -51, 108, -52, -10, -55, -27, -48, -95, 107, -42, 9, -28, 39, -43, 52, 83, -83, 74, 124, -4, -64, -22, -43, -94, 123, -14 };
  public static ConnectivityManager connectivityManager;

  /**
   * Synchronized list emptied by closeAllSockets, which case 202 calls after dropping the TCP
   * thread reference.
   */
  static List<Socket> openSockets = Collections.synchronizedList(new ArrayList<Socket>());

  /**
   * Set in onCreate; when true, onStartCommand schedules no ping alarm and startNetworkThread
   * returns at once.
   */
  private boolean rooted;
  /**
   * Saved before installing CrashHandler so uncaught exceptions still reach the platform handler.
   */
  private Thread.UncaughtExceptionHandler defaultHandler;

  /**
   * Binder for the main UI client; registering marks the UI bound and unregistering hands any
   * pending incoming call back to the service.
   */
  public final IRemoteService.Stub remoteServiceBinder = new IRemoteService.Stub()
  {
    @Override
    public final void registerCallback(IRemoteServiceCallback callback) throws RemoteException
    {
      if (callback != null)
      {
        cs.mainCallbacks.register(callback);
        cs.mainBound = true;

        // Posting 200 to both handlers makes MainBroadcastCallback send the own number and user
        // key to the UI, and makes mainMsgHandler start networking and post the status
        // notification.
        cs.sendToHandler(cs.mainHandler, 200, 0, "");
        cs.sendToHandler(cs.this.mainMsgHandler, 200, 0, "");
      }
    }

    @Override
    public final void unregisterCallback(IRemoteServiceCallback callback) throws RemoteException
    {
      if (callback != null)
      {
        cs.mainCallbacks.unregister(callback);
        cs.mainBound = false;
        // An incoming call parked by case 3 was never shown by the UI, so it goes back through
        // case 414, which rings and opens the incoming screen.
        if (cs.hasPendingIncoming)
        {
          cs.sendToHandler(cs.this.mainMsgHandler, 414, cs.pendingPeerNum, cs.pendingMemo);
        }
        else
        {
          // With no parked call, a running session (callState at least 2 and linkState above 1)
          // outside mode 105 is ended by posting 409 when the UI goes away.
          if ((cs.callState >= 2) && (cs.linkState > 1) && (cs.speakerMode != 105))
            cs.this.mainMsgHandler.sendEmptyMessage(409);
          cs.notificationManager.cancel(NOTIFICATION_ID);
        }
        // The pending-call fields are cleared on every unregister, so a later bind never sees an
        // old peer.
        cs.hasPendingIncoming = false;
        cs.pendingPeerNum = 0;
        cs.pendingMemo = "";
      }
    }
  };

  /**
   * Command binder for the main UI; every code it receives goes straight into mainMsgHandler
   * without filtering.
   */
  public final ISecondary.Stub secondaryBinder = new ISecondary.Stub()
  {
    @Override
    public final void sendCommand(int what, int arg1) throws RemoteException
    {
      cs.sendToHandler(cs.this.mainMsgHandler, what, arg1, "");
    }

    @Override
    public final void sendPairWithLabel(int what, int arg1, String obj) throws RemoteException
    {
      // Builds the message directly rather than through sendToHandler, so it does not take
      // sendLock.
      Message message = Message.obtain(cs.this.mainMsgHandler);
      message.what = what;
      message.arg1 = arg1;
      message.obj = obj;
      cs.this.mainMsgHandler.sendMessage(message);
    }
  };

  /**
   * Central dispatcher for all command codes from clients, udp and TcpThreads. Each case updates
   * the static call state and forwards to the udp or TCP handlers or to client handlers; the
   * callback always returns false, so Handler.handleMessage also runs afterwards.
   */
  private Handler mainMsgHandler = new Handler(new Handler.Callback()
  {
    @Override
    public final boolean handleMessage(Message message)
    {
      // Stored with each outgoing message in case 252: stays 1 when the device key encrypts the
      // text and becomes 2 when the user key does.
      int keyType = 1;
      switch (message.what)
      {
      // A peer reached this device while idle; only peers found in the friend database, with
      // column 1 equal to the number, are handled, others are ignored.
      case 3:
        if (cs.callState == 1)
        {
          FriendDBhandler friendDb = FriendDBhandler.open(cs.this);
          Cursor cursor = friendDb.queryByNumber(message.arg1);
          if ((cursor.getCount() > 0) && (message.arg1 == cursor.getInt(1)))
          {
            cs.setDisconnectCheck(false);
            BadgeCount.incrementBadge(cs.this);
            int peer = message.arg1;
            cs.showNotification(1);
            MsgDBHandler msgDb = MsgDBHandler.open(cs.this);
            msgDb.insertMessage(1, message.arg1, 35, "", "");
            msgDb.close();
            // When the main UI is bound the call is parked in the pending fields and announced
            // with 411; otherwise the service starts the session, rings and opens the incoming
            // screen on its own.
            if (cs.mainBound)
            {
              // The UI is bound: let it show the incoming call first
              cs.hasPendingIncoming = true;
              cs.pendingPeerNum = message.arg1;
              cs.pendingMemo = cursor.getString(2);
              cs.sendToHandler(cs.mainHandler, 411, message.arg1, "");
            }
            else
            {
              cs.hasPendingIncoming = false;
              // resetCallState zeroes peerNumber and sets callState to 1, so it must run before
              // the new state and peer are assigned or they would be wiped.
              cs.resetCallState();
              cs.callState = 3;
              cs.speakerMode = 104;
              cs.setCurrentPeer(message.arg1);
              udp.startSocketThread();
              cs.ring.startRing(0, 104);
              cs.startIncomingActivity(message.arg1, cursor.getString(2));
            }
          }
          friendDb.close();
        }
        break;
      // Forwarded only while a main UI client is bound.
      case 5:
        if (cs.mainBound)
          cs.sendToHandler(cs.mainHandler, message.what, message.arg1, "");
        break;
      // Also posted by the phone listener when a regular call goes off-hook; the ring is paused
      // and, for a positive peer during a session, udp gets the same code.
      case 7:
        cs.ring.pauseRing(1);
        if ((message.arg1 > 0) && (cs.callState > 1) && (cs.udpWorker != null))
        {
          if ((cs.udpHandler = udp.getHandler()) != null)
            cs.sendToHandler(cs.udpHandler, message.what, message.arg1, "");
        }
        break;
      // The current peer ended the session: the disconnect flag is persisted so later 103/104
      // answers are ignored, udp stops the call, bound receiver and main clients are told, then
      // the state is reset.
      case 8:
      case 33:
        if (cs.peerNumber == message.arg1)
        {
          cs.setDisconnectCheck(true);
          if (cs.speakerMode != 105)
            cs.ring.pauseRing(0);
          udp.stopCall(message.arg1);
          if (cs.rcvBound)
            cs.sendToHandler(cs.this.rcvHandler, message.what, message.arg1, "");
          if (cs.mainBound)
            cs.sendToHandler(cs.mainHandler, message.what, message.arg1, "");
          cs.resetCallState();
        }
        break;
      // Codes 15 and 18 stop the service after a message to the user; the reconnect alarm is
      // cancelled first so the service is not restarted for a reconnect.
      case 15:
        cs.this.cancelReconnect();
        Toast.makeText(cs.this, cs.this.getResources().getString(R.string.cannot_use_limits), Toast.LENGTH_LONG).show();
        cs.this.shutdownService();
        break;
      case 18:
        cs.this.cancelReconnect();
        Toast.makeText(cs.this, cs.this.getResources().getString(R.string.cannot_use), Toast.LENGTH_LONG).show();
        cs.this.shutdownService();
        break;
      // Like case 3 for known friends, but the session runs in mode 105 without ringing; the
      // socket thread is started, then after a 100 ms pause udp.sendStartCall is made and both the
      // main and tab clients are told with 412.
      case 21:
        if (cs.callState == 1)
        {
          FriendDBhandler friendDb = FriendDBhandler.open(cs.this);
          Cursor cursor = friendDb.queryByNumber(message.arg1);
          if ((cursor.getCount() > 0) && (message.arg1 == cursor.getInt(1)))
          {
            cs.resetCallState();
            cs.callState = 3;
            cs.speakerMode = 105;
            cs.setCurrentPeer(message.arg1);
            BadgeCount.incrementBadge(cs.this);
            udp.startSocketThread();
            try
            {
              Thread.sleep(100L);
            }
            catch (InterruptedException e)
            {
            }
            udp.sendStartCall(message.arg1);
            cs.sendToHandler(cs.mainHandler, 412, message.arg1, "");
            cs.sendToHandler(cs.this.tabHandler, 412, message.arg1, "");
          }
          friendDb.close();
        }
        break;
      // Forwarded with its payload only for the current peer and only during a session.
      case 22:
        if ((cs.peerNumber == message.arg1) && (cs.callState > 1))
        {
          if (cs.mainBound)
            cs.sendToHandler(cs.mainHandler, message.what, message.arg1, "");
          if (cs.udpWorker != null)
          {
            if ((cs.udpHandler = udp.getHandler()) != null)
              cs.sendToHandler(cs.udpHandler, message.what, message.arg1, message.obj);
          }
        }
        break;
      // Outgoing session request in mode 103 (code 23) or 104 (code 24). The checks go in order:
      // service status 1 or else 14, idle or else 45, both numbers positive, then a target
      // different from the own number.
      case 23:
      case 24:
        if (cs.serviceStatus == 1)
        {
          if (cs.callState <= 1)
          {
            if ((message.arg1 > 0) && (cs.myNumber > 0))
            {
              // If the target equals the own number, for example myNumber 1234 and arg1 1234, that
              // friend row is deleted and 44 is sent to the UI instead of starting a session.
              if (cs.myNumber != message.arg1)
              {
                cs.resetCallState();
                if (message.what == 23)
                  cs.speakerMode = 103;
                else if (message.what == 24)
                  cs.speakerMode = 104;
                if ((cs.speakerMode == 103) || (cs.speakerMode == 104))
                  cs.ring.startRing(1, cs.speakerMode);
                // callState 2 marks setup; udp first gets 600, then after 200 ms gets code 2 with
                // the target number.
                cs.callState = 2;
                cs.setCurrentPeer(message.arg1);
                if ((cs.udpHandler = udp.getHandler()) != null)
                {
                  cs.sendToHandler(cs.udpHandler, 600, 0, "");
                  try
                  {
                    Thread.sleep(200L);
                  }
                  catch (InterruptedException e)
                  {
                  }
                  cs.sendToHandler(cs.udpHandler, 2, message.arg1, "");
                }
                // Calls refreshByNumber on the friend database for this peer, then logs the
                // attempt with message type 36.
                cs.deleteFriend(message.arg1);
                MsgDBHandler msgDb = MsgDBHandler.open(cs.this);
                msgDb.insertMessage(1, message.arg1, 36, "", "");
                msgDb.close();
                break;
              }
              // Calling one's own number: drop that entry
              FriendDBhandler friendDb = FriendDBhandler.open(cs.this);
              friendDb.deleteFriend((long) friendDb.queryByNumber(message.arg1).getInt(0));
              friendDb.close();
              cs.sendToHandler(cs.mainHandler, 44, message.arg1, "");
            }
            break;
          }
          // Reached when a session is already running, so the UI is told the line is busy with 45.
          cs.sendToHandler(cs.mainHandler, 45, message.arg1, "");
          break;
        }
        cs.sendToHandler(cs.mainHandler, 14, message.arg1, "");
        break;
      // Codes 26 and 27 go to the TCP thread when one exists; the handler is fetched fresh each
      // time because TcpThreads can be replaced.
      case 26:
      case 27:
        if (cs.tcpThreads != null)
        {
          if ((cs.tcpHandler = TcpThreads.getHandler()) != null)
            cs.sendToHandler(cs.tcpHandler, message.what, message.arg1, "");
        }
        break;
      // Current peer only: the ring is paused, and after 200 ms the type-3 ring starts in the
      // current speaker mode; during a session the code is passed to the UI and to udp with its
      // payload.
      case 31:
        if (cs.peerNumber == message.arg1)
        {
          cs.ring.pauseRing(1);
          try
          {
            Thread.sleep(200L);
          }
          catch (InterruptedException e)
          {
          }
          cs.ring.startRing(3, cs.speakerMode);
          if (cs.callState > 1)
          {
            if (cs.mainBound)
              cs.sendToHandler(cs.mainHandler, message.what, message.arg1, "");
            if (cs.udpWorker != null)
            {
              if ((cs.udpHandler = udp.getHandler()) != null)
                cs.sendToHandler(cs.udpHandler, message.what, message.arg1, message.obj);
            }
          }
        }
        break;
      // Other end-of-session codes for the current peer: unlike 8/33 they reach udp as messages
      // instead of a direct stopCall, and only while callState is above 1, before the state is
      // reset.
      case 32:
      case 34:
      case 35:
      case 36:
      case 37:
      case 38:
        if (cs.peerNumber == message.arg1)
        {
          cs.setDisconnectCheck(true);
          if (cs.speakerMode != 105)
            cs.ring.pauseRing(0);
          if (cs.callState > 1)
          {
            if (cs.mainBound)
              cs.sendToHandler(cs.mainHandler, message.what, message.arg1, "");
            if (cs.udpWorker != null)
            {
              if ((cs.udpHandler = udp.getHandler()) != null)
                cs.sendToHandler(cs.udpHandler, message.what, message.arg1, "");
            }
          }
          cs.resetCallState();
        }
        break;
      case 41:
        if (cs.udpWorker != null)
        {
          if ((cs.udpHandler = udp.getHandler()) != null)
            cs.sendToHandler(cs.udpHandler, message.what, message.arg1, "");
        }
        break;
      // Relayed to audio clients, whose callback passes 54 with arg1 unchanged.
      case 54:
        cs.sendToHandler(cs.this.audiHandler, 54, message.arg1, "");
        break;
      case 56:
      case 57:
        if (cs.mainBound)
          cs.sendToHandler(cs.mainHandler, message.what, message.arg1, "");
        break;
      case 65:
        if (cs.tcpThreads != null)
        {
          if ((cs.tcpHandler = TcpThreads.getHandler()) != null)
            cs.sendToHandler(cs.tcpHandler, message.what, message.arg1, "");
        }
        break;
      case 75:
        if (cs.tcpThreads != null)
        {
          if ((cs.tcpHandler = TcpThreads.getHandler()) != null)
            cs.sendToHandler(cs.tcpHandler, message.what, message.arg1, "");
        }
        break;
      // From the preferences client: a non-empty string becomes the user key and is set on Aes; an
      // empty one keeps the old key. In both cases the stored p1/p2 values, their in-memory copies
      // and the public friend entries are wiped, and udp gets 66.
      case 76:
      {
        if (((String) message.obj).length() > 0)
        {
          cs.userKey = (String) message.obj;
          Aes.setKey(cs.userKey);
        }
        // Points the shared prefs field at the main preference file; setDisconnectCheck repoints
        // it at another file, so it holds whichever file was used last.
        cs.prefs = cs.serviceContext.getSharedPreferences("preferencecoder", 0);
        SharedPreferences.Editor editor = cs.prefs.edit();
        editor.remove("p1");
        editor.remove("p2");
        editor.commit();
        cs.p1Hex = "";
        cs.p2Hex = "";
        cs.p1Bytes = new byte[0];
        cs.p2Bytes = new byte[0];
        FriendDBhandler friendDb = FriendDBhandler.open(cs.this);
        friendDb.clearAllPublic();
        friendDb.close();
        if ((cs.udpHandler = udp.getHandler()) != null)
          cs.sendToHandler(cs.udpHandler, 66, 0, "");
        break;
      }
      // From the SpPa client: updates the user key like case 76 but keeps p1/p2 and the friend
      // entries, then tells udp with 66.
      case 77:
      {
        if (((String) message.obj).length() > 0)
        {
          cs.userKey = (String) message.obj;
          Aes.setKey(cs.userKey);
        }
        if ((cs.udpHandler = udp.getHandler()) != null)
          cs.sendToHandler(cs.udpHandler, 66, 0, "");
        break;
      }
      // Fanned out to both SpPa and preference clients, each receiving 78.
      case 78:
        cs.sendToHandler(cs.this.spPaHandler, 78, 0, "");
        cs.sendToHandler(cs.this.prefHandler, 78, 0, "");
        break;
      case 83:
        cs.sendToHandler(cs.mainHandler, message.what, message.arg1, "");
        break;
      case 94:
        if (cs.mainBound)
          cs.sendToHandler(cs.mainHandler, message.what, message.arg1, "");
        break;
      // Answer from the incoming screen in mode 103; ignored after a disconnect was recorded.
      // State 3 and the peer are set, the ring is paused, after 200 ms audio is restored and the
      // type-3 ring starts, then the chat screen opens and udp starts the call.
      case 103:
        if (!cs.disconnectChecked)
        {
          cs.callState = 3;
          cs.speakerMode = 103;
          cs.setCurrentPeer(message.arg1);
          cs.ring.pauseRing(0);
          try
          {
            Thread.sleep(200L);
          }
          catch (InterruptedException e)
          {
          }
          try
          {
            cs.ring.restoreAudio();
          }
          catch (Exception e)
          {
          }
          cs.ring.startRing(3, cs.speakerMode);
          cs.this.startChatActivity(message.arg1, (String) message.obj);
          udp.startCall(message.arg1);
        }
        break;
      // Same sequence as 103, with speaker mode 104.
      case 104:
        if (!cs.disconnectChecked)
        {
          cs.callState = 3;
          cs.speakerMode = 104;
          cs.setCurrentPeer(message.arg1);
          cs.ring.pauseRing(0);
          try
          {
            Thread.sleep(200L);
          }
          catch (InterruptedException e)
          {
          }
          try
          {
            cs.ring.restoreAudio();
          }
          catch (Exception e)
          {
          }
          cs.ring.startRing(3, cs.speakerMode);
          cs.this.startChatActivity(message.arg1, (String) message.obj);
          udp.startCall(message.arg1);
        }
        break;
      // Full stop of the current session: the ring is paused, TCP gets 132, udp gets 601, the
      // status notification goes away, audio is restored after 200 ms and the state is reset.
      case 132:
        cs.ring.pauseRing(0);
        if (cs.tcpThreads != null)
        {
          if ((cs.tcpHandler = TcpThreads.getHandler()) != null)
            cs.sendToHandler(cs.tcpHandler, message.what, message.arg1, "");
        }
        if ((cs.udpHandler = udp.getHandler()) != null)
          cs.sendToHandler(cs.udpHandler, 601, 0, "");
        cs.notificationManager.cancel(NOTIFICATION_ID);
        try
        {
          Thread.sleep(200L);
        }
        catch (InterruptedException e)
        {
        }
        try
        {
          cs.ring.restoreAudio();
        }
        catch (Exception e)
        {
        }
        cs.resetCallState();
        break;
      // Posted when a main or tab client registers: makes sure the TCP connection is being set up,
      // reports a newer version, clears badge notifications and posts the status notification that
      // opens Tabmain when tapped.
      case 200:
      {
        cs.this.startNetworkThread();
        if ((cs.versionCode > 0) && (cs.latestVersionCode > 0) && (cs.versionCode < cs.latestVersionCode))
          cs.sendToHandler(cs.mainHandler, 13, 0, "");
        cs.badgeNotificationManager.cancelAll();
        PendingIntent contentIntent = PendingIntent.getActivity(cs.this.getApplicationContext(), 0, new Intent(cs.this.getApplicationContext(), Tabmain.class), PendingIntent.FLAG_UPDATE_CURRENT);
        cs.notificationManager = (NotificationManager) cs.this.getSystemService(Context.NOTIFICATION_SERVICE);
        cs.notification = new Notification(R.drawable.ph_yellow_200, "Coder", System.currentTimeMillis());
        // FLAG_AUTO_CANCEL removes the notification once the user taps it.
        cs.notification.flags = Notification.FLAG_AUTO_CANCEL;
        cs.notification.setLatestEventInfo(cs.serviceContext, "CODER", "CODER is working.", contentIntent);
        cs.notificationManager.notify(NOTIFICATION_ID, cs.notification);
        break;
      }
      // Tab clients receive 200 with the own number and SpPa clients receive theirs through 201;
      // service statuses 14 and 15 are also reported to the main UI as 14.
      case 201:
        cs.sendToHandler(cs.this.tabHandler, 200, cs.myNumber, "");
        cs.sendToHandler(cs.this.spPaHandler, 201, 0, "");
        if ((cs.serviceStatus == 14) || (cs.serviceStatus == 15))
          cs.sendToHandler(cs.mainHandler, 14, message.arg1, "");
        break;
      // Drops the TCP thread reference and closes every socket still listed in openSockets.
      case 202:
        cs.tcpThreads = null;
        cs.closeAllSockets();
        System.gc();
        break;
      // Passes the result to the main client with its payload and to tab clients, then refreshes
      // that friend's row.
      case 251:
        cs.sendToHandler(cs.mainHandler, message.what, message.arg1, (String) message.obj);
        cs.sendToHandler(cs.this.tabHandler, message.what, message.arg1, "");
        cs.deleteFriend(message.arg1);
        break;
      // Sends a text to a peer. From idle it first sets up a session in mode 105 and keeps the
      // screen awake; if a session already exists it goes straight to storing. The text is saved
      // only when callState is above 1 and udpWorker exists.
      case 252:
        if (cs.serviceStatus == 1)
        {
          if ((cs.callState == 1) && (message.arg1 > 0) && (cs.myNumber > 0))
          {
            // A message to one's own number deletes that friend row and answers 44, like case 23.
            if (cs.myNumber == message.arg1)
            {
              FriendDBhandler friendDb = FriendDBhandler.open(cs.this);
              friendDb.deleteFriend((long) friendDb.queryByNumber(message.arg1).getInt(0));
              friendDb.close();
              cs.sendToHandler(cs.mainHandler, 44, message.arg1, "");
              break;
            }
            // speakerMode is set before resetCallState, which leaves that field alone, so mode 105
            // survives the reset.
            cs.speakerMode = 105;
            cs.resetCallState();
            cs.callState = 2;
            cs.setCurrentPeer(message.arg1);
            cs.acquireWakeLock();
            // udp receives 600 and, 200 ms later, code 20 with the target number, the same
            // two-step setup as case 23.
            if ((cs.udpHandler = udp.getHandler()) != null)
            {
              cs.sendToHandler(cs.udpHandler, 600, 0, "");
              try
              {
                Thread.sleep(200L);
              }
              catch (InterruptedException e)
              {
              }
              cs.sendToHandler(cs.udpHandler, 20, message.arg1, "");
            }
          }
          if ((cs.callState > 1) && (cs.udpWorker != null))
          {
            String text = "";
            // An empty user key means the device key encrypts the stored text with keyType 1;
            // otherwise the user key does and keyType becomes 2. setKey is static, so it also
            // changes the key used by other callers of Aes.
            if (cs.userKey.length() <= 0)
            {
              Aes.setKey(cs.deviceKey);
            }
            else
            {
              keyType = 2;
              Aes.setKey(cs.userKey);
            }
            try
            {
              // If encryption throws, text stays empty and an empty entry is still stored.
              text = cs.aes.encrypt((String) message.obj);
            }
            catch (Exception e)
            {
            }
            MsgDBHandler msgDb = MsgDBHandler.open(cs.this);
            msgDb.insertMessage(keyType, message.arg1, 20, text, "");
            msgDb.close();
            cs.deleteFriend(message.arg1);
          }
          break;
        }
        cs.sendToHandler(cs.mainHandler, 14, message.arg1, "");
        break;
      case 253:
      case 254:
        if (cs.mainBound)
          cs.sendToHandler(cs.mainHandler, message.what, message.arg1, "");
        break;
      // Tells the TCP thread and resets the session state whether or not a TCP thread exists.
      case 408:
        if (cs.tcpThreads != null)
        {
          if ((cs.tcpHandler = TcpThreads.getHandler()) != null)
            cs.sendToHandler(cs.tcpHandler, message.what, message.arg1, "");
        }
        cs.resetCallState();
        System.gc();
        break;
      // Session end: udp gets 601 and the main UI gets 409; outside mode 105 the type-5 ring plays
      // and audio is restored after 500 ms. A pending disconnect is then reported as 60, otherwise
      // the next queued peer is sent.
      case 409:
      {
        if ((cs.udpHandler = udp.getHandler()) != null)
          cs.sendToHandler(cs.udpHandler, 601, 0, "");
        if (cs.mainBound)
          cs.sendToHandler(cs.mainHandler, message.what, message.arg1, "");
        if (cs.speakerMode != 105)
        {
          cs.ring.startRing(5, cs.speakerMode);
          try
          {
            Thread.sleep(500L);
          }
          catch (InterruptedException e)
          {
          }
          try
          {
            cs.ring.restoreAudio();
          }
          catch (Exception e)
          {
          }
        }
        if (cs.pendingDisconnect)
        {
          cs.pendingDisconnect = false;
          cs.sendToHandler(cs.mainHandler, 60, message.arg1, "");
          // In a message-only session still in setup (mode 105, callState 2), the TCP thread is
          // also told with 60; this check runs before resetCallState clears callState.
          if ((cs.speakerMode == 105) && (cs.callState == 2) && (cs.tcpThreads != null))
          {
            if ((cs.tcpHandler = TcpThreads.getHandler()) != null)
              cs.sendToHandler(cs.tcpHandler, 60, 0, "");
          }
          cs.resetCallState();
          System.gc();
          break;
        }
        cs.resetCallState();
        System.gc();
        // Deliver the next queued message peer, if any
        if (cs.pendingPeers.size() > 0)
        {
          // Only one queued peer is sent per session end; for example with [55, 77] queued, 252
          // for 55 is posted and 77 waits for the next 409.
          int peer = cs.pendingPeers.get(0);
          cs.sendToHandler(cs.this.mainMsgHandler, 252, peer, "");
          cs.pendingPeers.remove(0);
        }
        break;
      }
      // Posted by the main stub's unregister for a parked call: the session state is rebuilt for
      // that peer, the socket thread starts and the incoming screen opens with the saved memo.
      case 414:
        cs.resetCallState();
        cs.callState = 3;
        cs.setCurrentPeer(message.arg1);
        udp.startSocketThread();
        if (cs.speakerMode != 105)
          cs.ring.startRing(0, 0);
        cs.startIncomingActivity(message.arg1, (String) message.obj);
        break;
      case 420:
        if (cs.mainBound)
          cs.sendToHandler(cs.mainHandler, message.what, message.arg1, "");
        break;
      // Outside mode 105 the ring is paused, after 200 ms the type-4 ring starts, and after
      // another 500 ms audio is restored.
      case 452:
        if (cs.speakerMode != 105)
        {
          cs.ring.pauseRing(3);
          try
          {
            Thread.sleep(200L);
          }
          catch (InterruptedException e)
          {
          }
          cs.ring.startRing(4, cs.speakerMode);
          try
          {
            Thread.sleep(500L);
          }
          catch (InterruptedException e)
          {
          }
          try
          {
            cs.ring.restoreAudio();
          }
          catch (Exception e)
          {
          }
        }
        break;
      // Pauses the ring and passes code 7 (not 453) to udp, restores audio after 200 ms, then
      // reports 453 to the main UI.
      case 453:
        cs.ring.pauseRing(1);
        if (cs.udpWorker != null)
        {
          if ((cs.udpHandler = udp.getHandler()) != null)
            cs.sendToHandler(cs.udpHandler, 7, message.arg1, "");
        }
        try
        {
          Thread.sleep(200L);
        }
        catch (InterruptedException e)
        {
        }
        try
        {
          cs.ring.restoreAudio();
        }
        catch (Exception e)
        {
        }
        cs.sendToHandler(cs.mainHandler, message.what, message.arg1, "");
        break;
      case 455:
        if (cs.udpWorker != null)
        {
          if ((cs.udpHandler = udp.getHandler()) != null)
            cs.sendToHandler(cs.udpHandler, message.what, message.arg1, "");
        }
        break;
      // Posted by NetChangeThread or ReconnectThread once the server address is known: any pending
      // reconnect alarm is cancelled, a new TcpThreads reporting to this handler starts, and both
      // running flags are cleared so a later network change can start the cycle again.
      case 801:
        cs.this.cancelReconnect();
        cs.tcpThreads = null;
        cs.tcpThreads = new TcpThreads(cs.this.mainMsgHandler, cs.this);
        cs.tcpThreads.start();
        cs.netChangeRunning = false;
        cs.reconnectRunning = false;
        break;
      default:
        break;
      }
      return false;
    }
  });

  /**
   * Binder for the incoming-call screen; its registration state in rcvBound decides whether case
   * 8/33 notifies it.
   */
  public final Rcv_Remote.Stub rcvRemoteBinder = new Rcv_Remote.Stub()
  {
    @Override
    public final void registerCallback(Rcv_RemoteCallback callback) throws RemoteException
    {
      if (callback != null)
      {
        cs.rcvCallbacks.register(callback);
        cs.rcvBound = true;
      }
    }

    @Override
    public final void unregisterCallback(Rcv_RemoteCallback callback) throws RemoteException
    {
      if (callback != null)
      {
        cs.rcvCallbacks.unregister(callback);
        cs.rcvBound = false;
      }
    }
  };
  /**
   * Only codes 103, 104, 105, 132 and 133 from the incoming-call screen are forwarded to
   * mainMsgHandler; all others are dropped.
   */
  public final Rcv_Secondary.Stub rcvSecondaryBinder = new Rcv_Secondary.Stub()
  {
    @Override
    public final void sendCallCommand(int what, int arg1, String obj) throws RemoteException
    {
      switch (what)
      {
      case 103:
      case 104:
      case 105:
      case 132:
      case 133:
        cs.sendToHandler(cs.this.mainMsgHandler, what, arg1, obj);
        break;
      default:
        break;
      }
    }
  };

  /**
   * Delivers messages to receiver clients through ReceiverBroadcastCallback.
   */
  public Handler rcvHandler = new Handler(new ReceiverBroadcastCallback());

  /**
   * Tab registration also posts 200 to mainMsgHandler, which starts networking and posts the
   * status notification; unregistering clears all badge notifications.
   */
  public final Tab_Remote.Stub tabRemoteBinder = new Tab_Remote.Stub()
  {
    @Override
    public final void registerCallback(Tab_RemoteCallback callback) throws RemoteException
    {
      if (callback != null)
      {
        cs.tabCallbacks.register(callback);
        cs.tabBound = true;
        cs.sendToHandler(cs.this.mainMsgHandler, 200, 0, "");
      }
    }

    @Override
    public final void unregisterCallback(Tab_RemoteCallback callback) throws RemoteException
    {
      if (callback != null)
      {
        cs.tabCallbacks.unregister(callback);
        cs.tabBound = false;
        cs.badgeNotificationManager.cancelAll();
      }
    }
  };

  /**
   * Lets a tab client ask for its number again; the reply is sent only when the own number is
   * already known.
   */
  public final Tab_Secondary.Stub tabSecondaryBinder = new Tab_Secondary.Stub()
  {
    @Override
    public final void update(int what, int arg1) throws RemoteException
    {
      switch (what)
      {
      case 200:
        if (cs.myNumber > 0)
          cs.sendToHandler(cs.this.tabHandler, 200, cs.myNumber, "");
        break;
      default:
        break;
      }
    }
  };

  public Handler tabHandler = new Handler(new TabBroadcastCallback());

  /**
   * Preference clients are registered without a bound flag, so broadcasts to them depend only on
   * the callback list.
   */
  public final Pref_Remote.Stub prefRemoteBinder = new Pref_Remote.Stub()
  {
    @Override
    public final void registerCallback(Pref_RemoteCallback callback) throws RemoteException
    {
      if (callback != null)
        cs.prefCallbacks.register(callback);
    }

    @Override
    public final void unregisterCallback(Pref_RemoteCallback callback) throws RemoteException
    {
      if (callback != null)
        cs.prefCallbacks.unregister(callback);
    }
  };

  /**
   * Only code 76, a user key change with a reset of stored keys, passes through; others are
   * ignored.
   */
  public final Pref_Secondary.Stub prefSecondaryBinder = new Pref_Secondary.Stub()
  {
    @Override
    public final void sendCommand(int what, String obj) throws RemoteException
    {
      switch (what)
      {
      case 76:
        cs.sendToHandler(cs.this.mainMsgHandler, 76, 0, obj);
        break;
      default:
        break;
      }
    }
  };

  public Handler prefHandler = new Handler(new PrefBroadcastCallback());

  public final SpPa_Remote.Stub spPaRemoteBinder = new SpPa_Remote.Stub()
  {
    @Override
    public final void register(SpPa_RemoteCallback callback) throws RemoteException
    {
      if (callback != null)
        cs.spPaCallbacks.register(callback);
    }

    @Override
    public final void unregister(SpPa_RemoteCallback callback) throws RemoteException
    {
      if (callback != null)
        cs.spPaCallbacks.unregister(callback);
    }
  };

  /**
   * Code 77 updates the user key through mainMsgHandler; 201 goes straight to spPaHandler so SpPa
   * clients get the own number back.
   */
  public final SpPa_Secondary.Stub spPaSecondaryBinder = new SpPa_Secondary.Stub()
  {
    @Override
    public final void sendMessage(int what, String obj) throws RemoteException
    {
      switch (what)
      {
      case 77:
        cs.sendToHandler(cs.this.mainMsgHandler, what, 0, obj);
        break;
      case 201:
        cs.sendToHandler(cs.this.spPaHandler, 201, 0, "");
        break;
      default:
        break;
      }
    }
  };

  public Handler spPaHandler = new Handler(new SpPaBroadcastCallback());

  /**
   * Registering an audio client triggers code 200 on audiHandler, which answers every audio client
   * with 201 and the own number.
   */
  public final Audi_Remote.Stub audiRemoteBinder = new Audi_Remote.Stub()
  {
    @Override
    public final void registerCallback(Audi_RemoteCallback callback) throws RemoteException
    {
      if (callback != null)
      {
        cs.audiCallbacks.register(callback);
        cs.sendToHandler(cs.this.audiHandler, 200, 0, "");
      }
    }

    @Override
    public final void unregisterCallback(Audi_RemoteCallback callback) throws RemoteException
    {
      if (callback != null)
        cs.audiCallbacks.unregister(callback);
    }
  };

  /**
   * Status 53 is handed to the TCP thread together with its string, when a TCP thread exists.
   */
  public final Audi_Secondary.Stub audiSecondaryBinder = new Audi_Secondary.Stub()
  {
    @Override
    public final void sendStatus(int what, String obj) throws RemoteException
    {
      switch (what)
      {
      case 53:
        if (cs.tcpThreads != null)
        {
          if ((cs.tcpHandler = TcpThreads.getHandler()) != null)
            cs.sendToHandler(cs.tcpHandler, what, 0, obj);
        }
        break;
      default:
        break;
      }
    }
  };

  public Handler audiHandler = new Handler(new AudioBroadcastCallback());

  private TelephonyManager telephonyManager = null;

  public String phoneNumber = null;

  /**
   * Watches the regular phone line so a running session can react when the user takes or places a
   * normal call.
   */
  private PhoneStateListener phoneListener = new PhoneStateListener()
  {
    @Override
    public final void onCallStateChanged(int state, String incomingNumber)
    {
      super.onCallStateChanged(state, incomingNumber);
      // A regular phone call went off-hook during a session
      if ((state == TelephonyManager.CALL_STATE_OFFHOOK) && (cs.callState > 0))
      {
        // Message-only sessions in mode 105 are left alone; others are paused through code 7 for
        // the current peer.
        if (cs.speakerMode == 105)
          return;
        if (cs.peerNumber > 0)
          cs.sendToHandler(cs.this.mainMsgHandler, 7, cs.peerNumber, "");
      }
    }
  };

  private boolean receiverRegistered = false;
  /**
   * Registered in onCreate for connectivity changes. With neither mobile nor Wi-Fi connected it
   * only clears networkAvailable, which keeps a running NetChangeThread waiting; otherwise it
   * refreshes localIp, restarts the wait count and starts NetChangeThread unless one is running.
   */
  private BroadcastReceiver networkReceiver = new BroadcastReceiver()
  {
    @Override
    public final void onReceive(Context context, Intent intent)
    {
      ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
      NetworkInfo mobileInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
      NetworkInfo wifiInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
      boolean mobileConnected = (mobileInfo != null) && mobileInfo.isConnected();
      boolean wifiConnected = (wifiInfo != null) && wifiInfo.isConnected();
      if ((!mobileConnected) && (!wifiConnected))
      {
        cs.networkAvailable = false;
        return;
      }
      cs.this.updateLocalIp();
      cs.networkAvailable = true;
      cs.netWaitSeconds = 0;
      if (!cs.netChangeRunning)
      {
        cs.netChangeThread = new Thread(new cs.NetChangeThread());
        cs.netChangeThread.start();
      }
    }
  };

  /**
   * Removes the head of the list on each pass, so the loop ends even when close fails; only
   * connected sockets are closed, the rest are just removed, and any exception is swallowed before
   * the size is checked again.
   */
  public static void closeAllSockets()
  {
    while (openSockets.size() > 0)
    {
      try
      {
        Socket socket = openSockets.get(0);
        openSockets.remove(0);
        if ((socket != null) && (socket.isConnected()))
        {
          try
          {
            socket.close();
          }
          catch (IOException e)
          {
          }
        }
      }
      catch (Exception e)
      {
      }
    }
  }

  /**
   * The binding intent's action must equal the fully qualified name of one of the AIDL interfaces;
   * any other action, including none, gets null and the bind fails.
   */
  @Override
  public IBinder onBind(Intent intent)
  {
    if (IRemoteService.class.getName().equals(intent.getAction()))
      return this.remoteServiceBinder;
    if (ISecondary.class.getName().equals(intent.getAction()))
      return this.secondaryBinder;
    if (Rcv_Remote.class.getName().equals(intent.getAction()))
      return this.rcvRemoteBinder;
    if (Rcv_Secondary.class.getName().equals(intent.getAction()))
      return this.rcvSecondaryBinder;
    if (Tab_Remote.class.getName().equals(intent.getAction()))
      return this.tabRemoteBinder;
    if (Tab_Secondary.class.getName().equals(intent.getAction()))
      return this.tabSecondaryBinder;
    if (Pref_Remote.class.getName().equals(intent.getAction()))
      return this.prefRemoteBinder;
    if (Pref_Secondary.class.getName().equals(intent.getAction()))
      return this.prefSecondaryBinder;
    if (SpPa_Remote.class.getName().equals(intent.getAction()))
      return this.spPaRemoteBinder;
    if (SpPa_Secondary.class.getName().equals(intent.getAction()))
      return this.spPaSecondaryBinder;
    if (Audi_Remote.class.getName().equals(intent.getAction()))
      return this.audiRemoteBinder;
    if (Audi_Secondary.class.getName().equals(intent.getAction()))
      return this.audiSecondaryBinder;
    return null;
  }

  /**
   * Sets up shared state in order: context, CRC table, version, notification builder, root and
   * locale checks, inactivity shutdown, udp worker, receivers, phone listener, ring, and
   * device-derived keys, ending with the crash handler.
   */
  @Override
  public void onCreate()
  {
    super.onCreate();
    serviceContext = this;
    initCrcTable();
    versionCode = getAppVersionCode();
    badgeNotificationManager = (NotificationManager) serviceContext.getSystemService(Context.NOTIFICATION_SERVICE);
    notificationBuilder = new NotificationCompat.Builder(getApplicationContext());
    Uri soundUri = Uri.parse("android.resource://" + getPackageName() + "/2131034113");
    // The vibration pattern alternates wait and vibrate durations, starting with a 200 ms wait and
    // three 80 ms pulses.
    notificationBuilder.setContentTitle("Coder").setSmallIcon(R.drawable.ph_yellow_200).setTicker("Coder ").setAutoCancel(true).setSound(soundUri).setVibrate(new long[] { 200L, 80L, 200L, 80L, 200L, 80L });
    // Refuse to run on rooted devices
    this.rooted = false;
    // Three tests in order: starting su succeeds, else whoami prints root, else one of SU_PATHS
    // exists as a file. An exception in either command counts as not rooted for that test.
    try
    {
      Runtime.getRuntime().exec("su");
      this.rooted = true;
    }
    catch (Exception e)
    {
      this.rooted = false;
    }
    if (!this.rooted)
    {
      try
      {
        Process whoami = Runtime.getRuntime().exec("whoami");
        this.rooted = "root".equals(new BufferedReader(new InputStreamReader(whoami.getInputStream())).readLine());
      }
      catch (Exception e)
      {
        this.rooted = false;
      }
      if (!this.rooted)
        this.rooted = anyFileExists(toFiles(SU_PATHS));
    }
    // The early return leaves rooted true, so onStartCommand schedules no ping and
    // startNetworkThread returns without connecting.
    if (this.rooted)
    {
      Toast.makeText(this, getResources().getString(R.string.cannot_use_tool), Toast.LENGTH_LONG).show();
      stopSelf();
      return;
    }
    // The service stops when both the three-letter and two-letter country codes of the current
    // locale match the listed pair.
    String iso3Country = getResources().getConfiguration().locale.getISO3Country();
    String country = getResources().getConfiguration().locale.getCountry();
    if ((iso3Country.equals("PRK")) && (country.equals("KP")))
    {
      Toast.makeText(this, "Cannot use CODER in this area. ", Toast.LENGTH_LONG).show();
      stopSelf();
      return;
    }
    long now = System.currentTimeMillis();
    // Mode 4 is MODE_MULTI_PROCESS; the stored value is a millisecond time, and 0 means none was
    // saved, which skips the check.
    long lastLogTime = getSharedPreferences("logtime", 4).getLong("logtimelong", 0L);
    long elapsedSeconds = (now - lastLogTime) / 1000L;
    // Seconds since that time are compared with 5184000 (60 days) when there are no friends and
    // 12960000 (150 days) when there are; for example 70 days without friends gives 6048000, which
    // is over the limit and shuts the service down.
    if ((lastLogTime > 0L) && (((!hasFriends()) && (elapsedSeconds > 5184000L)) || ((hasFriends()) && (elapsedSeconds > 12960000L))))
    {
      if (this.receiverRegistered)
      {
        unregisterReceiver(this.networkReceiver);
        this.receiverRegistered = false;
      }
      stopTcpThread();
      shutdownService();
    }
    badgeCount = new BadgeCount();
    connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
    myNumber = 0;
    peerNumber = 0;
    // Clears any session state before the udp worker is built, so it starts from callState 1 and
    // no peer.
    resetCallState();
    udpWorker = new udp(this.mainMsgHandler, this);
    try
    {
      Thread.sleep(1000L);
    }
    catch (InterruptedException e)
    {
    }
    // The flag keeps registration and unregistration paired, both here and in onDestroy and the
    // inactivity path.
    if (!this.receiverRegistered)
    {
      registerReceiver(this.networkReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
      this.receiverRegistered = true;
    }
    this.telephonyManager = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));
    this.telephonyManager.listen(this.phoneListener, PhoneStateListener.LISTEN_CALL_STATE);
    ring = new Ring(this);
    // Device IDs of 8 characters or fewer, IDs whose first five bytes are the digit '0' (48), and
    // any exception such as a missing ID all lead to shutdownService.
    String deviceId = this.telephonyManager.getDeviceId();
    try
    {
      if ((deviceId.toString().length() <= 8) || (deviceId.toString() == null))
      {
        Toast.makeText(this, getResources().getString(R.string.cannot_use), Toast.LENGTH_LONG).show();
        shutdownService();
      }
      Arrays.fill(deviceHash, (byte) 0);
      byte[] idBytes = deviceId.getBytes();
      if ((idBytes[0] == 48) && (idBytes[1] == 48) && (idBytes[2] == 48) && (idBytes[3] == 48) && (idBytes[4] == 48))
        shutdownService();
      String idString = new String(idBytes);
      aes = new Aes();
      // deviceKey is the SHA-256 hex of the ID joined with a fixed suffix; it is the AES key
      // whenever no user key is set, for example when case 252 stores a message.
      String seed = idString + "KEY_SALT_PLACEHOLDER";
      new Aes();
      deviceKey = Aes.sha256Hex(seed);
      Aes.setKey(deviceKey);
      // deviceHash comes from the SHA-256 hex of the bare ID: at most 64 bytes are copied, under
      // 30 bytes or five leading '0' bytes trigger shutdown.
      byte[] hashBytes = Aes.sha256Hex(deviceId).getBytes();
      int length = hashBytes.length;
      if (length > 64)
        length = 64;
      else if (length < 30)
        shutdownService();
      if ((hashBytes[0] == 48) && (hashBytes[1] == 48) && (hashBytes[2] == 48) && (hashBytes[3] == 48) && (hashBytes[4] == 48))
        shutdownService();
      System.arraycopy(hashBytes, 0, deviceHash, 0, length);
      // Restores p1 from the main preference file; a value of one character or less leaves p1Bytes
      // as it was.
      p1Hex = serviceContext.getSharedPreferences("preferencecoder", 0).getString("p1", "");
      if (p1Hex.length() > 1)
        p1Bytes = Aes.hexToBytes(p1Hex);
    }
    catch (Exception e)
    {
      shutdownService();
    }
    // Installed last, chaining to the handler saved on the line before.
    this.defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    Thread.setDefaultUncaughtExceptionHandler(new CrashHandler());
  }

  /**
   * Each start cancels and reinstalls the repeating ping alarm, so only one schedule exists and
   * its first ping is five minutes out. A null intent, a missing action, the REMOTE_SERVICE, START
   * or RECONNECT action start networking, PING sends a keep-alive, and any other action does
   * nothing; START_STICKY asks the system to recreate the service.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    super.onStartCommand(intent, flags, startId);
    cancelPing();
    if (!this.rooted)
    {
      Intent pingIntent = new Intent();
      pingIntent.setClass(this, cs.class);
      pingIntent.setAction(ACTION_PING);
      // Same class, action and request code 0 as in cancelPing, so cancelPing matches and removes
      // this alarm.
      PendingIntent pendingIntent = PendingIntent.getService(this, 0, pingIntent, 0);
      ((AlarmManager) getSystemService(Context.ALARM_SERVICE)).setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + PING_INTERVAL, PING_INTERVAL, pendingIntent);
    }
    if ((intent != null) && (intent.getAction() != null) && (!intent.getAction().equals("kr.eltaria.coder.REMOTE_SERVICE")) && (!intent.getAction().equals(ACTION_START)))
    {
      if (intent.getAction().equals(ACTION_PING))
      {
        handlePing();
        return START_STICKY;
      }
      if (!intent.getAction().equals(ACTION_RECONNECT))
        return START_STICKY;
    }
    startNetworkThread();
    return START_STICKY;
  }

  @Override
  public boolean stopService(Intent intent)
  {
    return super.stopService(intent);
  }

  @Override
  public void onLowMemory()
  {
    super.onLowMemory();
  }

  /**
   * Kills every callback list so clients stop receiving broadcasts, then unregisters the
   * connectivity receiver once.
   */
  @Override
  public void onDestroy()
  {
    mainCallbacks.kill();
    rcvCallbacks.kill();
    tabCallbacks.kill();
    prefCallbacks.kill();
    spPaCallbacks.kill();
    audiCallbacks.kill();
    if (this.receiverRegistered)
    {
      unregisterReceiver(this.networkReceiver);
      this.receiverRegistered = false;
    }
  }

  @Override
  public void onRebind(Intent intent)
  {
    super.onRebind(intent);
  }

  /**
   * Returning true makes the system call onRebind for later binds instead of onBind.
   */
  @Override
  public boolean onUnbind(Intent intent)
  {
    return true;
  }

  /**
   * Synchronized on the service; does nothing on rooted devices or while a TCP thread is alive,
   * otherwise restarts the wait count and starts NetChangeThread unless one is already running.
   */
  private synchronized void startNetworkThread()
  {
    if (this.rooted)
      return;
    if ((tcpThreads == null) || (!tcpThreads.isAlive()))
    {
      netWaitSeconds = 0;
      if (!netChangeRunning)
      {
        netChangeThread = new Thread(new NetChangeThread());
        netChangeThread.start();
      }
    }
  }

  /**
   * Interrupts a live TCP thread and gives it 500 ms, then drops both references whether or not it
   * has ended.
   */
  private synchronized void stopTcpThread()
  {
    try
    {
      if ((tcpThreads != null) && (tcpThreads.isAlive()))
      {
        tcpThreads.interrupt();
        Thread.sleep(500L);
      }
    }
    catch (InterruptedException e)
    {
    }
    tcpThreads = null;
    tcpHandler = null;
  }

  /**
   * Sends a keep-alive when a TCP thread exists; otherwise it starts networking, waits 500 ms and
   * tries once more. An IOException from the keep-alive is swallowed.
   */
  private synchronized void handlePing()
  {
    try
    {
      if (tcpThreads != null)
      {
        TcpThreads.sendKeepAlive();
        return;
      }
      startNetworkThread();
      try
      {
        Thread.sleep(500L);
      }
      catch (InterruptedException e)
      {
      }
      if (tcpThreads != null)
        TcpThreads.sendKeepAlive();
    }
    catch (IOException e)
    {
    }
  }

  /**
   * Builds the same repeating ping alarm as onStartCommand does inline.
   */
  private void schedulePing()
  {
    if (!this.rooted)
    {
      Intent intent = new Intent();
      intent.setClass(this, cs.class);
      intent.setAction(ACTION_PING);
      PendingIntent pendingIntent = PendingIntent.getService(this, 0, intent, 0);
      ((AlarmManager) getSystemService(Context.ALARM_SERVICE)).setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + PING_INTERVAL, PING_INTERVAL, pendingIntent);
    }
  }

  private void cancelPing()
  {
    Intent intent = new Intent();
    intent.setClass(this, cs.class);
    intent.setAction(ACTION_PING);
    PendingIntent pendingIntent = PendingIntent.getService(this, 0, intent, 0);
    ((AlarmManager) getSystemService(Context.ALARM_SERVICE)).cancel(pendingIntent);
  }

  /**
   * One-shot alarm 20 to 80 seconds out; for example a random value of 0.5 gives 20000 + 30000 =
   * 50000 ms. When it fires, onStartCommand sees ACTION_RECONNECT and starts networking.
   */
  public final void scheduleReconnect()
  {
    long now = System.currentTimeMillis();
    long delay = 20000L + (long) (Math.random() * 60000.0D);
    Intent intent = new Intent();
    intent.setClass(this, cs.class);
    intent.setAction(ACTION_RECONNECT);
    PendingIntent pendingIntent = PendingIntent.getService(this, 0, intent, 0);
    ((AlarmManager) getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.RTC_WAKEUP, now + delay, pendingIntent);
  }

  /**
   * Builds the same PendingIntent as scheduleReconnect so the pending reconnect alarm is found and
   * cancelled.
   */
  public final void cancelReconnect()
  {
    Intent intent = new Intent();
    intent.setClass(this, cs.class);
    intent.setAction(ACTION_RECONNECT);
    PendingIntent pendingIntent = PendingIntent.getService(this, 0, intent, 0);
    ((AlarmManager) getSystemService(Context.ALARM_SERVICE)).cancel(pendingIntent);
  }

  /**
   * Cancels both alarms before stopping, so no ping or reconnect brings the service back.
   */
  public final void shutdownService()
  {
    cancelReconnect();
    cancelPing();
    stopService(new Intent(this, cs.class));
  }

  /**
   * Stores the number and its little-endian bytes together; for example 258 gives bytes {2, 1, 0,
   * 0}.
   */
  public static void setCurrentPeer(int number)
  {
    peerNumber = number;
    System.arraycopy(intToBytes(number), 0, peerNumberBytes, 0, 4);
  }

  /**
   * Opens the friend database, calls refreshByNumber for this number and closes it again.
   */
  public static void deleteFriend(int number)
  {
    FriendDBhandler friendDb = FriendDBhandler.open(serviceContext);
    friendDb.refreshByNumber(number);
    friendDb.close();
  }

  /**
   * True when queryAll returns at least one row.
   */
  private static boolean hasFriends()
  {
    FriendDBhandler friendDb = FriendDBhandler.open(serviceContext);
    Cursor cursor = friendDb.queryAll();
    friendDb.close();
    return cursor.getCount() > 0;
  }

  /**
   * Stores the flag as the string "true" or "false" in the "receiveDisconnectCheck" file, then
   * mirrors it in disconnectChecked for fast checks.
   */
  public static void setDisconnectCheck(boolean checked)
  {
    prefs = serviceContext.getSharedPreferences("receiveDisconnectCheck", 0);
    String value = checked ? "true" : "false";
    SharedPreferences.Editor editor = prefs.edit();
    editor.putString("check_disconnect", value);
    editor.commit();
    disconnectChecked = checked;
  }

  /**
   * FLAG_ACTIVITY_NEW_TASK is required because the activity is started from a service context
   * rather than an activity.
   */
  public static void startIncomingActivity(int peer, String memo)
  {
    if (!disconnectChecked)
    {
      Intent intent = new Intent(serviceContext, Acti_Rcv.class);
      intent.putExtra("peerNum", peer);
      intent.putExtra("myNum", myNumber);
      intent.putExtra("memo", memo);
      intent.putExtra("speakerMode", speakerMode);
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      serviceContext.startActivity(intent);
    }
  }

  /**
   * REORDER_TO_FRONT brings an existing chat activity forward instead of stacking a second one.
   */
  public final void startChatActivity(int peer, String memo)
  {
    Intent intent = new Intent(this, ChatActi.class);
    intent.putExtra("type", 0);
    intent.putExtra("peerNum", peer);
    intent.putExtra("myNum", myNumber);
    intent.putExtra("memo", memo);
    intent.putExtra("speakerMode", speakerMode);
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
    startActivity(intent);
  }

  /**
   * The lock covers the shared pendingMessage field from obtain to send; Message.obtain(handler)
   * sets the target that sendMessage delivers to.
   */
  private static void sendToHandler(Handler handler, int what, int arg1, Object obj)
  {
    sendLock.lock();
    pendingMessage = Message.obtain(handler);
    pendingMessage.what = what;
    pendingMessage.arg1 = arg1;
    pendingMessage.obj = obj;
    handler.sendMessage(pendingMessage);
    sendLock.unlock();
  }

  /**
   * Clears peer and addressing data, counters and flags, and sets linkState and callState to 1.
   * speakerMode, myNumber and lossCount are not touched.
   */
  public static void resetCallState()
  {
    callActive = false;
    relayAddress = null;
    relayPort = 0;
    publicAddress = null;
    publicPort = 0;
    localPeerAddress = null;
    localPeerPort = 0;
    peerNumber = 0;
    System.arraycopy(intToBytes(0), 0, peerNumberBytes, 0, 4);
    peerAddress = null;
    peerPort = 0;
    callDuration = 0;
    sendSeq = 0;
    recvSeq = 0;
    sendCount = 0;
    recvCount = 0;
    retryCount = 0;
    linkState = 1;
    callState = 1;
    peerReachable = false;
    relayReachable = false;
    callAccepted = false;
  }

  // Little-endian
  public static byte[] intToBytes(int value)
  {
    // For example 0x01020304 becomes {4, 3, 2, 1}; the lock only serializes callers, since the
    // array is new on each call.
    intToBytesLock.lock();
    byte[] bytes = new byte[4];
    Arrays.fill(bytes, (byte) 0);
    bytes[0] = ((byte) (value & 0xFF));
    bytes[1] = ((byte) (value >>> 8));
    bytes[2] = ((byte) (value >>> 16));
    bytes[3] = ((byte) (value >>> 24));
    intToBytesLock.unlock();
    return bytes;
  }

  // Big-endian
  public static int bytesToInt(byte b1, byte b2, byte b3, byte b4)
  {
    // Takes b1 as the most significant byte, the opposite order from intToBytes: {1, 2, 3, 4}
    // gives 0x01020304 = 16909060, so bytes from intToBytes must be passed in reverse to get the
    // value back.
    bytesToIntLock.lock();
    bytesToIntLock.unlock();
    return (b1 & 0xFF) << 24 | (b2 & 0xFF) << 16 | (b3 & 0xFF) << 8 | b4 & 0xFF;
  }

  public static int bytesToShort(byte high, byte low)
  {
    // Unsigned result from 0 to 65535; for example 0x01 and 0xFF give 511.
    bytesToShortLock.lock();
    bytesToShortLock.unlock();
    return (high & 0xFF) << 8 | low & 0xFF;
  }

  /**
   * Wi-Fi wins when available: its address arrives as a little-endian int, so intToBytes puts it
   * in network order. Otherwise every non-loopback IPv4 address of every interface is copied in
   * turn, so the last one found stays in localIp.
   */
  final void updateLocalIp()
  {
    ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo wifiInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
    NetworkInfo mobileInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
    if (wifiInfo.isAvailable())
    {
      System.arraycopy(intToBytes(((WifiManager) getSystemService(Context.WIFI_SERVICE)).getConnectionInfo().getIpAddress()), 0, localIp, 0, 4);
      return;
    }
    if (mobileInfo.isAvailable())
    {
      try
      {
        Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
        while (interfaces.hasMoreElements())
        {
          Enumeration<InetAddress> addresses = interfaces.nextElement().getInetAddresses();
          while (addresses.hasMoreElements())
          {
            InetAddress address = addresses.nextElement();
            if ((address.isLoopbackAddress()) || (!(address instanceof Inet4Address)))
              continue;
            System.arraycopy(address.getAddress(), 0, localIp, 0, 4);
          }
        }
      }
      catch (SocketException e)
      {
      }
    }
  }

  private static File[] toFiles(String[] paths)
  {
    File[] files = new File[paths.length];
    for (int index = 0; index < paths.length; index++)
      files[index] = new File(paths[index]);
    return files;
  }

  /**
   * Only existing regular files count; a directory at one of the paths does not make the result
   * true.
   */
  private static boolean anyFileExists(File... files)
  {
    boolean found = false;
    for (File file : files)
    {
      if ((file != null) && (file.exists()) && (file.isFile()))
      {
        found = true;
        break;
      }
    }
    return found;
  }

  /**
   * Tapping opens Tabmain when a main or tab client is bound and Splash otherwise; types 0 and 1
   * show the message text, 2 shows the warning, other types keep the previous text. ID 0 on the
   * badge manager replaces any earlier badge notification.
   */
  public static void showNotification(int type)
  {
    Intent intent;
    if ((tabBound) || (mainBound))
      intent = new Intent(serviceContext, Tabmain.class);
    else
      intent = new Intent(serviceContext, Splash.class);
    PendingIntent pendingIntent = PendingIntent.getActivity(serviceContext, 0, intent, 0);
    notificationBuilder.setContentIntent(pendingIntent);
    if ((type == 0) || (type == 1))
      notificationBuilder.setContentText("Message received !");
    else if (type == 2)
      notificationBuilder.setContentText("Warning ! Please check new installed app");
    badgeNotificationManager.notify(0, notificationBuilder.getNotification());
  }

  // Keeps the device awake for up to three minutes while a session is active
  public static void acquireWakeLock()
  {
    // Runs on a new thread. A second call while a lock is held only resets wakeMinutes, extending
    // the hold; the loop checks once a minute and releases early as soon as callState drops to 1
    // or below.
    new Thread(new Runnable()
    {
      @Override
      @SuppressLint("Wakelock")
      public final void run()
      {
        if (!cs.wakeLockRunning)
        {
          cs.wakeMinutes = 0;
          cs.wakeLockRunning = true;
          try
          {
            cs.powerManager = ((PowerManager) cs.serviceContext.getSystemService(Context.POWER_SERVICE));
            cs.wakeLock = cs.powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "My_wake_cs");
            cs.wakeLock.acquire();
            while (cs.wakeMinutes < 3)
            {
              Thread.sleep(60000L);
              if (cs.callState <= 1)
                break;
              cs.wakeMinutes = cs.wakeMinutes + 1;
            }
          }
          catch (Exception e)
          {
          }
          try
          {
            if (cs.wakeLock.isHeld())
              cs.wakeLock.release();
          }
          catch (Exception e)
          {
          }
          cs.wakeLockRunning = false;
        }
        else
        {
          cs.wakeMinutes = 0;
        }
      }
    }).start();
  }

  /**
   * Marks the session running and has udp start the call with the current peer.
   */
  public static void beginCall()
  {
    callState = 3;
    udp.startCall(peerNumber);
  }

  /**
   * Marks the session running and, when a udp worker and handler exist, asks it with code 21 to
   * call the current peer.
   */
  public static void requestCall()
  {
    callState = 3;
    if (udpWorker != null)
    {
      if ((udpHandler = udp.getHandler()) != null)
        sendToHandler(udpHandler, 21, peerNumber, "");
    }
  }

  // CRC-16 lookup table
  private static void initCrcTable()
  {
    for (int index = 0; index < 256; index++)
    {
      // Each index is shifted into the high byte, then eight MSB-first rounds shift left, XORing
      // in the polynomial whenever the top bit was set.
      short value = (short) ((short) index << 8);
      for (int bit = 0; bit < 8; bit++)
      {
        // Masking with 0x8000 tests the top bit even though the short value is negative when that
        // bit is set.
        if ((value & 0x8000L) > 0L)
          value = (short) (value << 1 ^ crcPolynomial);
        else
          value <<= 1;
      }
      crcTable[index] = value;
    }
  }

  /**
   * Table-driven MSB-first CRC-16 over length bytes from offset, starting from the caller's crc
   * value; the result is returned high byte first. With length 0 the starting value comes back,
   * for example 0 gives {0, 0}.
   */
  public static byte[] crc16(int crc, byte[] data, int offset, int length)
  {
    crcLock.lock();
    byte[] result = new byte[2];
    int count = 0;
    while (count < length)
    {
      // The table index is the high byte of the running value XORed with the next data byte, kept
      // to 0..255.
      short index = (short) (((short) (crc >> 8) ^ data[offset]) & 0xFF);
      crc = (short) (crcTable[index] ^ crc << 8);
      count++;
      offset++;
    }
    result[0] = ((byte) (crc >> 8));
    result[1] = ((byte) (crc & 0xFF));
    crcLock.unlock();
    return result;
  }

  /**
   * Same load as in onCreate: p1Bytes changes only when the stored hex string is longer than one
   * character.
   */
  private static void loadP1Key()
  {
    p1Hex = serviceContext.getSharedPreferences("preferencecoder", 0).getString("p1", "");
    if (p1Hex.length() > 1)
      p1Bytes = Aes.hexToBytes(p1Hex);
  }

  private boolean isAllowedLocale()
  {
    String iso3Country = getResources().getConfiguration().locale.getISO3Country();
    String country = getResources().getConfiguration().locale.getCountry();
    return (!iso3Country.equals("KOR")) || (!country.equals("KP"));
  }

  /**
   * Returns 0 when the package is not found, which makes case 200 skip the version comparison.
   */
  private int getAppVersionCode()
  {
    PackageManager packageManager = getPackageManager();
    try
    {
      PackageInfo packageInfo = packageManager.getPackageInfo("kr.eltaria.coder", 0);
      if (packageInfo != null)
        return packageInfo.versionCode;
    }
    catch (PackageManager.NameNotFoundException e)
    {
    }
    return 0;
  }

  /**
   * Fans messages out to audio clients: 54 passes arg1, 200 is answered with 201 and the own
   * number. finishBroadcast runs even when the count is 0 because it must pair with every
   * beginBroadcast, and exceptions are caught per client so one dead client does not stop the
   * rest.
   */
  final class AudioBroadcastCallback
    implements Handler.Callback
  {
    @Override
    public final boolean handleMessage(Message message)
    {
      int count = cs.audiCallbacks.beginBroadcast();
      if (count > 0)
      {
        for (int index = 0; index < count; index++)
        {
          try
          {
            switch (message.what)
            {
            case 54:
              cs.audiCallbacks.getBroadcastItem(index).onMessage(54, message.arg1);
              break;
            case 200:
              cs.audiCallbacks.getBroadcastItem(index).onMessage(201, cs.myNumber);
              break;
            default:
              break;
            }
          }
          catch (Exception e)
          {
          }
        }
      }
      cs.audiCallbacks.finishBroadcast();
      return true;
    }
  }

  /**
   * Keeps a process-wide unread count and sends it, with the package and class names, in a
   * launcher badge broadcast on every change.
   */
  public static class BadgeCount
  {
    public static int count = 0;

    public static void incrementBadge(Context context)
    {
      count++;
      sendBadgeUpdate(context);
    }

    private static void resetBadge(Context context)
    {
      count = 0;
      sendBadgeUpdate(context);
    }

    private static void sendBadgeUpdate(Context context)
    {
      Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
      intent.putExtra("badge_count", count);
      intent.putExtra("badge_count_package_name", "kr.eltaria.coder");
      intent.putExtra("badge_count_class_name", context.getPackageName() + "cs");
      context.sendBroadcast(intent);
    }
  }

  /**
   * Delivers only codes 8, 33 and 408 to incoming-call screens, and only once the own number is
   * known.
   */
  final class ReceiverBroadcastCallback
    implements Handler.Callback
  {
    @Override
    public final boolean handleMessage(Message message)
    {
      int count = cs.rcvCallbacks.beginBroadcast();
      if (count > 0)
      {
        for (int index = 0; index < count; index++)
        {
          try
          {
            switch (message.what)
            {
            case 8:
            case 33:
            case 408:
              if (cs.myNumber > 0)
                cs.rcvCallbacks.getBroadcastItem(index).onMessage(message.what, message.arg1);
              break;
            default:
              break;
            }
          }
          catch (RemoteException e)
          {
          }
        }
      }
      cs.rcvCallbacks.finishBroadcast();
      return true;
    }
  }

  /**
   * Passes every uncaught exception straight on to the handler saved in onCreate.
   */
  final class CrashHandler
    implements Thread.UncaughtExceptionHandler
  {
    @Override
    public final void uncaughtException(Thread thread, Throwable throwable)
    {
      cs.this.defaultHandler.uncaughtException(thread, throwable);
    }
  }

  /**
   * Delivers only code 78 to preference clients, with 0 as the argument.
   */
  final class PrefBroadcastCallback
    implements Handler.Callback
  {
    @Override
    public final boolean handleMessage(Message message)
    {
      int count = cs.prefCallbacks.beginBroadcast();
      if (count > 0)
      {
        for (int index = 0; index < count; index++)
        {
          try
          {
            switch (message.what)
            {
            case 78:
              cs.prefCallbacks.getBroadcastItem(index).onMessage(message.what, 0);
              break;
            default:
              break;
            }
          }
          catch (Exception e)
          {
          }
        }
      }
      cs.prefCallbacks.finishBroadcast();
      return true;
    }
  }

  /**
   * Delivers 78 as is, and answers 201 with code 200 and the own number when it is positive.
   */
  final class SpPaBroadcastCallback
    implements Handler.Callback
  {
    @Override
    public final boolean handleMessage(Message message)
    {
      int count = cs.spPaCallbacks.beginBroadcast();
      if (count > 0)
      {
        for (int index = 0; index < count; index++)
        {
          try
          {
            switch (message.what)
            {
            case 78:
              cs.spPaCallbacks.getBroadcastItem(index).onMessage(78, 0);
              break;
            case 201:
              if (cs.myNumber > 0)
                cs.spPaCallbacks.getBroadcastItem(index).onMessage(200, cs.myNumber);
              break;
            default:
              break;
            }
          }
          catch (Exception e)
          {
          }
        }
      }
      cs.spPaCallbacks.finishBroadcast();
      return true;
    }
  }

  /**
   * For codes 200, 251 and 412 tab clients get onStatus with the own number rather than arg1, and
   * only when that number is positive.
   */
  final class TabBroadcastCallback
    implements Handler.Callback
  {
    @Override
    public final boolean handleMessage(Message message)
    {
      int count = cs.tabCallbacks.beginBroadcast();
      if (count > 0)
      {
        for (int index = 0; index < count; index++)
        {
          try
          {
            switch (message.what)
            {
            case 200:
            case 251:
            case 412:
              if (cs.myNumber > 0)
                cs.tabCallbacks.getBroadcastItem(index).onStatus(message.what, cs.myNumber);
              break;
            default:
              break;
            }
          }
          catch (RemoteException e)
          {
          }
        }
      }
      cs.tabCallbacks.finishBroadcast();
      return true;
    }
  }

  /**
   * Delivers the listed codes to main clients with arg1 and the string payload; 200 carries the
   * own number and user key, 251 an empty string. With no registered callbacks, mainBound is
   * cleared so later cases stop forwarding.
   */
  public static class MainBroadcastCallback
    implements Handler.Callback
  {
    @Override
    public boolean handleMessage(Message message)
    {
      int count = cs.mainCallbacks.beginBroadcast();
      if (count > 0)
      {
        for (int index = 0; index < count; index++)
        {
          try
          {
            switch (message.what)
            {
            case 5:
            case 8:
            case 13:
            case 14:
            case 31:
            case 32:
            case 33:
            case 34:
            case 35:
            case 36:
            case 37:
            case 38:
            case 44:
            case 45:
            case 46:
            case 49:
            case 56:
            case 57:
            case 60:
            case 83:
            case 94:
            case 253:
            case 254:
            case 408:
            case 409:
            case 410:
            case 411:
            case 412:
            case 420:
            case 453:
              cs.mainCallbacks.getBroadcastItem(index).onResult(message.what, message.arg1, (String) message.obj);
              break;
            case 200:
              if (cs.myNumber > 0)
                cs.mainCallbacks.getBroadcastItem(index).onResult(message.what, cs.myNumber, cs.userKey);
              break;
            case 251:
              cs.mainCallbacks.getBroadcastItem(index).onResult(message.what, message.arg1, "");
              break;
            default:
              break;
            }
          }
          catch (RemoteException e)
          {
          }
        }
      }
      else
      {
        cs.mainBound = false;
      }
      cs.mainCallbacks.finishBroadcast();
      return true;
    }
  }

  /**
   * Waits for connectivity, resolves the server address when not done yet, and posts 801 so
   * mainMsgHandler starts TcpThreads on its own thread. Every lookup failure clears
   * netChangeRunning and schedules the reconnect alarm.
   */
  public class NetChangeThread extends Thread
  {
    @Override
    public void run()
    {
      try
      {
        if (!cs.netChangeRunning)
        {
          cs.netChangeRunning = true;
          cs.this.stopTcpThread();
          // Wait at least three seconds and until a network is up
          while ((cs.netWaitSeconds < 3) || (!cs.networkAvailable))
          {
            // With the counter reset to 0 and a network already up, this takes three one-second
            // sleeps, about 3 s, before continuing.
            Thread.sleep(1000L);
            cs.netWaitSeconds++;
          }
          if (!cs.serverResolved)
          {
            URL url;
            try
            {
              // The lookup URL comes from a system property with a built-in default.
              url = new URL(System.getProperty("kr.eltaria.coder.lookup", "http://www.vendor.example/tcpipaddr.txt"));
            }
            catch (MalformedURLException e)
            {
              cs.netChangeRunning = false;
              cs.this.scheduleReconnect();
              return;
            }
            String address;
            try
            {
              URLConnection connection = url.openConnection();
              connection.connect();
              byte[] buffer = new byte[256];
              // A single read of up to 256 bytes, trimmed and then resolved as a host name or
              // literal address.
              new BufferedInputStream(connection.getInputStream()).read(buffer);
              address = new String(buffer).trim();
            }
            catch (IOException e)
            {
              cs.netChangeRunning = false;
              cs.this.scheduleReconnect();
              return;
            }
            try
            {
              cs.serverAddress = InetAddress.getByName(address);
            }
            catch (UnknownHostException e)
            {
              cs.netChangeRunning = false;
              cs.this.scheduleReconnect();
              return;
            }
            cs.serverResolved = true;
          }
          cs.sendToHandler(cs.this.mainMsgHandler, 801, 0, "");
          return;
        }
      }
      catch (InterruptedException e)
      {
      }
    }
  }

  /**
   * Alternative connection path that waits a random 10 to 70 seconds after stopping the TCP
   * thread, then does the same lookup and 801 post as NetChangeThread.
   */
  public class ReconnectThread extends Thread
  {
    private ReconnectThread()
    {
    }

    @Override
    public void run()
    {
      if (!cs.reconnectRunning)
      {
        cs.reconnectRunning = true;
        cs.this.stopTcpThread();
        long delay = (int) (Math.random() * 60000.0D) + 10000;
        try
        {
          Thread.sleep(delay);
        }
        catch (InterruptedException e)
        {
        }
        if (!cs.serverResolved)
        {
          URL url;
          try
          {
            url = new URL(System.getProperty("kr.eltaria.coder.lookup", "http://www.vendor.example/tcpipaddr.txt"));
          }
          catch (MalformedURLException e)
          {
            // On each failure a reconnect alarm is scheduled; reconnectRunning is only cleared by
            // case 801.
            cs.this.scheduleReconnect();
            return;
          }
          String address;
          try
          {
            URLConnection connection = url.openConnection();
            connection.connect();
            byte[] buffer = new byte[256];
            new BufferedInputStream(connection.getInputStream()).read(buffer);
            address = new String(buffer).trim();
          }
          catch (IOException e)
          {
            cs.this.scheduleReconnect();
            return;
          }
          try
          {
            cs.serverAddress = InetAddress.getByName(address);
          }
          catch (UnknownHostException e)
          {
            cs.this.scheduleReconnect();
            return;
          }
          cs.serverResolved = true;
        }
        cs.sendToHandler(cs.this.mainMsgHandler, 801, 0, "");
      }
    }
  }
}
