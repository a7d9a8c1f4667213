/*
 * Runs the UDP side of a peer-to-peer call on Android. A socket thread receives datagrams and
 * dispatches them by length and type byte, while short-lived worker threads do the sending:
 * control packets to a server, probes to the peer's public and local endpoints or a relay, a key
 * packet, pending text messages and keep-alives. EventHandler takes numbered messages that drive a
 * call from linkState 3 (control sent) through 4 (reply received) to 5 (peer acked), then through
 * key exchange (450, 451) to audio start and teardown, and it reports back to the UI handler with
 * numbered messages. Almost all state is static and shared with fields of cs, and each worker is
 * restarted by a start helper that interrupts its predecessor. A sensor listener fills an integer
 * table from motion readings and turns it into deckey, which the callState 3 side sends during key
 * exchange.
 */
package kr.eltaria.coder;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

public class udp {
    static {
        try {
            // Loads the native library before any native method can be used. Every Throwable is
            // swallowed, so a missing library only shows up later, as an UnsatisfiedLinkError on
            // the first native call. The one-second sleep blocks whichever thread first
            // initialises the class.
            System.loadLibrary("allspeexopus");
            try { Thread.sleep(1000); } catch (InterruptedException e) {}
        } catch (Throwable e) {}
    }

    static AssetManager assetManager;
    /**
     * Equals the 82-byte voice datagram length that the socket loop accepts and the size of
     * outgoingAudio and incomingAudio.
     */
    static final int PACKET_SIZE = 82;
    private static Handler uiHandler;
    /**
     * Each worker field holds the wrapping Thread created by its start helper, so interrupt() and
     * isInterrupted() on it reach the thread that actually runs the worker's run().
     */
    private static Thread socketThread,sendThread,resendThread,keepAliveThread,messageThread,connThread,incomingThread,keyLoadThread;
    public static Thread.UncaughtExceptionHandler defaultExceptionHandler;
    private static int receivedLength;
    static List<DatagramPacket> packetBuffer = Collections.synchronizedList(new ArrayList<DatagramPacket>());
    /**
     * Backs cs.receivePacket. DatagramSocket.receive truncates a datagram longer than these 1000
     * bytes.
     */
    private static byte[] receiveBuffer = new byte[1000];
    static final Object lockObj = new Object();
    static EventHandler eventHandler;
    private static DatagramPacket keepAlivePacket = null;
    private static String port2 ="";
    private static String port3 = "";
    /**
     * Scratch Message shared by all senders; it is written only inside sendToHandler, under
     * sendLock.
     */
    private static Message message;
    /**
     * Layout of every 10-byte ack: byte 0 is the code, bytes 1..4 the value and bytes 6..9 our own
     * number. The array is reused by each sendAckPacket call.
     */
    static byte[] ackBytes = new byte[10];
    private static Context context;
    private static final ReentrantLock keepAliveLock = new ReentrantLock();
    private static final ReentrantLock connectLock = new ReentrantLock();
    private static boolean keepAliveActive = false;
    private static byte[] keepAliveBuf = new byte[10];
    private static final ReentrantLock messageLock = new ReentrantLock();
    /**
     * Counts idle or retry passes in SendMessageThread. The socket loop resets it to 0 when the
     * peer's message arrives or when the link reaches state 5, which restarts the thread's give-up
     * count.
     */
    private static int retryCount;
    /**
     * Set by recheckcallend when the stored call seconds are used up. CheckcallThread polls it to
     * hang up, and add_item_ml clears it when timing starts.
     */
    static boolean callEnded = false;
    private static final ReentrantLock callTimerLock = new ReentrantLock();
    /**
     * True while a CheckcallThread is responsible for the call. The socket loop starts a new
     * checker only when it is false, and the teardown paths clear it so that the running checker's
     * loop exits.
     */
    private static boolean callTimerRunning = false;
    /**
     * Voice frames received since the last 5-second check. If it is still zero at a check, the
     * peer has gone silent.
     */
    private static int audioPacketCount;
    private static final ReentrantLock registerLock = new ReentrantLock();
    /**
     * 300-byte key packet built in handler case 450. Byte 0 is 0x06, byte 1 is deckey.length -
     * 256, bytes 2..5 hold our own number, bytes 6..9 the peer number, and deckey follows from
     * byte 10. ResendThread sends it repeatedly.
     */
    private static byte[] keyPacket = new byte[300];
    /**
     * Set when the peer's 0x07 reply has been processed; ResendThread stops resending once it sees
     * true.
     */
    private static boolean keyExchanged = false;
    private static int audio_sr = 24000;
    private static int frameSamples = 480;
    private static int mBufferSize =960;
    private static int aout_length = 962;
    /**
     * Backs outPacket, so n1 only has to copy a frame into it before sending.
     */
    private static byte[] outgoingAudio = new byte[82];
    private static byte[] incomingAudio = new byte[82];
    private static AudioManager mAudioManager = null;
    private static AudioRecord mAudioRecord = null;
    private static AudioTrack mTrack = null;
    /**
     * Set by unregistersensor from the filled sensor table. It stays null until the table has
     * filled once, and case 450 needs it non-null on the callState 3 side.
     */
    static byte[] deckey = null;
    /**
     * Holds the first 24 bytes of the control message passed to handler cases 22 and 31.
     */
    private static byte[] controlbuf = new byte[24];
    private static final ReentrantLock keyLoadLock = new ReentrantLock();
    private static ReentrantLock sendLock = new ReentrantLock();
    /**
     * Next cs.intTable slot to fill. registerSensor and unregistersensor both reset it to 0.
     */
    private static int tableIndex;
    static NwState nwState;
    static long call_timer;
    /**
     * Epoch second at which callState 2 timing started. A value of 0 means no timing is in
     * progress, and add_item then does nothing.
     */
    static long calltime_start;
    /**
     * 82-byte voice datagram to the peer. It is created only when the link reaches state 5, so n1
     * must not run before then.
     */
    static DatagramPacket outPacket;
    private static int sampleRate;
    /**
     * Chosen by selectSampleRate: 0 = 24000, 1 = 48000, 2 = 16000, 3 = 12000 Hz. Handlers 451 and
     * 455 pass it to the native audio setup.
     */
    private static int sampleRateIndex;
    /**
     * Bit set of the recording rates this device accepts: 1 = 24000, 2 = 48000, 4 = 16000 and 8 =
     * 12000 Hz. It is sent in byte 4 of every probe and 0x05 ack, so each side can pick a rate
     * both support.
     */
    private static byte codecMask = 0;
    private static SensorManager sensorManager = null;
    private static Sensor accelerometer,gyroscope,magnetometer ;
    private static ReentrantLock socketLock;
    /**
     * True between a successful c1 and c2 start and the s3 call on teardown. It keeps audio from
     * being started twice and keeps s3 from being called when nothing was started.
     */
    private static boolean audioRunning = false;

    public  static native void init_ndk();
    /**
     * unregistersensor calls it with the filled table and 3, and the result becomes deckey.
     */
    public native static byte[] r1(int[] a_9_select,int ims_check);

    @Override
    protected void finalize() throws Throwable {
        // Closes the static socket whenever any udp instance is finalized. A SocketThread blocked
        // in receive then leaves its loop through the SocketException path.
        cs.udpSocket.close();
        super.finalize();
    }
    /**
     * Uses in this class: KeyLoadThread splits basic_init's result at byte 270,
     * redecodeStoredMessages passes cs.p2Bytes and a stored row to basic_tcp_2, and the socket
     * loop turns 256 received bytes into message text with text_2.
     */
    public static native byte[] basic_init(byte [] key);
    public static native byte[] basic_tcp_1(byte [] txt_picked,byte [] key);
    public static native byte[] basic_tcp_2(byte [] str2,byte [] key);
    public static native byte[] text_2(byte [] c);

    /**
     * Must run on a thread that has a Looper, because EventHandler uses Handler's default
     * constructor and binds to the current thread's looper. uiHandler and context are stored
     * before detectSampleRates and registerSensor run, since the first posts to uiHandler and the
     * second reads context.
     */
    public udp(Handler handler, Context context_) {
        //Catch uncaught exception
        defaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        // The replacement handler only forwards to the previous default, so crash handling stays
        // as it was.
        Thread.setDefaultUncaughtExceptionHandler(new UncaughtHandler());

        uiHandler = handler;
        udp.context = context_;
        eventHandler = new EventHandler(this);

        try { Thread.sleep(1000); } catch (InterruptedException e) {}
        init_ndk();

        // Returns at once when codecMask already holds bits from an earlier instance, because the
        // field is static.
        detectSampleRates();
        nwState = new NwState(context_);
        registerSensor();
        cs.callAccepted = false;
    }
    /**
     * Lets other components post numbered messages to EventHandler. It returns null until the
     * constructor has run once.
     */
    public static Handler getHandler() {
        return eventHandler;
    }
    final class UncaughtHandler implements Thread.UncaughtExceptionHandler {
        public void uncaughtException(Thread thread, Throwable ex) {
            defaultExceptionHandler.uncaughtException(thread, ex);
        }
    }
    /**
     * Tries to reach the peer after handler case 22/31 has stored the peer's public and local
     * endpoints. It probes those endpoints, then, depending on speakerMode, either reports failure
     * at once or waits for a relay and probes that. It detects success only by polling
     * cs.linkState for 5 or 1; the socket loop sets 5 on the peer's 0x05 ack.
     */
    private static final class ConnectToPeerThread extends Thread {
        byte []directProbe = new byte[16];
        byte []relayProbe = new byte[16];
        public void run() {
            int connection = nwState.getConnectionQuality();
            // Direct probing is skipped only when speakerMode is not 105, callState is 2 and
            // getConnectionQuality() returns 1. Every other combination probes.
            if(cs.speakerMode == 105 || cs.callState != 2 || connection!= 1) {
                try{
                    DatagramPacket p2 = new DatagramPacket(directProbe, directProbe.length, cs.publicAddress, cs.publicPort);
                    // Runs up to 7 rounds, each sending one probe to the public endpoint and one
                    // to the local endpoint 500 ms apart: at most 14 probes over about 7 s. A
                    // round ends the loop early once the link is up or a relay is reachable.
                    for (int n = 0; n < 7; n++) {
                        try {
                            // Probe layout: bytes 2..3 are 0x10 0x04, byte 4 is our codecMask,
                            // bytes 8..11 our own number and bytes 12..15 cs.controlPeer. The
                            // receiving socket loop reads byte 3 as the type and bytes 12..15 as
                            // the addressee. The probe is rebuilt every round so it carries the
                            // current controlPeer.
                            Arrays.fill(directProbe, (byte) 0);
                            directProbe[2] = 0x10;
                            directProbe[3] = 0x04;
                            directProbe[4] = codecMask;
                            System.arraycopy(cs.myNumberBytes, 0, directProbe, 8, 4);
                            System.arraycopy(cs.intToBytes(cs.controlPeer), 0, directProbe, 12, 4);
                            // The two bytes cs.crc16 returns for the rest of the packet go into
                            // bytes 0 and 1. The receiver repeats the same call and drops the
                            // probe on a mismatch.
                            byte[] crc = cs.crc16(0, directProbe, 2, 14);
                            directProbe[0] = crc[0];
                            directProbe[1] = crc[1];

                            p2.setAddress(cs.publicAddress);
                            p2.setPort(cs.publicPort);
                            sendUDP(p2);
                            Thread.sleep(500);
                            p2.setAddress(cs.localPeerAddress);
                            p2.setPort(cs.localPeerPort);
                            sendUDP(p2);
                            Thread.sleep(500);
                            if (cs.linkState == 5 || cs.linkState == 1 || cs.relayReachable) {
                                break;
                            }
                        } catch (InterruptedException e) {

                        }
                    }
                }catch(Exception e){}
            }
            // With speakerMode 105 there is no relay fallback. If the link is not up, the
            // callState 2 side posts 7 and marks a pending disconnect for this peer, and any other
            // state posts 409.
            if (cs.speakerMode == 105) {
                if(cs.callState == 2) {
                    if (cs.linkState == 5 || cs.linkState == 1) {

                    } else {
                        sendToHandler(uiHandler, 7, cs.peerNumber, "");
                        cs.pendingDisconnect = true;
                        cs.callOption = cs.peerNumber;
                    }
                }
                else {
                    if (cs.linkState == 5 || cs.linkState == 1) {

                    } else {
                        sendToHandler(uiHandler, 409, cs.peerNumber, "");
                    }
                }
            }
            else{
                if (cs.linkState == 5 || cs.linkState == 1) {

                } else {
                    // counter limits the wait for a relay to 26 passes of 200 ms, about 5.2 s.
                    // noticeCountdown repeats the calling notice every 10 passes, or 2 s.
                    int counter =0;
                    int noticeCountdown = 0;
                    InetAddress relayIp = null;
                    while ( cs.linkState != 5 && cs.linkState != 1) {
                        if(cs.relayReachable) {
                            // The relay's IPv4 address comes from cs.packetHeader bytes 8..11.
                            // directProbe is no longer used for probing at this point, so it is
                            // reused as the 4-byte address holder.
                            directProbe = new byte[]{cs.packetHeader[8], cs.packetHeader[9], cs.packetHeader[10], cs.packetHeader[11]};
                            try {
                                relayIp = InetAddress.getByAddress(directProbe);
                            } catch (UnknownHostException e) {
                            }
                            // This port is little-endian: byte 5 is the high byte and byte 4 the
                            // low. Example: bytes 4 and 5 = 0x90, 0x1F give 0x1F90 = 8080.
                            int relayPort = ((cs.packetHeader[5] & 0xFF) << 8) | (cs.packetHeader[4] & 0xFF);
                            try
                            {
                                // Uses the same 16-byte probe layout and check bytes as the direct
                                // probes, addressed to the relay endpoint instead.
                                DatagramPacket dp = new DatagramPacket(relayProbe, relayProbe.length, relayIp, relayPort);
                                Arrays.fill(relayProbe, (byte) 0);
                                relayProbe[2] = 0x10;
                                relayProbe[3] = 0x04;
                                relayProbe[4] = codecMask;
                                System.arraycopy(cs.myNumberBytes, 0, relayProbe, 8, 4);
                                System.arraycopy(cs.intToBytes(cs.controlPeer), 0, relayProbe, 12, 4);
                                byte[] crc = cs.crc16(0, relayProbe, 2, 14);
                                relayProbe[0] = crc[0];
                                relayProbe[1] = crc[1];
                                dp.setAddress(relayIp);
                                dp.setPort(relayPort);
                                // Sends three probes 100 and 200 ms apart, then up to 6 more with
                                // growing gaps of 700, 1900, 3100, 4300, 5500 and 6700 ms (22.2 s
                                // in all). It stops as soon as the link comes up.
                                sendUDP(dp);
                                Thread.sleep(100);
                                sendUDP(dp);
                                Thread.sleep(200);
                                sendUDP(dp);
                                Thread.sleep(200);

                                int sleepInterval = 700;
                                for(int m = 0; m < 6; m++) {
                                    sendUDP(dp);
                                    Thread.sleep(sleepInterval);
                                    if (cs.linkState == 5 || cs.linkState == 1) {break;}
                                    sleepInterval = sleepInterval + 1200;
                                }
                                // A relay attempt is final: the thread returns after it whether or
                                // not the link came up, reporting 7 or 409 only when it did not.
                                if (cs.linkState != 5 && cs.linkState != 1) {
                                    if(cs.callState == 2) {
                                        //no call response
                                        sendToHandler(uiHandler, 7, cs.peerNumber, "");
                                    }
                                    else {
                                        sendToHandler(uiHandler, 409, cs.peerNumber, "");
                                    }
                                }
                                return;
                            }catch(Exception e){return;}
                        }else {
                            // Only the callState 2 side shows the calling notice. It prefers the
                            // TcpThreads handler (code 101) and falls back to the UI handler (code
                            // 801) when that handler is null.
                            if (cs.callState == 2 && noticeCountdown == 0) {
                                //display calling message to app ui
                                Handler tcpHandler = TcpThreads.getHandler();
                                if (tcpHandler != null) {
                                    sendToHandler(tcpHandler, 101, cs.peerNumber, "");
                                } else {
                                    sendToHandler(uiHandler, 801, cs.peerNumber, "");
                                }
                                noticeCountdown = 10;
                            }
                            try {
                                Thread.sleep(200);
                            } catch (InterruptedException e) {
                            }
                            noticeCountdown = noticeCountdown - 1;
                            // Once the counter reaches 25 without a relay, failure is reported as
                            // after a relay attempt: 7 for callState 2, otherwise 409.
                            if (counter >= 25) {
                                if(cs.callState == 2) {
                                    sendToHandler(uiHandler, 7, cs.peerNumber, "");
                                }
                                else {
                                    sendToHandler(uiHandler, 409, cs.peerNumber, "");
                                }
                                return;
                            }
                            counter=counter+1;
                        }
                    }
                }
            }
        }
    }

    /**
     * Fills the shared 24-byte cs.sendHeader, which SocketThread wrapped in cs.sendPacket
     * addressed to the server, so the socket thread must have run first. Byte 3 holds the code,
     * bytes 6..7 the local port, 12..15 the local IP, 16..19 the target peer and 20..23 our own
     * number, with check bytes in 0..1. A new SendManager then sends it; it waits on connectLock
     * until the interrupted one has let go.
     */
    private static void sendControlPack(int code, int peer) {
        Arrays.fill(cs.sendHeader, (byte) 0);
        cs.sendHeader[3] = (byte) code;
        System.arraycopy(cs.localPort, 0, cs.sendHeader, 6, 2);
        System.arraycopy(cs.localIp, 0, cs.sendHeader, 12, 4);
        System.arraycopy(cs.intToBytes(peer), 0, cs.sendHeader, 16, 4);
        System.arraycopy(cs.myNumberBytes, 0, cs.sendHeader, 20, 4);
        byte[] crc = cs.crc16(0, cs.sendHeader, 2, 22);
        cs.sendHeader[0] = crc[0];
        cs.sendHeader[1] = crc[1];
        if (sendThread != null && sendThread.isAlive()) {
            sendThread.interrupt();
            sendThread = new Thread(new SendManager());
            sendThread.start();
        } else {
            sendThread = new Thread(new SendManager());
            sendThread.start();
        }
    }
    /**
     * Returns true only when cs.networkAvailable is set and the send completed. ResendThread and
     * SendMessageThread restart themselves when it returns false. A SocketException, as from a
     * closed socket, is dropped silently, while other I/O errors are printed.
     */
    private static boolean sendUDP(DatagramPacket packet) {
        boolean done=false;
        try {
            if (cs.networkAvailable) {
                cs.udpSocket.send(packet);
                done = true;
            }
        } catch (SocketException e) {
        } catch (IOException e) {
            e.printStackTrace();
        }
        return done;
    }
    /**
     * The ack always goes to cs.peerAddress and cs.peerPort, which the socket loop sets from the
     * source of a 0x05 ack.
     */
    private static void sendAckPacket(byte code, int value) {
        Arrays.fill(ackBytes, (byte) 0);
        ackBytes[0] = code;
        System.arraycopy(cs.intToBytes(value), 0, ackBytes, 1, 4);
        System.arraycopy(cs.myNumberBytes, 0, ackBytes, 6, 4);
        DatagramPacket packet = new DatagramPacket(ackBytes, 10, cs.peerAddress, cs.peerPort);
        sendUDP(packet);
    }
    private static void stopSendThread() {
        if (sendThread != null && sendThread.isAlive()) sendThread.interrupt();
    }
    /**
     * Each start helper follows the same pattern: interrupt a live predecessor, then start a new
     * wrapper thread. The worker's own lock (connectLock, keepAliveLock, messageLock or
     * registerLock) makes the new run wait until the interrupted one has returned.
     */
    private static void startSendThread() {
        if (sendThread != null && sendThread.isAlive()) {
            sendThread.interrupt();
            sendThread = new Thread(new SendManager());
            sendThread.start();
        } else {
            sendThread = new Thread(new SendManager());
            sendThread.start();
        }
    }
    private static void stopKeepAliveThread() {
        if (keepAliveThread != null && keepAliveThread.isAlive()) keepAliveThread.interrupt();
    }
    private static void startKeepAliveThread() {
        if (keepAliveThread != null && keepAliveThread.isAlive()) {
            keepAliveThread.interrupt();
            keepAliveThread = new Thread(new KeepAliveThread());
            keepAliveThread.start();
        } else {
            keepAliveThread = new Thread(new KeepAliveThread());
            keepAliveThread.start();
        }
    }
    private static void stopMessageThread() {
        if (messageThread != null && messageThread.isAlive()) messageThread.interrupt();
    }

    private static void startMessageThread() {
        if (messageThread != null && messageThread.isAlive()) {
            messageThread.interrupt();
            messageThread = new Thread(new SendMessageThread());
            messageThread.start();
        } else {
            messageThread = new Thread(new SendMessageThread());
            messageThread.start();
        }
    }
    private static void stopConnectionThread() {
        if (connThread != null && connThread.isAlive()) connThread.interrupt();
    }

    private static void startConnectionThread() {
        if (connThread != null && connThread.isAlive()) {
            connThread.interrupt();
            connThread = new Thread(new ConnectToPeerThread());
            connThread.start();
        } else {
            connThread = new Thread(new ConnectToPeerThread());
            connThread.start();
        }
    }
    private static void add_item_ml() {
        // Call-time accounting runs only on the callState 2 side. It records the start second and
        // folds into codertwo3 any seconds recheckcallend added to codertwo4. Example: codertwo3 =
        // 20 and codertwo4 = 120 become codertwo3 = 140 and codertwo4 = 0.
        if (cs.callState != 2) {
            return;
        }
        else {
            cs.callLock.lock();
            // Cleared here so that a flag left over from the previous call cannot end the new call
            // at the first check.
            callEnded = false;
            call_timer = 0;
            if(cs.callState == 2) {
                calltime_start = System.currentTimeMillis() / 1000;
            } else {
                calltime_start = 0;
            }
            SharedPreferences prefkeys = context.getSharedPreferences("codertwo", Context.MODE_PRIVATE);
            int calltimear = prefkeys.getInt("codertwo3", 0);
            int cc = prefkeys.getInt("codertwo4", 0);
            if(cc > 0){
                SharedPreferences.Editor edit = prefkeys.edit();
                edit.putInt("codertwo3", calltimear + cc);
                edit.putInt("codertwo4", 0);
                edit.commit();
            }
            cs.callLock.unlock();
        }
    }
    private static void add_item() {
        // Ends the timing started by add_item_ml. calltime_start is set to 0 at the end, so later
        // calls do nothing until timing starts again. The elapsed seconds plus the carried
        // codertwo3 are split into whole minutes and a remainder, which becomes the new codertwo3.
        // Example: 130 s elapsed plus 20 carried = 150, so code 55 reports 2 minutes and 30 is
        // stored.
        if (calltime_start > 0) {
            long calltime_end = System.currentTimeMillis() / 1000;
            int elapsed = (int) (calltime_end - calltime_start);
            cs.callLock.lock();
            SharedPreferences prefkeys = context.getSharedPreferences("codertwo", Context.MODE_PRIVATE);
            int calltimear = elapsed + prefkeys.getInt("codertwo3", 0);
            int newMinutes = calltimear / 60;
            int newSeconds = calltimear - (newMinutes * 60);
            if (newMinutes > 0) {
                try {
                    Handler handler2 = TcpThreads.getHandler();
                    if (handler2 != null) {
                        sendToHandler(handler2, 55, newMinutes,"");
                    }
                } catch (Exception e) {
                }
            }
            SharedPreferences.Editor edit = prefkeys.edit();
            edit.putInt("codertwo3", newSeconds);
            edit.putInt("codertwo4", 0);
            // codertwo1 is charged only when codertwo2 equals codertwo1 + 1. The pair is rewritten
            // with the same relation, and any other pair reports 0. Example: 600/601 charged 2
            // minutes becomes 480/481, and code 57 carries 480 / 60 = 8.
            int totalseconds = prefkeys.getInt("codertwo1", 0);
            int cc = prefkeys.getInt("codertwo2", 0);
            cc = cc - 1;
            if (cc == totalseconds) {//callcounter
                totalseconds = totalseconds - (newMinutes * 60);
                if (totalseconds <= 0) {
                    totalseconds = 0;
                }
                edit.putInt("codertwo1", totalseconds);
                edit.putInt("codertwo2", totalseconds + 1);
            } else {
                totalseconds = 0;
            }
            edit.commit();
            calltime_start = 0;
            // Code 57 is posted only when the total differs from cs.sequence, so the same value is
            // reported once.
            if(cs.sequence != totalseconds ){
                sendToHandler(uiHandler, 57, (totalseconds/60),"");
                cs.sequence = totalseconds;
            }
            cs.callLock.unlock();
        }
    }
    //ends the call once the stored call seconds are used up
    private static void recheckcallend() {
        // Each call adds 60 to codertwo4. The end test uses add_item's pair rule for
        // codertwo1/codertwo2 and compares codertwo1 with codertwo3 + codertwo4. Example: with
        // codertwo1 = 120 and codertwo3 = 0, the second call makes codertwo4 = 120, and 120 <= 120
        // ends the call.
        if(cs.callState == 2) {
            cs.callLock.lock();
            SharedPreferences prefkeys = context.getSharedPreferences("codertwo", Context.MODE_PRIVATE);
            int calltimear = prefkeys.getInt("codertwo3", 0);
            int cc = prefkeys.getInt("codertwo4", 0);
            cc = cc + 60;
            SharedPreferences.Editor edit = prefkeys.edit();
            edit.putInt("codertwo4", cc);
            edit.commit();
            int totalseconds = prefkeys.getInt("codertwo1", 0);
            int totalcounter = prefkeys.getInt("codertwo2", 0);
            int currentcounter = totalcounter - 1;
            if (currentcounter == totalseconds) {
                if (totalseconds <= (calltimear + cc)) {
                    // add_item runs before the counters are reset, so the final elapsed time is
                    // still charged. callEnded then tells CheckcallThread to hang up.
                    add_item();
                    sendToHandler(uiHandler, 56, cs.peerNumber, "");

                    edit.putInt("codertwo1", 0);
                    edit.putInt("codertwo2", 1);//callcounter
                    edit.putInt("codertwo3", 0); //calltimear
                    edit.putInt("codertwo4", 0);
                    edit.commit();
                    callEnded = true;
                    calltime_start = 0;
                }
            }
            cs.callLock.unlock();
        }
    }
    private static void stopResendThread() {
        if (resendThread != null && resendThread.isAlive()) resendThread.interrupt();
    }

    private static void startResendThread() {
        if (resendThread != null && resendThread.isAlive()) {
            resendThread.interrupt();
            resendThread = new Thread(new ResendThread());
            resendThread.start();
        } else {
            resendThread = new Thread(new ResendThread());
            resendThread.start();
        }
    }
    public static native byte[] t1(byte [] c);
    public void n1(byte[] bytes) {
        // Copies one 82-byte frame into outgoingAudio, the buffer behind outPacket, and sends it.
        // If the copy throws for a null or shorter array, the previous frame's bytes are sent
        // again.
        try { System.arraycopy(bytes,0,outgoingAudio,0,82); } catch (Exception e) { }
        sendUDP(outPacket);
    }
    /**
     * In this class, c1's boolean result decides whether c2 runs and audioRunning is set in
     * handlers 451 and 455, and s3 is called on every teardown path that finds audioRunning true.
     */
    public static native boolean c1(int sampleRate,int aoutBufferSize);
    public static native void c2();
    public static native void i1(byte [] c);
    public static native void ipa(byte [] c,int len);
    public static native byte[] ipp(byte [] c,byte al);
    public static native void create_audio(int sr);
    public static native void createBufferQueueAudioPlayer(int sampleRate, int inBufferSize);
    public static native void s2();
    public static native void s3();
    private static void startKeyLoadThread() {
        if (keyLoadThread != null && keyLoadThread.isAlive()) {
            keyLoadThread.interrupt();
            keyLoadThread = new Thread(new KeyLoadThread());
            keyLoadThread.start();
        } else {
            keyLoadThread = new Thread(new KeyLoadThread());
            keyLoadThread.start();
        }
    }
    private static void redecodeStoredMessages() {
        // Re-encodes rows from getEncodingThreeMessages. The hex text in column 5 goes through
        // basic_tcp_2 with cs.p2Bytes, is decoded as trimmed UTF-8, passed through cs.aes.encrypt
        // and written back under the current key slot (2 when cs.userKey is set, else 1), with the
        // other columns passed back as read. Rows are left alone when cs.p2Bytes is 2 bytes or
        // shorter.
        MsgDBHandler db = MsgDBHandler.open(context);
        Cursor dbCursor = db.getEncodingThreeMessages();
        int keyslot = 0;
        if (cs.userKey.length() > 0) {
            keyslot = 2;
        } else {
            keyslot = 1;
        }
        if (dbCursor != null) {
            if (dbCursor.getCount() > 0) {
                dbCursor.moveToFirst();
                do {
                    long rowId = dbCursor.getLong(0);
                    int id = dbCursor.getInt(2);
                    int keyslotPh = dbCursor.getInt(3);
                    int keyslotMsg = dbCursor.getInt(4);
                    String time = dbCursor.getString(6);
                    String message = dbCursor.getString(5);
                    byte[] message_byte = Aes.hexToBytes(message);
                    if (cs.p2Bytes.length > 2) {
                        byte[] message_out_byte = basic_tcp_2(cs.p2Bytes, message_byte);
                        String msg = "";
                        try {
                            msg = new String(message_out_byte, "UTF-8").trim();
                        } catch (UnsupportedEncodingException e) {}
                        // If encrypt throws, message still holds the original hex text, and that
                        // is what gets written back.
                        try {
                            message = cs.aes.encrypt(msg);
                        } catch (Exception e) {}
                        db.updateMessage(rowId, keyslot, id, keyslotPh, keyslotMsg, message, time);
                    }
                } while (dbCursor.moveToNext());
            }
        }
        db.close();
    }
    public static void startCall(int peer) {
        // Sends control code 31. linkState 3 means a control reply is awaited, and answeredPeer is
        // one of the two senders that handler case 22/31 and the socket loop will accept.
        cs.answeredPeer = peer;
        cs.linkState = 3;
        stopSendThread();
        stopConnectionThread();
        stopKeepAliveThread();
        stopMessageThread();
        stopResendThread();
        sendControlPack(31, peer);
    }
    public static void stopCall(int peer) {
        // Clearing callTimerRunning makes a running CheckcallThread leave its loop at the next
        // check. Posts 75 for callState 2 and 409 otherwise.
        callTimerRunning = false;
        stopSendThread();
        stopConnectionThread();
        stopKeepAliveThread();
        stopMessageThread();
        stopResendThread();
        try {
            socketThread.interrupt();
            socketThread = null;
        } catch (Exception e) {}
        try {
            if(audioRunning){
                s3();
                audioRunning = false;
            }
        } catch (Exception e) {}
        if(cs.callState  == 2) {
            sendToHandler(uiHandler, 75, peer, "");
        }
        else {
            sendToHandler(uiHandler, 409, peer, "");
        }
    }
    /**
     * Must run before any control packet is sent, because the new SocketThread creates the socket,
     * cs.sendPacket and the local port bytes. The workers are stopped first because they send
     * through the socket being replaced.
     */
    public static void startSocketThread(){
        stopSendThread();
        stopConnectionThread();
        stopKeepAliveThread();
        stopMessageThread();
        stopResendThread();
        if (socketThread != null && socketThread.isAlive()) {
            try {
                socketThread.interrupt();
                socketThread = null;
            } catch (Exception e) {}
        }
        socketThread = new SocketThread();
        socketThread.start();
    }
    public static void startCalling(final int type, int peer) {
        // Re-registering the sensors restarts the table fill at slot 0, so a fresh deckey is built
        // for this call. Only types 2 and 20 post a UI code (26 or 27). The two sleeps block the
        // calling thread for 750 ms, which is the handler thread when this runs from case 2/20.
        registerSensor();
        try { Thread.sleep(500); } catch (InterruptedException e) {}
        cs.ringing = 1;
        cs.calledPeer = peer;
        cs.linkState = 3;
        stopSendThread();
        stopConnectionThread();
        stopKeepAliveThread();
        stopMessageThread();
        stopResendThread();
        sendControlPack(2, peer);
        try { Thread.sleep(250); } catch (InterruptedException e) {}
        if(type == 2) {
            sendToHandler(uiHandler, 26, peer, "");
        }else if(type == 20){
            sendToHandler(uiHandler, 27, peer, "");
        }
    }
    public static void sendStartCall(int peer) {
        // Same as startCall but with control code 22.
        cs.answeredPeer = peer;
        cs.linkState = 3;
        stopSendThread();
        stopConnectionThread();
        stopKeepAliveThread();
        stopMessageThread();
        stopResendThread();
        sendControlPack(22, peer);
    }
    private static void sendToHandler(Handler handler, int what, int arg1, Object obj) {
        // Serialised by sendLock because it reuses the static message field.
        // Message.obtain(handler) sets the target, so handler must not be null.
        sendLock.lock();
        message = Message.obtain(handler);
        message.what = what;
        message.arg1 = arg1;
        message.obj = obj;
        handler.sendMessage(message);
        sendLock.unlock();
    }
    private static void selectSampleRate(byte peerCodecs){
        // 24000 Hz (index 0) wins whenever both masks have bit 1. Otherwise the first shared bit
        // among 2, 4 and 8 selects 48000, 16000 or 12000, and if none is shared it still falls
        // back to 24000. Example: own 0x06 and peer 0x03 share no bit 1 but share bit 2, so the
        // result is 48000, index 1.
        if((codecMask & 1) != 1 || (peerCodecs & 1) != 1) {
            if ((codecMask & 2) == 2 && (peerCodecs & 2) == 2) {
                sampleRate = 48000;
                sampleRateIndex = 1;
                return;
            } else if ((codecMask & 4) == 4 && (peerCodecs & 4) == 4) {
                sampleRate = 16000;
                sampleRateIndex = 2;
                return;
            } else if ((codecMask & 8) == 8 && (peerCodecs & 8) == 8) {
                sampleRate = 12000;
                sampleRateIndex = 3;
                return;
            }
        }
        sampleRate = 24000;
        sampleRateIndex = 0;
    }
    private static void detectSampleRates(){
        // AudioRecord.getMinBufferSize returns a negative error code for unsupported parameters,
        // so any value above 1 counts as support. Up to three passes are made, stopping at the
        // first pass that finds any rate; if none is found, code 18 goes to the UI.
        if (codecMask > 0) return;
        else {
            for (int trial = 0; trial < 3; trial++) {
                //24 kHz is tried first as it is the preferred rate
                int sr = 24000;
                int minIn = AudioRecord.getMinBufferSize(sr,
                        AudioFormat.CHANNEL_CONFIGURATION_MONO,
                        AudioFormat.ENCODING_PCM_16BIT);
                if (minIn > 1) {
                    codecMask |= 0x1;
                }
                sr = 48000;
                minIn = AudioRecord.getMinBufferSize(sr,
                        AudioFormat.CHANNEL_CONFIGURATION_MONO,
                        AudioFormat.ENCODING_PCM_16BIT);
                if (minIn > 1) {
                    codecMask |= 0x2;
                }
                sr = 16000;
                minIn = AudioRecord.getMinBufferSize(sr,
                        AudioFormat.CHANNEL_CONFIGURATION_MONO,
                        AudioFormat.ENCODING_PCM_16BIT);
                if (minIn > 1) {
                    codecMask |= 0x4;
                }
                sr = 12000;
                minIn = AudioRecord.getMinBufferSize(sr,
                        AudioFormat.CHANNEL_CONFIGURATION_MONO,
                        AudioFormat.ENCODING_PCM_16BIT);
                if (minIn > 1) {
                    codecMask |= 0x8;
                }
                if (codecMask > 0) break;
            }
            if (codecMask == 0) {
                //no usable recording rate found, tell the ui
                sendToHandler(uiHandler, 18, 0, "");
            }
        }
    }
    /**
     * An event counts only if its accuracy is non-zero and its three values are all non-zero. Each
     * value is then mixed into the next cs.intTable slot through convert_float_xor, and a zero
     * result leaves both slot and index unchanged. Filling stops at 32 slots when callState is 3
     * and at 68 otherwise, and unregistersensor then builds deckey. Events from all three sensors
     * advance the same index.
     */
    private static SensorEventListener sensorListener = new SensorEventListener() {
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
        public void onSensorChanged(SensorEvent event) {
            boolean tableFilled =false;
            if(event.accuracy != 0 ){
                // Serialises updates to tableIndex and cs.intTable across the three sensors, which
                // all deliver to this one listener.
                synchronized (this) {
                    if (event.values[0] != 0 && event.values[1] != 0 && event.values[2] != 0) {
                        int entry =cs.intTable[tableIndex];
                        int mixed = convert_float_xor(event.values[0], entry );
                        if(mixed != 0) {
                            cs.intTable[tableIndex] = mixed;
                            tableIndex = tableIndex+1;
                            if(cs.callState == 3) {
                                if (tableIndex >= 32) {
                                    tableIndex = 0;
                                    unregistersensor();
                                    tableFilled = true;
                                }
                            }else{
                                if (tableIndex >= 68) {
                                    tableIndex = 0;
                                    unregistersensor();
                                    tableFilled = true;
                                }
                            }
                        }
                        int entry2 =cs.intTable[tableIndex];
                        int mixed2 = convert_float_xor(event.values[1], entry2);
                        if(mixed2 != 0) {
                            cs.intTable[tableIndex] = mixed2;
                            tableIndex = tableIndex+1;
                            if(cs.callState == 3) {
                                if (tableIndex >= 32) {
                                    tableIndex = 0;
                                    unregistersensor();
                                    tableFilled = true;
                                }
                            }else{
                                if (tableIndex >= 68) {
                                    tableIndex = 0;
                                    unregistersensor();
                                    tableFilled = true;
                                }
                            }
                        }
                        int entry3 =cs.intTable[tableIndex];
                        int mixed3 = convert_float_xor(event.values[2], entry3 );
                        if(mixed3 != 0) {
                            cs.intTable[tableIndex] = mixed3;
                            tableIndex = tableIndex+1;
                            if(cs.callState == 3) {
                                if (tableIndex >= 32) {
                                    tableIndex = 0;
                                    unregistersensor();
                                    tableFilled = true;
                                }
                            }else{
                                if (tableIndex >= 68) {
                                    tableIndex = 0;
                                    unregistersensor();
                                    tableFilled = true;
                                }
                            }
                        }
                        if(tableFilled ==true){
                            unregistersensor();
                        }
                    }
                }
            }
        }
    };
    private static void registerSensor() {
        // Obtain a reference to the system-wide sensor event manager.
        tableIndex=0;
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        gyroscope = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        sensorManager.registerListener(sensorListener, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
        sensorManager.registerListener(sensorListener, gyroscope, SensorManager.SENSOR_DELAY_NORMAL);
        sensorManager.registerListener(sensorListener, magnetometer, SensorManager.SENSOR_DELAY_NORMAL);
    }
    private static void unregistersensor() {
        // unregister sensor listener and build the key from the collected values
        sensorManager.unregisterListener(sensorListener);
        // Resetting the index before r1 runs means a later registration starts filling again from
        // slot 0.
        tableIndex=0;
        deckey = r1(cs.intTable,3);
    }
    public static native int convert_float_xor(float v1,int k1);

    /**
     * Takes numbered messages from the socket loop, the worker threads and other components, and
     * answers through uiHandler. It runs on the looper of the thread that built the udp instance,
     * so the sleeps in cases 451 and 455 block that thread.
     */
    static final class EventHandler extends Handler {
        EventHandler(udp udp) {
        }
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 41: {
                    // Stops every worker and the socket thread but leaves audio alone, then posts
                    // 3 with the same arg1.
                    stopSendThread();
                    stopConnectionThread();
                    stopKeepAliveThread();
                    stopMessageThread();
                    stopResendThread();
                    try {
                        socketThread.interrupt();
                        socketThread = null;
                    } catch (Exception e) {
                    }
                    sendToHandler(uiHandler, 3, msg.arg1, "");
                } break;
                case 32:
                case 34:
                case 35:
                case 36:
                case 37: {
                    // Full teardown including audio, then posts 408 and 409 in that order.
                    callTimerRunning = false;
                    stopSendThread();
                    stopConnectionThread();
                    stopKeepAliveThread();
                    stopMessageThread();
                    stopResendThread();
                    try {
                        socketThread.interrupt();
                        socketThread = null;
                    } catch (Exception e) {
                    }
                    try {
                        if (audioRunning) {
                            s3();
                            audioRunning = false;
                        }
                    } catch (Exception e) {
                    }
                    sendToHandler(uiHandler, 408, msg.arg1, "");
                    sendToHandler(uiHandler, 409, msg.arg1, "");
                } break;
                case 450: {
                    // Posted by the socket loop when the link reaches state 5. The callState 2
                    // side only records acceptance, which its 0x06 handling requires. The
                    // callState 3 side builds keyPacket from deckey and resends it until the 0x07
                    // reply sets keyExchanged, and callAccepted keeps it from being built twice.
                    if(cs.callState  == 2) {
                        if(cs.callAccepted!=true){
                            cs.callAccepted = true;
                        }
                    }else if(cs.callState == 3 && cs.callAccepted!=true) {
                        cs.callAccepted = true;
                        Arrays.fill(keyPacket,(byte)0);
                        keyPacket[0] = 0x06;
                        // deckey must be 256 to 290 bytes long: byte 1 carries the excess over
                        // 256, and 10 header bytes plus deckey must fit in the 300-byte packet.
                        int extraLength = deckey.length-256;
                        keyPacket[1] = (byte) extraLength;
                        System.arraycopy(cs.myNumberBytes,0,keyPacket,2,4); //own number
                        System.arraycopy(cs.peerNumberBytes,0,keyPacket,6,4);
                        System.arraycopy(deckey,0,keyPacket,10,deckey.length);
                        keyExchanged = false;
                        startResendThread();
                    }
                } break;
                case 451:
                    // Reached on the callState 3 side after the 0x07 reply is processed, and on
                    // the callState 2 side when the 0x0B ack arrives. Audio starts only for
                    // speakerMode 103 or 104 and only if not already running; if c1 returns false,
                    // 453 is posted and audioRunning stays false. The message thread starts in
                    // every mode.
                    if(cs.speakerMode == 103 || cs.speakerMode == 104) {
                        sendToHandler(uiHandler, 452, msg.arg1, "");
                        try { Thread.sleep(500); } catch (InterruptedException e) {}
                        if(!audioRunning) {
                            create_audio(sampleRate);
                            createBufferQueueAudioPlayer(cs.speakerMode, sampleRateIndex);
                            boolean selected = c1(cs.speakerMode, sampleRateIndex);
                            if (selected == false) {
                                sendToHandler(uiHandler, 453, cs.peerNumber, "");
                            } else {
                                c2();
                                audioRunning = true;
                            }
                        }
                        sendToHandler(uiHandler, 5, cs.peerNumber, "");
                    }
                    startMessageThread();
                    break;
                case 455:
                    //change speaker type
                    if(audioRunning){
                        if(cs.speakerMode == 103 || cs.speakerMode == 104){
                            try {s3();}catch(Exception e){}
                            try { Thread.sleep(200); } catch (InterruptedException e) {}
                            create_audio(sampleRate);
                            createBufferQueueAudioPlayer(msg.arg1,sampleRateIndex);
                            boolean selected = c1(msg.arg1,sampleRateIndex);
                            if(selected == false) sendToHandler(uiHandler, 453 , 0,"");
                            else {
                                c2();
                                cs.speakerMode = msg.arg1;
                            }
                        }
                    }else{
                        if(msg.arg1== 103 || msg.arg1 == 104) {
                            create_audio(sampleRate);
                            createBufferQueueAudioPlayer(msg.arg1, sampleRateIndex);
                            boolean selected = c1(msg.arg1, sampleRateIndex);
                            if (selected == false) sendToHandler(uiHandler, 453, 0, "");
                            else {
                                c2();
                                audioRunning = true;
                                cs.speakerMode = msg.arg1;
                            }
                        }
                    }
                    break;
                case 7: {
                    // Same teardown as cases 32..37, but posts 75. Worker threads post 7 to this
                    // handler to hang up.
                    callTimerRunning = false;
                    stopSendThread();
                    stopConnectionThread();
                    stopKeepAliveThread();
                    stopMessageThread();
                    stopResendThread();
                    try {
                        socketThread.interrupt();
                        socketThread = null;
                    } catch (Exception e) {
                    }
                    try {
                        if (audioRunning) {
                            s3();
                            audioRunning = false;
                        }
                    } catch (Exception e) {
                    }
                    sendToHandler(uiHandler, 75, msg.arg1, "");
                } break;
                case 600:
                    startSocketThread();
                    break;
                case 601:{
                    // Same teardown as case 7, but posts nothing.
                    stopConnectionThread();
                    stopSendThread();
                    stopKeepAliveThread();
                    stopMessageThread();
                    stopResendThread();
                    try {
                        socketThread.interrupt();
                        socketThread = null;
                    } catch (Exception e) {
                    }
                    try {
                        if (audioRunning) {
                            s3();
                            audioRunning = false;
                        }
                    } catch (Exception e) {
                    }
                }break;
                case 66:
                    startKeyLoadThread();
                    break;
                case 21:
                    sendStartCall(msg.arg1);
                    break;
                case 22:
                case 31:
                    // msg.obj must be a byte array of at least 24 bytes, or arraycopy throws. The
                    // reply is accepted only while linkState is 3, when bytes 20..23 name us and
                    // bytes 16..19 name a peer we called or answered. Ports are big-endian: bytes
                    // 4..5 = 0x1F, 0x90 give a public port of 8080, and the local port is in 6..7.
                    // Public IPv4 is in 8..11, local IPv4 in 12..15.
                    Arrays.fill(controlbuf, (byte) 0);
                    System.arraycopy(msg.obj, 0, controlbuf, 0, 24);
                    cs.controlPeer = cs.bytesToInt(controlbuf[19], controlbuf[18], controlbuf[17], controlbuf[16]);
                    int addressee = cs.bytesToInt(controlbuf[23], controlbuf[22], controlbuf[21], controlbuf[20]);
                    if (addressee == cs.myNumber && cs.linkState == 3 && (cs.controlPeer == cs.answeredPeer || cs.controlPeer == cs.calledPeer )) {
                        // Moving to state 4 lets the socket loop answer 0x04 probes and 0x03 0x03
                        // pings, and a repeated reply is ignored because linkState is no longer 3.
                        cs.linkState = 4;
                        cs.secondkeyset = 0;
                        byte[] address = new byte[4];
                        System.arraycopy(controlbuf, 8, address, 0, 4);
                        try {
                            cs.publicAddress = InetAddress.getByAddress(address);
                        } catch (UnknownHostException e) {
                        }
                        cs.publicPort = ((controlbuf[4] & 0xFF) << 8) | (controlbuf[5] & 0xFF);
                        address[0] = controlbuf[12];
                        address[1] = controlbuf[13];
                        address[2] = controlbuf[14];
                        address[3] = controlbuf[15];
                        try {
                            cs.localPeerAddress = InetAddress.getByAddress(address);
                        } catch (UnknownHostException e) {
                        }
                        cs.localPeerPort = ((controlbuf[6] & 0xFF) << 8) | (controlbuf[7] & 0xFF);
                        // The old probing and sending threads are stopped before the new
                        // ConnectToPeerThread starts probing the endpoints just stored.
                        stopConnectionThread();
                        stopSendThread();
                        stopKeepAliveThread();
                        stopMessageThread();
                        startConnectionThread();
                    }
                    break;
                case 2:
                case 20: {
                    // msg.what becomes the call type, so case 2 posts 26 and case 20 posts 27.
                    startCalling(msg.what, msg.arg1);
                } break;
                default:
                    break;
            }
        }
    }

    /**
     * Sends keyPacket to the peer at most 31 times, 3 s apart (about 93 s), and stops early once
     * keyExchanged is set. registerLock keeps a replacement from sending until this run has
     * returned.
     */
    private static final class ResendThread extends Thread {
        int sent = 0;
        public void run() {
            registerLock.lock();
            DatagramPacket ak = new DatagramPacket(keyPacket, 300, cs.peerAddress, cs.peerPort);
            try {
                while (sent <= 30) {
                    if (keyExchanged) {
                        break;
                    }
                    if (cs.networkAvailable) {
                        boolean success = sendUDP(ak);
                        // After a failed send, interrupting resendThread, which is this thread
                        // when startResendThread started it, makes the next sleep throw and ends
                        // the loop. The replacement waits on registerLock and then starts counting
                        // from 0.
                        if (!success) {
                            //restart thread
                            resendThread.interrupt();
                            resendThread = new Thread(new ResendThread());
                            resendThread.start();
                        }
                    }
                    sent = sent + 1;
                    Thread.sleep(3000);
                }
            } catch (InterruptedException e) {
            } finally {
                registerLock.unlock();
            }
        }
    }
    /**
     * Every 3 s, while the network flag is set, sends the peer a 10-byte packet with type 0x09 and
     * our own number at bytes 6..9. The receiving loop takes no action on 0x09. It is started only
     * on a direct link, never when a relay is reachable.
     */
    private static final class KeepAliveThread extends Thread {
        public KeepAliveThread() { }
        public void run() {
            keepAliveLock.lock();
            keepAliveActive = true;
            Arrays.fill(keepAliveBuf, (byte) 0);
            keepAliveBuf[0] = 0x09;
            System.arraycopy(cs.myNumberBytes, 0, keepAliveBuf, 6, 4);
            keepAlivePacket = new DatagramPacket(keepAliveBuf, 10, cs.peerAddress, cs.peerPort); //send empty ack
            try {
                while (!keepAliveThread.isInterrupted() && cs.networkAvailable) {
                    cs.udpSocket.send(keepAlivePacket);
                    Thread.sleep(3000);
                }
            } catch (InterruptedException e) {
                keepAliveActive = false;
            }catch (IOException e) {
                // After an I/O error it waits 5 s and starts a replacement, which blocks on
                // keepAliveLock until this run returns.
                e.printStackTrace();
                try { Thread.sleep(5000); } catch (InterruptedException e1) { e1.printStackTrace(); }
                keepAliveThread = new Thread(new KeepAliveThread());
                keepAliveThread.start();
            } finally {
                keepAliveLock.unlock();
            }
        }
    }
    /**
     * Polls the database each second for messages stored for the current peer and sends the first
     * row as a 0x05 packet in cs.packetBuffer. Bytes 4..7 hold the message id, 8..11 our own
     * number, 12..15 the peer, and from byte 32 the t1 output for the text padded to 256 bytes.
     * The loop runs while linkState is above 1 and ends on a key-slot mismatch or a retry limit,
     * posting 7 to EventHandler in speakerMode 105.
     */
    private static final class SendMessageThread extends Thread {
        int peer;
        public void run() {
            messageLock.lock();
            peer = cs.peerNumber;
            Arrays.fill(cs.packetBuffer, (byte) 0);
            DatagramPacket dp = new DatagramPacket(cs.packetBuffer, 300, cs.peerAddress, cs.peerPort);
            byte[] block = new byte[256];
            retryCount = 0;
            try {
                while (true) {
                    MsgDBHandler db = MsgDBHandler.open(context);
                    Cursor ci = db.getIncomingMessagesByNumber(cs.peerNumber);
                    db.close();
                    if (ci.getCount() > 0) {
                        if(cs.networkAvailable) {
                            int rowPeer = ci.getInt(3);
                            if (rowPeer != cs.peerNumber) {

                            } else {
                                Arrays.fill(cs.packetBuffer, (byte) 0);
                                cs.packetBuffer[0] = 0x05;
                                int messageid = ci.getInt(2);
                                System.arraycopy(cs.intToBytes(messageid), 0, cs.packetBuffer, 4, 4);
                                System.arraycopy(cs.myNumberBytes, 0, cs.packetBuffer, 8, 4);
                                System.arraycopy(cs.peerNumberBytes, 0, cs.packetBuffer, 12, 4);
                                String text = "";
                                int keySlot = ci.getInt(1);
                                // Slot 1 rows are sent only while no cs.userKey is set, and slot 2
                                // rows only while one is. A mismatch ends the thread.
                                if (keySlot == 1) {
                                    if (cs.userKey.length() > 0) {
                                        if(cs.speakerMode == 105)
                                            sendToHandler(eventHandler, 7, cs.peerNumber, "");
                                        break;
                                    }
                                    try {
                                        text = cs.aes.decrypt(ci.getString(5));
                                    } catch (Exception e) {
                                    }
                                } else if (keySlot == 2) {
                                    if (cs.userKey.length() >0 ) {
                                        try {
                                            text = cs.aes.decrypt(ci.getString(5));
                                        } catch (Exception e) {
                                        }
                                    }else{
                                        if(cs.speakerMode == 105)
                                            sendToHandler(eventHandler, 7, cs.peerNumber, "");
                                        break;
                                    }
                                }
                                // getBytes uses the platform charset, UTF-8 on Android, which
                                // matches the receiver's UTF-8 decode. The text must encode to at
                                // most 256 bytes to fit in block.
                                byte[] textBytes = text.getBytes();
                                Arrays.fill(block, (byte) 0);
                                System.arraycopy(textBytes, 0, block, 0, textBytes.length);
                                byte[] sealed = t1(block);//meg txt
                                System.arraycopy(sealed, 0, cs.packetBuffer, 32, sealed.length);
                                boolean ok = sendUDP(dp);
                                if(!ok) {
                                    messageThread.interrupt();
                                    messageThread = new Thread(new SendMessageThread());
                                    messageThread.start();
                                }
                            }
                        }
                        Thread.sleep(1000);
                        // While rows remain, the callState 2 side in speakerMode 105 gives up
                        // after 41 one-second passes. The socket loop resets the count when the
                        // peer's own message arrives.
                        if(cs.speakerMode == 105 && cs.callState == 2) {
                            retryCount = retryCount + 1;
                            if (retryCount > 40) {
                                sendToHandler(eventHandler, 7, cs.peerNumber, "");
                                break;
                            }
                        }
                    } else {
                        // With nothing to send, speakerMode 105 gives up after 31 idle passes, and
                        // the callState 2 side also posts 65 to the UI.
                        retryCount = retryCount + 1;
                        if (cs.speakerMode == 105 && cs.callState == 2) {
                            if (retryCount > 30) {
                                sendToHandler(eventHandler, 7, cs.peerNumber, "");
                                sendToHandler(uiHandler, 65, peer, "");
                                break;
                            }
                        } else if (cs.speakerMode == 105 && cs.callState == 3) {
                            if (retryCount > 30) {
                                sendToHandler(eventHandler, 7, cs.peerNumber, "");
                                break;
                            }
                        }
                        Thread.sleep(1000);
                    }
                    // A linkState of 1 or below ends the thread.
                    if(cs.linkState > 1) continue;
                    else break;
                }
            } catch (InterruptedException e) {
            } finally {
                messageLock.unlock();
            }
        }
    }

    /**
     * Sends cs.sendPacket once, waits 2 s, then resends every 3 s while linkState stays 3. Since
     * && binds tighter than ||, the limit is 10 resends in speakerMode 105 and 13 otherwise. Only
     * the callState 2 side posts 7 when it gives up.
     */
    private static final class SendManager extends Thread {
        public SendManager() { }
        public void run() {
            int i =0;
            connectLock.lock();
            try {
                sendUDP(cs.sendPacket);
                Thread.sleep(2000);
                while (cs.linkState == 3) {
                    sendUDP(cs.sendPacket);
                    i = i+1;
                    if(cs.linkState != 3){
                        break;
                    }
                    if(cs.speakerMode == 105 && i>=10|| cs.speakerMode != 105 && i >=13 ) {
                        if (cs.callState == 2) {
                            sendToHandler(uiHandler, 7, cs.peerNumber, "");
                        }
                        break;
                    }
                    Thread.sleep(3000);
                }
            } catch (InterruptedException e) {
            }
            connectLock.unlock();
        }
    }

    /**
     * Makes cs.p1Bytes and cs.p2Bytes available. If both are already in memory, it just re-encodes
     * stored messages and posts 78. Otherwise it reads hex p1 and encrypted p2 from preferences,
     * and when neither is stored it builds a 128-byte seed, calls basic_init and saves the result
     * without re-encoding or posting. Aes.setKey gets cs.userKey when set, else cs.deviceKey,
     * before p2 is decrypted or encrypted.
     */
    private static final class KeyLoadThread extends Thread {
        byte [] seed = new byte[128];
        public void run() {
            keyLoadLock.lock();
            Aes cipher = new Aes();
            SharedPreferences prefkeys = context.getSharedPreferences("preferencecoder", Context.MODE_PRIVATE);
            if (cs.p1Bytes.length > 0 && cs.p2Bytes.length > 0) {
                redecodeStoredMessages();
                sendToHandler(uiHandler, 78, 0, "");
                keyLoadLock.unlock();
            } else {
                cs.p1Hex = prefkeys.getString("p1", "");
                cs.p2Hex = prefkeys.getString("p2", "");
                if (cs.p1Hex.length() > 0 && cs.p2Hex.length() > 0) {
                    cs.p1Bytes = Aes.hexToBytes(cs.p1Hex);
                    if (cs.userKey.length() > 0) {
                        Aes.setKey(cs.userKey);
                    } else {
                        Aes.setKey(cs.deviceKey);
                    }
                    try {
                        // If decryption throws, cs.p2Bytes keeps its previous value.
                        // redecodeStoredMessages skips every row while it is 2 bytes or shorter.
                        cs.p2Bytes = Aes.hexToBytes(cipher.decrypt(cs.p2Hex));
                    } catch (Exception e) {
                    }
                    redecodeStoredMessages();
                    sendToHandler(uiHandler, 78, 0, "");
                    keyLoadLock.unlock();
                } else {
                    // Hashes growing substrings of the key, from index 5 up to i for i = 10, 11
                    // and so on, and appends each result's bytes until 128 are filled. With
                    // 64-byte results, the first fills bytes 0..63 and the second reaches 128, so
                    // only its first 64 bytes are copied and the loop stops.
                    int filled = 0;
                    if (cs.userKey.length() > 0) {
                        for (int i = 10; i < cs.userKey.length(); i++) {
                            String txt = cs.userKey.substring(5, i);
                            byte[] sha = Aes.sha256Hex(txt).getBytes();
                            int sublen = sha.length;
                            if (filled + sublen >= 128) {
                                int rem = 128 - filled;
                                System.arraycopy(sha, 0, seed, filled, rem);
                                break;
                            }
                            System.arraycopy(sha, 0, seed, filled, sublen);
                            filled += sublen;
                        }
                    } else {
                        for (int i = 10; i < cs.deviceKey.length(); i++) {
                            String txt = cs.deviceKey.substring(5, i);
                            byte[] sha = Aes.sha256Hex(txt).getBytes();
                            int sublen = sha.length;
                            if (filled + sublen >= 128) {
                                int rem = 128 - filled;
                                System.arraycopy(sha, 0, seed, filled, rem);
                                break;
                            }
                            System.arraycopy(sha, 0, seed, filled, sublen);
                            filled += sublen;
                        }
                    }
                    // The result is split at byte 270: the first 270 bytes become p1 and the rest
                    // p2, so basic_init must return at least 270 bytes.
                    byte[] p1p2 = basic_init(seed);
                    cs.p1Bytes = new byte[270];
                    cs.p2Bytes = new byte[p1p2.length - 270];
                    Arrays.fill(cs.p1Bytes, (byte) 0);
                    Arrays.fill(cs.p2Bytes, (byte) 0);
                    System.arraycopy(p1p2, 0, cs.p1Bytes, 0, 270);
                    System.arraycopy(p1p2, 270, cs.p2Bytes, 0, (p1p2.length - 270));
                    // p1 is stored as plain hex and p2 as the Aes encryption of its hex form,
                    // matching the decrypt-then-hexToBytes read in the branch above.
                    SharedPreferences.Editor edit = prefkeys.edit();
                    String p1 = Aes.bytesToHex(cs.p1Bytes);
                    String p2 = Aes.bytesToHex(cs.p2Bytes);
                    edit.putString("p1", p1);
                    if (cs.userKey.length() > 0) {
                        Aes.setKey(cs.userKey);
                    } else {
                        Aes.setKey(cs.deviceKey);
                    }
                    String encryptedP2 = "";
                    try {
                        encryptedP2 = cipher.encrypt(p2);
                    } catch (Exception e) {
                    }
                    edit.putString("p2", encryptedP2);
                    edit.commit();
                    keyLoadLock.unlock();
                }
            }
        }
    }

    /**
     * Creates a fresh DatagramSocket on an ephemeral port, records that port for control headers
     * and builds cs.sendPacket to the server. It then receives until callState drops to 0 or the
     * socket fails. Datagrams are dispatched by length: 2-byte pings, 10-byte acks, 16-byte
     * probes, 82-byte voice frames, and cs.packetSize messages or key packets. Any audio still
     * running is stopped on exit.
     */
    private static final class SocketThread extends Thread {
        public SocketThread() {
        }

        public void run() {
            try {
                cs.udpSocket = new DatagramSocket();
            } catch (SocketException e) {
            }
            cs.receivePacket = new DatagramPacket(receiveBuffer, receiveBuffer.length);
            // The two bytes from cs.intToBytes are stored in swapped positions in cs.localPort,
            // which sendControlPack copies into header bytes 6..7.
            byte[] udpBytes = cs.intToBytes(cs.udpSocket.getLocalPort());
            cs.localPort[1] = udpBytes[0];
            cs.localPort[0] = udpBytes[1];

            // cs.sendHeader is wrapped only once. sendControlPack later refills that same array,
            // so this packet always carries the latest header.
            cs.sendPacket = new DatagramPacket(cs.sendHeader, 24, cs.serverAddress, cs.serverPort);
            socketLock = new ReentrantLock();
            socketLock.lock();
            Looper.prepare();
            try {

                while (cs.callState > 0) {
                    // Cleared before each receive so that bytes left from a longer earlier
                    // datagram are not read as part of a shorter one; the 0x05 branch copies a
                    // fixed 256 bytes.
                    Arrays.fill(receiveBuffer, (byte) 0);
                    cs.udpSocket.receive(cs.receivePacket);
                    receivedLength = cs.receivePacket.getLength();
                    receiveBuffer = cs.receivePacket.getData();
                    // Both error lengths stop the workers and audio and post 409. They differ only
                    // in the empty message sent first, 93 or 94.
                    if (receivedLength == 0) {
                        uiHandler.sendEmptyMessage(93);
                        stopSendThread();
                        stopKeepAliveThread();
                        stopMessageThread();
                        try {
                            if (audioRunning) {
                                s3();
                                audioRunning = false;
                            }
                        } catch (Exception e) {
                        }
                        sendToHandler(uiHandler, 409, 0, "");
                    } else if (receivedLength == -1) {
                        uiHandler.sendEmptyMessage(94);
                        stopSendThread();
                        stopKeepAliveThread();
                        stopMessageThread();
                        try {
                            if (audioRunning) {
                                s3();
                                audioRunning = false;
                            }
                        } catch (Exception e) {
                        }
                        sendToHandler(uiHandler, 409, 0, "");
                    } else if (receivedLength == 2) {
                        // During linkState 4, a 2-byte 0x03 0x03 ping gets a 24-byte reply sent to
                        // its source: byte 3 is 4, our own number sits in 16..19 and the peer
                        // number in 20..23.
                        if(receiveBuffer[0] == 0x03 && receiveBuffer[1] == 0x03) {
                            if (cs.linkState == 4) {
                                InetAddress clientAddress = cs.receivePacket.getAddress();
                                int clientPort = cs.receivePacket.getPort();
                                byte[] reAck = new byte[24];
                                Arrays.fill(reAck, (byte) 0);
                                reAck[3] = 4;
                                System.arraycopy(cs.myNumberBytes, 0, reAck, 16, 4);
                                System.arraycopy(cs.peerNumberBytes, 0, reAck, 20, 4);
                                DatagramPacket p2 = new DatagramPacket(reAck, 24, clientAddress, clientPort);
                                sendUDP(p2);
                            }
                        }
                    } else if (receivedLength == 10) {
                        // Ten-byte packets use the sendAckPacket layout: value in bytes 1..4,
                        // sender number in 6..9.
                        int sender = cs.bytesToInt(receiveBuffer[9], receiveBuffer[8], receiveBuffer[7], receiveBuffer[6]);
                        if (receiveBuffer[0] == 0x09) {
                        } else if (receiveBuffer[0] == 0x0A) {
                            // A 0x0A ack from the current peer marks our message read in the
                            // database and posts 253.
                            if(sender == cs.peerNumber) {
                                int inMessageid = cs.bytesToInt(receiveBuffer[4], receiveBuffer[3], receiveBuffer[2], receiveBuffer[1]);
                                MsgDBHandler db = MsgDBHandler.open(context);
                                db.markAsRead(inMessageid,sender);
                                db.close();
                                sendToHandler(uiHandler, 253, sender, "");
                            }
                        }else if(receiveBuffer[0] == 0x0B){
                            //peer has set the status of decryption
                            if(cs.callState == 2 && sender == cs.peerNumber){
                                sendToHandler(eventHandler, 451,cs.peerNumber,"");
                            }
                        }
                    } else if (receivedLength == 16) {
                        // 16-byte probes and acks are dropped unless the check bytes match and
                        // bytes 12..15 name us.
                        byte[] crc = cs.crc16(0, receiveBuffer, 2, 14);
                        if (receiveBuffer[0] == crc[0] && receiveBuffer[1] == crc[1]) {
                            int sender = cs.bytesToInt(receiveBuffer[11], receiveBuffer[10], receiveBuffer[9], receiveBuffer[8]);
                            int addressee = cs.bytesToInt(receiveBuffer[15], receiveBuffer[14], receiveBuffer[13], receiveBuffer[12]);
                            if(addressee == cs.myNumber) {
                                if (receiveBuffer[3] == 0x04) {
                                    // A 0x04 probe during linkState 4 from a called or answering
                                    // peer is answered with a 0x05 ack carrying our codecMask,
                                    // sent to the probe's source. That source is also stored as
                                    // the public endpoint. linkState stays 4.
                                    if (cs.linkState == 4 && (sender == cs.answeredPeer || sender == cs.calledPeer)) {
                                        selectSampleRate(receiveBuffer[4]);
                                        cs.resend = 0;
                                        cs.secondkeyset = 0;
                                        cs.publicAddress = cs.receivePacket.getAddress();
                                        cs.publicPort = cs.receivePacket.getPort();
                                        //send ACK to accept the call
                                        byte[] ackBytes = new byte[16];
                                        Arrays.fill(ackBytes, (byte) 0);
                                        ackBytes[3] = 0x05;
                                        ackBytes[4] = codecMask;
                                        System.arraycopy(cs.myNumberBytes, 0, ackBytes, 8, 4);
                                        System.arraycopy(cs.intToBytes(sender), 0, ackBytes, 12, 4);
                                        byte[] crc2 = cs.crc16(0, ackBytes, 2, 14);
                                        ackBytes[0] = crc2[0];
                                        ackBytes[1] = crc2[1];
                                        DatagramPacket dp = new DatagramPacket(ackBytes, 16, cs.receivePacket.getAddress(), cs.receivePacket.getPort());
                                        sendUDP(dp);
                                    }
                                } else if (receiveBuffer[3] == 0x05) {
                                    // A 0x05 ack adopts the sender's source as the peer endpoint
                                    // and picks the sample rate. Only at linkState 4 and from
                                    // cs.peerNumber does it complete the link: stop probing, start
                                    // keep-alives unless a relay is used, ack back once, create
                                    // outPacket, set linkState 5 and post 450 to begin key
                                    // exchange. Later 0x05 acks only refresh the endpoint and
                                    // rate.
                                    if ((cs.linkState == 4 || cs.linkState == 5) && (sender == cs.answeredPeer || sender == cs.calledPeer)) {
                                        selectSampleRate(receiveBuffer[4]);
                                        cs.resend = 0;
                                        cs.secondkeyset = 0;
                                        cs.peerAddress = cs.receivePacket.getAddress();
                                        cs.peerPort = cs.receivePacket.getPort();
                                        if (cs.linkState == 4 && cs.peerNumber == sender) {
                                            stopConnectionThread();
                                            if (!cs.relayReachable)
                                                startKeepAliveThread();
                                            stopSendThread();
                                            retryCount = 0;
                                            byte[] ackBytes = new byte[16];
                                            Arrays.fill(ackBytes, (byte) 0);
                                            ackBytes[3] = 0x05;
                                            ackBytes[4] = codecMask;
                                            System.arraycopy(cs.myNumberBytes, 0, ackBytes, 8, 4);
                                            System.arraycopy(cs.intToBytes(sender), 0, ackBytes, 12, 4);
                                            byte[] crc2 = cs.crc16(0, ackBytes, 2, 14);
                                            ackBytes[0] = crc2[0];
                                            ackBytes[1] = crc2[1];

                                            DatagramPacket dp = new DatagramPacket(ackBytes, 16, cs.peerAddress, cs.peerPort);
                                            sendUDP(dp);
                                            // outPacket is created before linkState becomes 5, so
                                            // it is already set by the time any code sees the link
                                            // up.
                                            outPacket = new DatagramPacket(outgoingAudio, 82, cs.peerAddress, cs.peerPort);
                                            cs.linkState = 5;
                                            sendToHandler(eventHandler, 450, 0, ""); //agreeing for decryption
                                        }
                                    }
                                }
                            }
                        }
                    }else if (receivedLength == 82) { //incoming voice data
                        // Frames are passed on only while audio runs and the link is up, and all
                        // others are dropped. The first accepted frame of a call starts
                        // CheckcallThread.
                        if(audioRunning && cs.linkState == 5) {
                            System.arraycopy(receiveBuffer,0,incomingAudio,0,82); i1(incomingAudio);
                            //counted frames let the call timer detect a silent peer
                            audioPacketCount = audioPacketCount+1;
                            if(!callTimerRunning && cs.linkState == 5) {
                                callTimerRunning = true;
                                incomingThread = new Thread(new CheckcallThread());
                                incomingThread.start();
                            }
                        }
                    }else if (receivedLength == cs.packetSize) {
                        if (receiveBuffer[0] == 0x05) { //call message received
                            // Every 0x05 message from the current peer addressed to us is acked
                            // with 0x0A and its id, duplicates included. It is stored only when
                            // hasMessage reports no row for this sender and id. Bytes 32..287 are
                            // decoded with text_2, then passed through cs.aes.encrypt under the
                            // current key slot before insertion.
                            if (cs.callState > 1) {
                                int messageId = cs.bytesToInt(receiveBuffer[7], receiveBuffer[6], receiveBuffer[5], receiveBuffer[4]);
                                int sender = cs.bytesToInt(receiveBuffer[11], receiveBuffer[10], receiveBuffer[9], receiveBuffer[8]);
                                int addressee = cs.bytesToInt(receiveBuffer[15], receiveBuffer[14], receiveBuffer[13], receiveBuffer[12]);
                                if (addressee == cs.myNumber && sender == cs.peerNumber) {
                                    sendAckPacket((byte) 0x0A, messageId);
                                    retryCount = 0;
                                    MsgDBHandler db = MsgDBHandler.open(context);
                                    if (db.hasMessage(sender, messageId) == 0) {
                                        cs.showNotification(0);
                                        byte[] msg = new byte[256];
                                        Arrays.fill(msg, (byte) 0);
                                        try {
                                            System.arraycopy(receiveBuffer, 32, msg, 0, 256);
                                            byte[] plain = text_2(msg);
                                            String text = new String(plain, "UTF-8").trim();
                                            String stored = "";
                                            int keyslot = 0;
                                            if (cs.userKey.length() > 0) keyslot = 2;
                                            else keyslot = 1;
                                            try {
                                                stored = cs.aes.encrypt(text);
                                            }catch(Exception e){}
                                            db.insertSentMessage(messageId, keyslot, sender, 0x0A, stored, "");
                                            sendToHandler(uiHandler, 251, sender, ""); //update listview
                                        } catch (Exception e) {
                                        }
                                    }
                                    db.close();
                                }
                            }
                        }else if (receiveBuffer[0] == 0x06) {
                            // Handled only on the callState 2 side, after case 450 set
                            // callAccepted. Byte 1 is a signed byte, and blockLength = 256 + byte
                            // 1 is checked against the bytes after the 10-byte header before the
                            // copy. A null or short ipp result, or a plen that would overflow the
                            // 300-byte reply, drops the packet. Example: plen = 18 gives 10 + 256
                            // + 18 + 16 = 300, the largest size accepted.
                            if (cs.callState == 2 && cs.callAccepted) {
                                int sender = cs.bytesToInt(receiveBuffer[5], receiveBuffer[4], receiveBuffer[3], receiveBuffer[2]);
                                int addressee = cs.bytesToInt(receiveBuffer[9], receiveBuffer[8], receiveBuffer[7], receiveBuffer[6]);
                                if (addressee == cs.myNumber && sender == cs.peerNumber) {
                                    int blockLength = 256+ (int) receiveBuffer[1];
                                    if (blockLength > receivedLength - 10) {
                                        continue;
                                    }
                                    byte[] block = new byte[blockLength];
                                    System.arraycopy(receiveBuffer,10,block,0,blockLength);
                                    byte[] opened = ipp(block,receiveBuffer[1]);
                                    if (opened == null || opened.length < 2) {
                                        continue;
                                    }
                                    int plen = cs.bytesToInt((byte) 0x00, (byte) 0x00, opened[1], opened[0]);
                                    if (plen < 0 || 2 + 256 + plen + 16 > opened.length || 10 + 256 + plen + 16 > 300) {
                                        continue;
                                    }
                                    // The 0x07 reply copies the key packet header: byte 1 holds
                                    // plen, own and peer numbers sit at 2..5 and 6..9, and then
                                    // come 256 + plen + 16 bytes of ipp output taken from its byte
                                    // 2.
                                    byte[] reply = new byte[300];
                                    Arrays.fill(reply,(byte)0);
                                    reply[0] = 0x07;
                                    reply[1] = (byte) plen;
                                    System.arraycopy(cs.myNumberBytes,0,reply,2,4);
                                    System.arraycopy(cs.peerNumberBytes,0,reply,6,4);
                                    System.arraycopy(opened, 2, reply, 10,( 256+plen+16));
                                    DatagramPacket ak = new DatagramPacket(reply, 300, cs.peerAddress, cs.peerPort);
                                    sendUDP(ak);
                                }
                            }
                        }else if (receiveBuffer[0] == 0x07) {
                            // Handled only on the callState 3 side. The block after the header is
                            // 256 + byte 1 + 16 bytes long. After ipa, a 0x0B ack informs the
                            // peer, keyExchanged stops ResendThread, and 451 starts local audio
                            // and messaging.
                            if (cs.callState == 3) {
                                int sender = cs.bytesToInt(receiveBuffer[5], receiveBuffer[4], receiveBuffer[3], receiveBuffer[2]);
                                int addressee = cs.bytesToInt(receiveBuffer[9], receiveBuffer[8], receiveBuffer[7], receiveBuffer[6]);
                                if (addressee == cs.myNumber && sender == cs.peerNumber) {
                                    int blockLength = 256 + (int) receiveBuffer[1] + 16;
                                    if (blockLength > receivedLength - 10) {
                                        continue;
                                    }
                                    byte[] block = new byte[blockLength];
                                    System.arraycopy(receiveBuffer,10,block,0,blockLength);
                                    ipa(block,blockLength);
                                    //sending message decryption status sent
                                    sendAckPacket((byte) 0x0B, 0);
                                    keyExchanged  = true;
                                    sendToHandler(eventHandler, 451, cs.peerNumber, "");
                                }
                            }
                        }
                    }
                }
            }catch(SocketException e){
                e.printStackTrace();
            }catch (IOException e) {

            }finally{
                try {
                    if (audioRunning) {
                        s3();
                        audioRunning = false;
                    }
                } catch (Exception e) {
                }
            }
            // The looper is quit before loop() is called, so loop() returns at once and socketLock
            // is released.
            Looper.myLooper().quit();
            Looper.loop();
            socketLock.unlock();
        }
    }
    /**
     * Checks every 5 s while the link is up, callTimerRunning is set and audio runs. If no voice
     * frame arrived in a 5-second window, or recheckcallend has set callEnded, it charges the
     * elapsed time and posts 7 to the UI. recheckcallend first runs on pass 12 (60 s) and then
     * every 11 passes (55 s).
     */
    private static final class CheckcallThread extends Thread {
    int time_out=0;
     public void run() {
            callTimerLock.lock();
         time_out =0;
         callTimerRunning = true;

         audioPacketCount = 0;
         // Starts timing only on the callState 2 side; on other sides add_item later finds
         // calltime_start at 0 and does nothing.
         add_item_ml();
            try {
                while (cs.linkState == 5 && callTimerRunning && audioRunning) {
                    sleep(5000);
                    if (audioPacketCount == 0) {
                        add_item();
                        sendToHandler(uiHandler, 7, cs.peerNumber, "");
                        break;
                    }
                    if ( time_out >= 11) {
                        time_out=0;
                        recheckcallend();
                    }
                    if (callEnded == true) {
                        add_item();
                        sendToHandler(uiHandler, 7, cs.peerNumber, "");
                        sleep(3000);
                        break;
                    }
                    audioPacketCount = 0;
                    time_out=time_out+1;
                }
            }catch (InterruptedException e) {}
         // Charges the time when the loop ends through interruption or a state change. After a
         // break, add_item has already run, so this call finds calltime_start at 0 and does
         // nothing.
         add_item();
            callTimerLock.unlock();
            // Cleared so the socket loop can start a new checker on the next accepted frame.
            callTimerRunning = false;
        }
    }
}
