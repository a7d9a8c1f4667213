/*
 * Runs a TCP client session: run() connects to cs.serverAddress and hands each read to
 * parseBuffer, which cuts checksummed frames of 12, 16, 24, 76 or 300 bytes out of the stream and
 * queues copies in packetQueue. A QueueThread drains that queue in processQueue. It dispatches on
 * frame size and on the command byte at offset 3, updating cs state, SharedPreferences and the
 * friend and message databases, and it posts what codes to the UI handler. Outgoing frames come
 * from MessageHandler on its own HandlerThread and from short-lived helper threads, with every
 * socket write serialized by sendLock. The constructor must run before start(), because it creates
 * the socket and the handler.
 */
package kr.eltaria.coder;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

/**
 * All session state lives in static fields. Building a new instance therefore rebinds the UI
 * handler, context, socket, message handler and queue that every static method and helper thread
 * then uses, so only one session is meaningful at a time.
 */
public class TcpThreads extends Thread {

    /**
     * Frame sizes in bytes. Every frame has a two-byte checksum at offsets 0-1, a length code at
     * offset 2 and a command code at offset 3. The 16- and 24-byte sizes appear as literals in the
     * code.
     */
    private static final int SHORT_FRAME_SIZE = 12;
    private static final int MEDIUM_FRAME_SIZE = 76;
    /**
     * 300 does not fit in the signed length byte at offset 2, so senders write the code 100 and
     * parseBuffer maps 100 back to this size.
     */
    private static final int LONG_FRAME_SIZE = 300;

    private static final int PORT = 60626;
    private static Handler uiHandler;
    private static PowerManager powerManager;
    private static PowerManager.WakeLock wakeLock;


    /**
     * Created in the constructor and registered in cs.openSockets. run() connects it, and
     * sendCommand, sendReceipt, sendPayload and sendPendingMessages write through its output
     * stream directly.
     */
    static Socket socket;

    /**
     * Set by run() once the socket is connected and nulled in its cleanup. The what code 53 branch
     * and the registration frame write to outputStream, so both rely on run() having connected
     * first.
     */
    private static InputStream inputStream;
    private static OutputStream outputStream;

    /**
     * Consumer thread running processQueue. run() interrupts it on shutdown, which makes the wait
     * inside processQueue return.
     */
    static QueueThread workerThread;
    /**
     * Runs on the HandlerThread made in the constructor, so its sends, and the sleeps in
     * sendPendingMessages, never block the reading thread.
     */
    static MessageHandler messageHandler;


    /**
     * The current RetryThread, plus the command code and target number it resends. What codes 26
     * and 27 set this pair before starting a new loop.
     */
    private static Thread retryThread;
    private static byte pendingCommand;
    private static int pendingId;

    static Context context;

    /**
     * Sampled twice, 500 ms apart, when a known contact's code 3 or 21 arrives in call state 1.
     */
    static NwState netState;
    /**
     * Holds a copy of the last accepted 24-byte code 31 or 22 frame. This same array is handed to
     * the UI as the message object.
     */
    public static byte[] lastResponse = new byte[24];
    /**
     * Set by an incoming code 84 and cleared when a known contact's code 3 or 21 arrives. In call
     * state 3, a 24-byte code 31 or 22 frame is accepted only while this is true.
     */
    static boolean pendingAck = false;
    /**
     * Set by incoming codes 81 and 82 and reset when a RetryThread starts. The running RetryThread
     * checks both after each 4-second sleep.
     */
    private static boolean cancelled = false;
    private static boolean abortRequested = false;
    /**
     * While true, further acquireWakeLock calls only reset wakeCount instead of taking a second
     * lock.
     */
    private static boolean wakeHeld = false;

    /**
     * Held by processQueue around the handling of one frame at a time.
     */
    private static final ReentrantLock bufferLock = new ReentrantLock();
    /**
     * Guards sharedMessage, so two threads calling sendMessage cannot overwrite each other's
     * fields before the message is sent.
     */
    private static ReentrantLock messageLock = new ReentrantLock();

    /**
     * Serializes writes to the socket so frames from the handler thread, the queue thread, the
     * retry thread and contact-sync threads never interleave. It also guards sendBuffer.
     */
    static ReentrantLock sendLock = new ReentrantLock();
    /**
     * Shared scratch frame for the what code 53 text frame and the registration frame. Fill it
     * only while holding sendLock.
     */
    private static byte[] sendBuffer = new byte[LONG_FRAME_SIZE];

    /**
     * Producer-consumer queue of whole frames. parseBuffer adds copies under queueMonitor and
     * notifies; processQueue waits on queueMonitor while the queue is empty and takes from the
     * head, so frames are handled in arrival order.
     */
    static List<byte[]> packetQueue = Collections.synchronizedList(new ArrayList<byte[]>());
    static Object queueMonitor = new Object();

    Message message;
    private Thread.UncaughtExceptionHandler defaultHandler;

    /**
     * Holds unparsed bytes carried across reads, up to four long frames (1200 bytes).
     * reassemblyLength counts the valid bytes at its start.
     */
    private static byte[] reassemblyBuffer = new byte[LONG_FRAME_SIZE * 4];
    private static int reassemblyLength = 0;
    /**
     * Counts whole minutes the wake lock has been held while the call state stays above 1.
     */
    private static int wakeCount;
    private static Message sharedMessage;

    /**
     * The order matters here. The handler thread and messageHandler come first, so getHandler
     * works at once. The queue is then cleared and earlier sockets closed before the fresh,
     * unconnected socket is registered, so no frame or socket of a previous session carries over.
     */
    public TcpThreads(Handler handler, Context context) {
        uiHandler = handler;
        TcpThreads.context = context;
        HandlerThread handlerThread = new HandlerThread("TcpThreads");
        handlerThread.start();
        messageHandler = new MessageHandler(this, handlerThread.getLooper());

        // Keeps the previous default handler so UncaughtHandler can forward to it once this one is
        // installed for every thread.
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new UncaughtHandler());

        packetQueue.clear();
        cs.closeAllSockets();

        socket = new Socket();
        cs.openSockets.add(socket);
        netState = new NwState(TcpThreads.context);
    }

    /**
     * Installed as the process-wide default. It only forwards to the handler that was the default
     * when this instance was built.
     */
    final class UncaughtHandler implements Thread.UncaughtExceptionHandler {

        @Override
        public final void uncaughtException(Thread t, Throwable e) {
            defaultHandler.uncaughtException(t, e);
        }
    }

    /**
     * Turns what codes posted by the UI or by processQueue into outgoing frames. arg1 carries the
     * target number and, for what code 53, obj carries the text. Codes not listed are ignored.
     */
    static final class MessageHandler extends Handler {

        MessageHandler(TcpThreads tcpThreads, Looper looper) {
            super(looper);
        }

        @Override
        public final void handleMessage(Message message) {

            switch (message.what) {

                // Codes 26 and 27 replace any running retry loop with a new one that resends
                // command 2 or 20 to the number in arg1.
                case 26:
                    cancelRetries();
                    pendingCommand = 2;
                    pendingId = message.arg1;
                    startRetries();
                    break;

                case 27:
                    cancelRetries();
                    pendingCommand = 20;
                    pendingId = message.arg1;
                    startRetries();
                    break;

                case 37:
                    sendCommand((byte) 37, message.arg1);
                    break;

                case 53:
                    // Builds a 76-byte frame in the shared sendBuffer: own number at offsets 8-11,
                    // offsets 4-7 left zero, and up to 64 bytes of text from offset 12. The rest
                    // stays zero and pads shorter text.
                    sendLock.lock();
                    Arrays.fill(sendBuffer, (byte) 0);
                    sendBuffer[2] = MEDIUM_FRAME_SIZE;

                    sendBuffer[3] = 53;
                    System.arraycopy(cs.myNumberBytes,
                            0, sendBuffer, 8, 4);

                    // getBytes uses the platform default charset. Longer text is cut at 64 bytes;
                    // a 70-byte string, for example, keeps bytes 0-63.
                    byte[] messageBytes = ((String) message.obj).getBytes();

                    int messageLength = 0;
                    if (messageBytes.length > 64) {
                        messageLength = 64;
                    } else {
                        messageLength = messageBytes.length;
                    }
                    System.arraycopy(messageBytes, 0, sendBuffer, 12,
                            messageLength);

                    // The checksum covers offsets 2-75 (74 bytes) and goes into offsets 0 and 1.
                    // This is the rule parseBuffer checks for 76-byte frames.
                    byte[] crc = cs.crc16(0, sendBuffer, 2,
                            MEDIUM_FRAME_SIZE - 2);

                    sendBuffer[0] = crc[0];
                    sendBuffer[1] = crc[1];

                    // The catch takes every Exception, including a null stream before connect, so
                    // the unlock below is always reached.
                    try {
                        outputStream.write(sendBuffer, 0, MEDIUM_FRAME_SIZE);
                    } catch (Exception e) {
                    }
                    sendLock.unlock();
                    break;

                case 55:
                    sendCommand((byte) 55, message.arg1);
                    break;

                // Sends the queued messages for the contact number held in cs.callOption.
                // RetryThread sets that field when an abort arrives for command 20.
                case 60:
                    sendPendingMessages(cs.callOption);
                    break;

                case 65:
                    sendCommand((byte) 65, message.arg1);
                    break;

                // Picks the command from the call state and cs.relayReachable, which a 24-byte
                // code 102 frame sets. State 2 sends 72 or 104, state 3 sends 73 or 105, and other
                // states send nothing. UI code 409 is posted in every case.
                case 75:
                    if (cs.callState == 2) {
                        if (!cs.relayReachable) {
                            sendCommand((byte) 72, message.arg1);
                        } else {
                            sendCommand((byte) 104, message.arg1);
                        }
                    } else if (cs.callState == 3) {
                        if (!cs.relayReachable) {
                            sendCommand((byte) 73, message.arg1);
                        } else {
                            sendCommand((byte) 105, message.arg1);
                        }
                    }
                    TcpThreads.sendMessage(uiHandler, 409,
                            message.arg1, "");
                    break;

                case 101:
                    sendCommand((byte) 101, message.arg1);
                    break;

                case 132:
                    sendCommand((byte) 32, message.arg1);
                    break;

                case 408:
                    sendCommand((byte) 8, message.arg1);
                    break;

                // 6000 sends this device's 270-byte key as command 61. 6004 answers with command
                // 64 and then sends the queued messages at once, because processQueue posts 6004
                // only after storing that contact's key.
                case 6000:
                    sendPayload((byte) 61, message.arg1);
                    break;
                case 6004:
                    sendPayload((byte) 64, message.arg1);
                    sendPendingMessages(message.arg1);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Sends command 11 addressed to this device's own number. It only does so once a number has
     * been assigned, so nothing goes out before registration.
     */
    public static void sendKeepAlive() throws IOException {

        if (cs.myNumber > 0) {
            sendCommand((byte) 11, cs.myNumber);
        }
    }

    /**
     * Blocks on socket reads until the server closes the stream or an IOException occurs, for
     * example after destroy() closes the socket. Both outcomes lead to the same cleanup in
     * finally.
     */
    @Override
    public void run() {

        int bytesCount = 0;

        byte[] buffer = new byte[LONG_FRAME_SIZE];

        reassemblyLength = 0;
        Arrays.fill(reassemblyBuffer, (byte) 0);

        // Needed for the Looper.myLooper().quit() call in the cleanup and for the Looper.loop()
        // call at the end.
        Looper.prepare();

        Socket socket = null;

        try {

            socket = TcpThreads.socket;

            // A timeout of 0 makes connect wait without limit for the server on PORT.
            socket.connect(
                    new InetSocketAddress(cs.serverAddress, PORT),
                    0);

            inputStream = socket.getInputStream();
            outputStream = socket.getOutputStream();

            // The queue consumer starts only after both streams exist, because processQueue may
            // reply through them as soon as the first frame arrives.
            workerThread = new QueueThread();
            workerThread.start();

            Arrays.fill(buffer, (byte) 0);
            // read returns -1 at end of stream, which ends the loop. Each chunk of up to 300 bytes
            // goes to parseBuffer, which keeps partial frames for the next chunk.
            while ((bytesCount = inputStream.read(buffer)) > 0) {
                parseBuffer(buffer, bytesCount);
            }

        } catch (IOException e) {

        } finally {

            // Interrupting the worker wakes it from queueMonitor.wait and makes processQueue
            // return. If workerThread is still null because connect failed, the resulting
            // exception is swallowed by the catch below.
            try {
                if (workerThread.isAlive()) {
                    workerThread.interrupt();
                }
            } catch (Exception e1) {
            } finally {

                if (inputStream != null) {
                    try {
                        inputStream.close();
                        inputStream = null;
                    } catch (IOException ignored) {
                    }
                }

                if (outputStream != null) {
                    try {
                        outputStream.close();
                        outputStream = null;
                    } catch (IOException ignored) {
                    }
                }

                if (socket != null && socket.isConnected()) {
                    try {
                        socket.close();
                    } catch (IOException ignored) {
                    }
                }

                // Quitting messageHandler's looper ends its HandlerThread, so what codes posted
                // after this point are not handled. This thread's own looper is quit as well.
                try {
                    cs.closeAllSockets();

                    if (messageHandler != null) {
                        messageHandler.getLooper().quit();
                    }
                    Looper.myLooper().quit();
                } catch (Exception ignored) {
                }
            }

            // Clears the shared reference and tells the UI with code 202 that the session ended.
            // Reconnecting needs a new instance, since this socket is closed.
            cs.tcpThreads = null;

            sendMessage(uiHandler, 202, 0, "");
        }

        Looper.loop();

    }

    /**
     * Other classes post what codes here to have MessageHandler send frames. It is null until a
     * TcpThreads has been constructed.
     */
    public static Handler getHandler() {
        return messageHandler;
    }

    /**
     * Runs on the QueueThread and is the only consumer of packetQueue. Because it is static
     * synchronized, a second caller would block until the first returns. Each frame is classified
     * by its array length, which parseBuffer already matched to the frame's length code.
     */
    public static synchronized void processQueue() {

        int size = 0;
        byte[] data = new byte[0];

        while (true) {

            synchronized (queueMonitor) {
                // Waits while the queue is empty; parseBuffer notifies after each add. An
                // interrupt from run()'s cleanup ends processing for good.
                while (packetQueue.size() == 0) {
                    try {
                        queueMonitor.wait();
                    } catch (InterruptedException ignored) {
                        return;
                    }
                }
            }

            bufferLock.lock();

            try {

                // If the head cannot be read or removed, size becomes 0, no branch below matches,
                // and nothing is handled for that pass.
                data = packetQueue.get(0);

                try {

                    packetQueue.remove(0);
                    size = data.length;

                } catch (Exception e) {
                    size = 0;
                }

            } catch (Exception e) {
                size = 0;
            }

            // 76-byte frames count only if offsets 12-75 equal cs.deviceHash and the command is 1,
            // so a frame carrying another hash is ignored.
            if (size == MEDIUM_FRAME_SIZE) {

                byte[] temp = new byte[64];
                Arrays.fill(temp, (byte) 0);

                System.arraycopy(data, 12, temp, 0, 64);

                if (Arrays.equals(temp,
                        cs.deviceHash) && data[3] == 1) {

                    // Offsets 8-11 carry the number the server assigned. It is copied into both
                    // cs.myNumber and cs.myNumberBytes, which every outgoing frame places at
                    // offsets 8-11.
                    int assignedId = cs.bytesToInt(data[11], data[10], data[9], data[8]);

                    cs.myNumber = assignedId;

                    System.arraycopy(cs.intToBytes(assignedId), 0, cs.myNumberBytes,
                            0, 4);

                    // Status byte 52 is stored as service status 1. Offset 5 becomes
                    // cs.latestVersionCode, and offsets 6-7 are saved times 60: for example, 5
                    // gives codertwo1 = 300 and codertwo2 = 301.
                    if (data[4] == 52) {

                        cs.serviceStatus = 1;

                        cs.latestVersionCode = data[5];

                        int codertwoValue = cs.bytesToShort(data[6], data[7]);

                        // cs.callLock is held while the codertwo pair is written, the same as in
                        // the command 54 branch.
                        cs.callLock.lock();
                        SharedPreferences.Editor editor = context.getSharedPreferences("codertwo", 0).edit();
                        editor.putInt("codertwo1", codertwoValue * 60);
                        editor.putInt("codertwo2", (codertwoValue * 60) + 1);
                        editor.commit();
                        cs.callLock.unlock();

                    } else {
                        // Any other status byte is stored as it is. Only 38 and 18 are also
                        // forwarded to the UI, with the status as the what code.
                        cs.serviceStatus = data[4];

                        if (data[4] == 38 || data[4] == 18) {
                            sendMessage(uiHandler, data[4], 0, "");
                        }
                    }

                    sendMessage(uiHandler, 201, assignedId, "");

                    // Saves the number with a partner one higher, e.g. 1234 and 1235. The 12-byte
                    // broadcast of command 12 later checks coder1 == coder2 - 1, and a match with
                    // cs.myNumber, before skipping registration.
                    SharedPreferences.Editor editor = context.getSharedPreferences("coder1", 0).edit();
                    editor.putInt("coder1", cs.myNumber);
                    editor.putInt("coder2", cs.myNumber + 1);
                    editor.commit();

                    // Saved under itsday with 52 mapped to 1, matching the value put in
                    // cs.serviceStatus.
                    byte status = data[4];
                    if (status == 52) {
                        status = 1;
                    }

                    SharedPreferences.Editor editor3 = context.getSharedPreferences("itsday", 0).edit();
                    editor3.putInt("its", status);
                    editor3.commit();
                }

            } else if (size == SHORT_FRAME_SIZE) {

                // In received 12-byte frames, offsets 8-11 hold the addressee and offsets 4-7 the
                // sender. This is the reverse of the order sendCommand writes.
                int targetId = cs.bytesToInt(data[11], data[10], data[9], data[8]);
                int sourceId = cs.bytesToInt(data[7], data[6], data[5], data[4]);

                // Target 0 addresses any client; only command 12 is handled there.
                if (targetId == 0) {

                    if (data[3] == 12) {

                        SharedPreferences pref = context.getSharedPreferences("coder1", 0);

                        int coder1 = pref.getInt("coder1", 0);
                        int coder2 = pref.getInt("coder2", 0);

                        // A consistent saved pair that matches the number in memory answers with
                        // command 10 to target 0. Any mismatch sends the registration frame
                        // instead, for example coder1 = 0 on first start.
                        if (coder1 == coder2 - 1 && coder1 > 0 && cs.myNumber > 0
                                && cs.myNumber == coder1) {

                            sendCommand((byte) 10, 0);

                        } else {

                            // Not registered yet: send the device id to obtain a number
                            TcpThreads.sendLock.lock();

                            // The registration frame carries command 1 and the 64-byte
                            // cs.deviceHash at offsets 12-75. Offsets 4-11 stay zero because no
                            // number is known yet, and the checksum covers the last 74 bytes.
                            Arrays.fill(TcpThreads.sendBuffer, (byte) 0);
                            TcpThreads.sendBuffer[2] = MEDIUM_FRAME_SIZE;
                            TcpThreads.sendBuffer[3] = 1;
                            System.arraycopy(cs.deviceHash, 0,
                                    TcpThreads.sendBuffer, 12,
                                    64);

                            byte[] crc = cs.crc16(0, TcpThreads.sendBuffer,
                                    2, 74);

                            TcpThreads.sendBuffer[0] = crc[0];
                            TcpThreads.sendBuffer[1] = crc[1];

                            try {

                                TcpThreads.outputStream.write(TcpThreads.sendBuffer,
                                        0, MEDIUM_FRAME_SIZE);

                            } catch (Exception e) {
                            }

                            TcpThreads.sendLock.unlock();
                        }
                    }

                } else if (cs.myNumber == targetId) {

                    // Codes 3 and 21 first take the wake lock. The sender is then looked up in the
                    // friend database, and an unknown sender is answered with command 37.
                    if (data[3] == 3
                            || data[3] == 21) {

                        acquireWakeLock();

                        FriendDBhandler dbhandler = FriendDBhandler.open(context);

                        Cursor cursor = dbhandler.queryByNumber(sourceId);
                        dbhandler.close();

                        int result = cursor.getCount();

                        if (result > 0) {

                            // Calls cs.deleteFriend for the sender and clears pendingAck, so a
                            // later 24-byte frame in call state 3 waits for a fresh command 84.
                            cs.deleteFriend(sourceId);
                            pendingAck = false;

                            if (cs.callState == 1) {

                                if (!cs.callActive) {

                                    // Connection quality is sampled twice, 500 ms apart, and
                                    // averaged. For example, -70 and -58 give -64, which is not
                                    // below -65, so command 81 is sent, callActive is set and the
                                    // UI gets the code. An average below -65 sends 82 instead.
                                    int level = netState.getConnectionQuality();

                                    try {
                                        Thread.sleep(500);
                                    } catch (InterruptedException ignored) {
                                    }

                                    level = (level + netState
                                            .getConnectionQuality()) / 2;

                                    if (level < -65) {
                                        sendCommand((byte) 82, sourceId);
                                    } else {
                                        sendCommand((byte) 81, sourceId);
                                        cs.callActive = true;
                                        sendMessage(uiHandler, data[3], sourceId,
                                                "");
                                    }
                                }

                            } else if (cs.callState >= 2) {

                                // In call state 2 or higher, a sender other than cs.peerNumber is
                                // answered with command 35. For code 21, that sender is also added
                                // to cs.pendingPeers once; the contains check keeps duplicates
                                // out.
                                if (cs.peerNumber != sourceId) {

                                    sendCommand((byte) 35, sourceId);

                                    if (data[3] == 21) {
                                        if (cs.pendingPeers.size() > 0) {
                                            if (!cs.pendingPeers.contains(sourceId)) {
                                                cs.pendingPeers.add(sourceId);
                                            }
                                        } else {
                                            cs.pendingPeers.add(sourceId);
                                        }
                                    }

                                } else {

                                    // From the current peer in state 2 without speaker mode 105, a
                                    // code 21 is answered with 35. In state 2 with mode 105, a
                                    // code 21 makes only the side with the larger number call
                                    // cs.requestCall, and a code 3 goes to the UI as 41.
                                    if (cs.callState == 2
                                            && cs.speakerMode != 105) {

                                        if (data[3] == 21) {
                                            sendCommand((byte) 35, sourceId);
                                        }
                                    } else if (cs.callState == 2
                                            && cs.speakerMode == 105) {

                                        if (data[3] == 21) {

                                            if (cs.myNumber > cs.peerNumber) {

                                                if (data[3] == 3) {
                                                    cs.beginCall();

                                                } else if (data[3] == 21) {
                                                    cs.requestCall();
                                                }
                                            }
                                        } else {
                                            sendMessage(uiHandler, 41, sourceId,
                                                    "");
                                        }
                                    }
                                }
                            }
                        } else {
                            sendCommand((byte) 37, sourceId);
                        }

                    } else if (data[3] >= 32 && data[3] <= 38) {

                        // Codes 32 to 38 count only from the current peer. They go to the UI and
                        // interrupt any running RetryThread.
                        if (cs.peerNumber == sourceId) {
                            sendMessage(uiHandler, data[3], sourceId, "");
                            cancelRetries();
                        }

                    } else if (data[3] == 8) {

                        // Code 8 from the peer sets cs.disconnectChecked before the UI hears of
                        // it.
                        if (cs.peerNumber == sourceId) {
                            cs.disconnectChecked = true;

                            sendMessage(uiHandler, data[3], sourceId, "");
                        }
                    } else if (data[3] == 81) {
                        // Read by the running RetryThread after its next sleep: 81 ends it
                        // silently, and 82 makes it report the abort to the UI.
                        cancelled = true;

                    } else if (data[3] == 82) {
                        abortRequested = true;

                    } else if (data[3] == 84) {
                        // Lets call state 3 accept the next 24-byte code 31 or 22 frame from the
                        // peer.
                        pendingAck = true;
                    } else if (data[3] == 60) {
                        // Code 60 is what sendPendingMessages sends when it lacks a contact's key.
                        // It is answered by posting 6000, which sends this device's key as command
                        // 61.
                        sendMessage(messageHandler, 6000, sourceId, "");
                    } else if (data[3] == 17) {
                        // Handled on a new ContactSyncTask thread, so its database work and sends
                        // do not hold up the queue.
                        scheduleCheck(sourceId);
                    } else if (data[3] == 12) {

                        // An addressed command 12 only updates the service status, with 52 mapped
                        // to 1. Statuses 15 and 18 are also forwarded to the UI.
                        if (data[4] == 52) {
                            cs.serviceStatus = 1;
                        } else {
                            cs.serviceStatus = data[4];
                            if (data[4] == 15 || data[4] == 18) {
                                sendMessage(uiHandler, data[4], 0, "");
                            }
                        }

                    } else if (data[3] == 54) {

                        // The value in offsets 4-7 is saved times 60 in the codertwo pair, as the
                        // registration reply does with offsets 6-7, and is then forwarded to the
                        // UI.
                        cs.callLock.lock();

                        SharedPreferences.Editor editor2 = TcpThreads.context
                                .getSharedPreferences(
                                        "codertwo", 0).edit();
                        editor2.putInt("codertwo1", sourceId * 60);
                        editor2.putInt("codertwo2",
                                (sourceId * 60) + 1);
                        editor2.commit();

                        cs.callLock.unlock();

                        sendMessage(uiHandler, data[3],
                                sourceId, "");

                    }

                }

            } else if (size == LONG_FRAME_SIZE) {

                // In 300-byte frames, codes 61 and 64 carry a contact's 270-byte key and code 62
                // carries a message. Frames addressed to another number are ignored.
                int targetId = cs.bytesToInt(data[11], data[10], data[9], data[8]);
                int sourceId = cs.bytesToInt(data[7], data[6], data[5], data[4]);

                if (cs.myNumber == targetId) {

                    if (data[3] == 61 || data[3] == 64) {

                        FriendDBhandler dbhandler = FriendDBhandler.open(context);

                        Cursor cursor = dbhandler.queryByNumber(sourceId);

                        int resultCount = cursor.getCount();

                        if (resultCount > 0) {

                            // The key at offsets 12-281 is stored only when column 1 of the friend
                            // row equals the sender.
                            if (sourceId == cursor.getInt(1)) {

                                byte[] publicKey = new byte[270];

                                System.arraycopy(data, 12, publicKey, 0, 270);

                                dbhandler.updatePublicByNumber(sourceId, publicKey);

                                // Only 61 gets an answer: posting 6004 sends our key back as 64,
                                // followed by the queued messages. A received 64 is not answered,
                                // so one exchange ends after two frames.
                                if (data[3] == 61) {
                                    sendMessage(messageHandler, 6004, sourceId,
                                            "");
                                }
                            }

                        }

                        dbhandler.close();

                    } else if (data[3] == 62) {

                        acquireWakeLock();

                        // Offsets 12-15 carry the message id. Together with the sender, it lets
                        // hasMessage skip a message already stored; a skipped message also gets no
                        // receipt.
                        int messageId = cs.bytesToInt(data[15], data[14], data[13], data[12]);

                        FriendDBhandler dbhandler = FriendDBhandler.open(context);

                        Cursor cursor = dbhandler.queryByNumber(sourceId);

                        int resultCount = cursor.getCount();

                        if (resultCount > 0 && sourceId == cursor.getInt(1)) {

                            byte[] publicKey = dbhandler.getPublicByNumber(sourceId);
                            int keyLength = publicKey.length;

                            if (keyLength > 0) {

                                MsgDBHandler msgDBHandler = MsgDBHandler.open(context);

                                if (msgDBHandler.hasMessage(sourceId, messageId) == 0) {

                                    // The ciphertext handed on is the remaining 284 bytes, offsets
                                    // 16-299.
                                    byte[] encrypted = new byte[LONG_FRAME_SIZE - 16];
                                    Arrays.fill(encrypted, (byte) 0);
                                    System.arraycopy(data, 16, encrypted, 0, LONG_FRAME_SIZE - 16);

                                    try {

                                        String body = "";

                                        int encryptionType;
                                        // The stored type records which layer the local copy uses:
                                        // 2 when a user key is set, 1 otherwise, and 3 below when
                                        // cs.p2Bytes is too short to decrypt with.
                                        if (cs.userKey.length() > 0) {
                                            encryptionType = 2;
                                        } else {
                                            encryptionType = 1;
                                        }

                                        // With cs.p2Bytes available, udp.basic_tcp_2 decrypts the
                                        // message. A result of exactly one zero byte is treated as
                                        // failure and triggers a fresh key send through 6000.
                                        // Otherwise the text is trimmed, re-encrypted with cs.aes
                                        // and stored; the UI gets 251 and the sender gets receipt
                                        // 63.
                                        if (cs.p2Bytes.length > 2) {

                                            byte[] decrypted = udp.basic_tcp_2(
                                                    cs.p2Bytes, encrypted);
                                            if (decrypted.length == 1 && decrypted[0] == 0) {

                                                sendMessage(messageHandler, 6000, sourceId,
                                                        "");

                                            } else {

                                                cs.showNotification(0);

                                                String messageBody = new String(
                                                        decrypted, "UTF-8");
                                                messageBody = messageBody.trim();

                                                // If cs.aes throws, body stays empty and the empty
                                                // body is still stored.
                                                try {
                                                    body = cs.aes
                                                            .encrypt(messageBody);
                                                } catch (Exception e) {
                                                }

                                                msgDBHandler.insertSentMessage(
                                                        messageId, encryptionType,
                                                        sourceId, 10, body, "");

                                                sendMessage(uiHandler, 251,
                                                        sourceId, "");

                                                sendReceipt((byte) 63, sourceId,
                                                        messageId);

                                            }
                                        } else {

                                            // Without cs.p2Bytes, the raw ciphertext is stored as
                                            // hex text with type 3, and a receipt is still sent.
                                            encryptionType = 3;

                                            body = Aes.bytesToHex(encrypted);

                                            msgDBHandler.insertSentMessage(messageId,
                                                    encryptionType, sourceId,
                                                    10, body, "");

                                            sendMessage(uiHandler, 251,
                                                    sourceId, "");

                                            sendReceipt((byte) 63, sourceId,
                                                    messageId);
                                        }

                                        // Runs only when nothing above threw. Any exception skips
                                        // the badge and is dropped.
                                        cs.BadgeCount
                                                .incrementBadge(context);

                                    } catch (Exception e) {
                                    }

                                }
                                msgDBHandler.close();

                            } else {
                                // A known contact with an empty stored key is sent this device's
                                // key through 6000, and the message is not stored.
                                sendMessage(messageHandler, 6000, sourceId, "");
                            }

                        } else {
                            sendCommand((byte) 37, sourceId);
                        }
                        dbhandler.close();
                    }
                }

            } else if (size == 24) {

                // In 24-byte frames, offsets 16-19 hold the peer number and offsets 20-23 the
                // addressee.
                if (data[3] == 31
                        || data[3] == 22) {

                    int peer = cs.bytesToInt(data[19], data[18], data[17], data[16]);
                    int addressee = cs.bytesToInt(data[23], data[22], data[21], data[20]);

                    // Accepted only when cs.linkState is 3, the peer is not yet reachable and both
                    // numbers match, so repeats are ignored once one frame is taken. In state 2
                    // this side confirms with command 84; in state 3 it waits for that 84
                    // (pendingAck) before accepting.
                    if (cs.linkState == 3 && !cs.peerReachable
                            && peer == cs.peerNumber && addressee == cs.myNumber) {

                        if (cs.callState == 2) {

                            sendCommand((byte) 84, peer);

                            cs.peerReachable = true;
                            Arrays.fill(lastResponse, (byte) 0);
                            System.arraycopy(data, 0, lastResponse, 0, 24);
                            sendMessage(uiHandler, data[3],
                                    peer, lastResponse);

                        } else if (cs.callState == 3) {

                            if (pendingAck) {

                                cs.peerReachable = true;
                                Arrays.fill(lastResponse, (byte) 0);
                                System.arraycopy(data, 0, lastResponse, 0, 24);
                                sendMessage(uiHandler, data[3],
                                        peer, lastResponse);
                            }
                        }
                    }
                } else if (data[3] == 102) {

                    // Code 102 from the peer to this device stores the whole frame in
                    // cs.packetHeader and sets cs.relayReachable. That flag steers what code 75 in
                    // MessageHandler to commands 104 and 105.
                    int peer = cs.bytesToInt(data[19], data[18], data[17], data[16]);
                    int addressee = cs.bytesToInt(data[23], data[22], data[21], data[20]);

                    if (peer == cs.peerNumber && addressee == cs.myNumber) {

                        System.arraycopy(data, 0, cs.packetHeader, 0, 24);
                        cs.relayReachable = true;
                    }
                }

            } else if (size == 16) {

                int targetId = cs.bytesToInt(data[11], data[10], data[9], data[8]);
                int sourceId = cs.bytesToInt(data[7], data[6], data[5], data[4]);

                // A 16-byte code 63 frame, with the message id at offsets 12-15, marks that
                // message read and tells the UI with 254.
                if (cs.myNumber == targetId && data[3] == 63) {

                    int messageId = cs.bytesToInt(data[15], data[14], data[13], data[12]);

                    MsgDBHandler msgDBHandler = MsgDBHandler.open(context);
                    msgDBHandler.markAsRead(messageId, sourceId);

                    sendMessage(uiHandler, 254, sourceId, "");

                    Cursor cursor = msgDBHandler.getIncomingMessagesByNumber(sourceId);
                    msgDBHandler.close();

                    // When the list that sendPendingMessages sends from is empty for that contact,
                    // command 65 is sent.
                    if (cursor.getCount() == 0) {
                        sendCommand((byte) 65, sourceId);
                    }
                }
            }

            // Zeroes the handled frame before bufferLock is released for the next one.
            Arrays.fill(data, (byte) 0);

            bufferLock.unlock();

        }
    }

    /**
     * Closing the socket makes the blocking read in run() throw, which runs its cleanup and ends
     * the session.
     */
    public void destroy() {

        try {
            socket.close();
        } catch (IOException e) {
        }

    }

    /**
     * The consumer thread. It ends when processQueue returns after an interrupt.
     */
    static final class QueueThread extends Thread {

        QueueThread() {
        }

        @Override
        public final void run() {
            processQueue();
        }
    }

    /**
     * Sends pendingCommand to pendingId at 0 and 4 seconds, then keeps checking every 4 seconds.
     * With no reply it posts 7 after nine sleeps, about 36 seconds; attempts reaches 9 and fails
     * the while test.
     */
    private static final class RetryThread extends Thread {

        int sent = 0;
        int attempts = 0;

        private RetryThread() {
        }

        @Override
        public final void run() {

            // The flags are reset at start so an 81 or 82 left over from an earlier loop does not
            // end this one.
            cancelled = false;
            abortRequested = false;

            do {
                if (sent < 2) {
                    sendCommand(pendingCommand, pendingId);
                    sent++;
                }

                try {
                    // An interrupt from cancelRetries ends the loop without posting anything.
                    Thread.sleep(4000);
                } catch (InterruptedException ignored) {
                    return;
                }

                attempts++;

                // cancelled (incoming 81) ends the loop quietly. abortRequested (incoming 82)
                // reports 83 to the UI for command 2, or sets cs.pendingDisconnect and stores
                // pendingId in cs.callOption for command 20, then posts 7 with cs.peerNumber.
                if (cancelled)
                    return;
                else if (abortRequested) {

                    if (pendingCommand == 2) {
                        sendMessage(uiHandler, 83,
                                pendingId, "");
                    }

                    if (pendingCommand == 20) {
                        cs.pendingDisconnect = true;
                        cs.callOption = pendingId;
                    }

                    sendMessage(uiHandler, 7,
                            cs.peerNumber, "");
                    return;
                }


            } while (attempts <= 8);

            sendMessage(uiHandler, 7, cs.peerNumber, "");

        }
    }

    /**
     * Started for each incoming command 17. For a known contact it sends the queued messages, then
     * sends command 65 if that list is empty when checked. A number of zero or below is ignored.
     */
    private static final class ContactSyncTask implements Runnable {

        private final int peer;

        ContactSyncTask(int peer) {
            this.peer = peer;
        }

        @Override
        public final void run() {

            if (peer > 0) {

                FriendDBhandler dbhandler = FriendDBhandler.open(context);
                Cursor cursor = dbhandler.queryByNumber(peer);
                dbhandler.close();

                if (cursor.getCount() > 0) {

                    try {
                        sendPendingMessages(peer);
                    } catch (Exception ignored) {
                    }

                    MsgDBHandler msgDBHandler = MsgDBHandler.open(context);
                    Cursor pending = msgDBHandler.getIncomingMessagesByNumber(peer);
                    msgDBHandler.close();

                    if (pending.getCount() == 0) {
                        sendCommand((byte) 65, peer);
                    }
                }
            }
        }
    }

    /**
     * Only interrupts the thread, so the RetryThread returns from its sleep without posting. Does
     * nothing when no loop was started or it has already finished.
     */
    private static void cancelRetries() {

        if (retryThread != null) {
            if (retryThread.isAlive()) {
                retryThread.interrupt();
            }
        }
    }

    private static void startRetries() {

        // The field is replaced so that later cancels reach the newest loop.
        retryThread = new Thread(new RetryThread());
        retryThread.start();
    }

    private static void scheduleCheck(int peer) {

        new Thread(new ContactSyncTask(peer)).start();

    }

    /**
     * Message.obtain(handler) sets the target, so handler must not be null. arg1 carries a number,
     * and obj is an empty string or lastResponse.
     */
    private static void sendMessage(Handler handler, int what, int arg1, Object object) {

        messageLock.lock();

        sharedMessage = Message.obtain(handler);
        sharedMessage.what = what;
        sharedMessage.arg1 = arg1;
        sharedMessage.obj = object;
        handler.sendMessage(sharedMessage);

        messageLock.unlock();
    }

    /**
     * Builds a 12-byte frame: checksum at 0-1, length 12, command, targetId at offsets 4-7 and own
     * number at 8-11. The checksum covers offsets 2-11, and write failures, including an
     * unconnected socket, are ignored.
     */
    static void sendCommand(byte command, int targetId) {

        sendLock.lock();

        try {

            Socket socket = TcpThreads.socket;

            byte[] commandBuffer = new byte[SHORT_FRAME_SIZE];
            Arrays.fill(commandBuffer, (byte) 0);
            commandBuffer[2] = SHORT_FRAME_SIZE;
            commandBuffer[3] = command;
            System
                    .arraycopy(cs.intToBytes(targetId), 0, commandBuffer, 4, 4);
            System.arraycopy(cs.myNumberBytes, 0, commandBuffer, 8, 4);

            byte[] crc = cs.crc16(0, commandBuffer, 2,
                    SHORT_FRAME_SIZE - 2);

            commandBuffer[0] = crc[0];
            commandBuffer[1] = crc[1];
            socket.getOutputStream().write(commandBuffer, 0, SHORT_FRAME_SIZE);

        } catch (IOException ignored) {
        }

        sendLock.unlock();
    }

    /**
     * 16-byte frame with the message id at offsets 12-15 after the two numbers. The checksum
     * covers offsets 2-15.
     */
    private static void sendReceipt(byte command, int targetId, int messageId) {

        sendLock.lock();

        try {
            Socket socket = TcpThreads.socket;

            byte[] commandBuffer = new byte[16];
            Arrays.fill(commandBuffer, (byte) 0);
            commandBuffer[2] = 16;
            commandBuffer[3] = 63;
            System.arraycopy(cs.intToBytes(targetId), 0, commandBuffer, 4, 4);
            System.arraycopy(cs.myNumberBytes, 0, commandBuffer, 8, 4);
            System.arraycopy(cs.intToBytes(messageId), 0, commandBuffer, 12, 4);

            byte[] crc = cs.crc16(0, commandBuffer, 2,
                    14);

            commandBuffer[0] = crc[0];
            commandBuffer[1] = crc[1];
            socket.getOutputStream().write(commandBuffer, 0,
                    16);

        } catch (IOException ignored) {
        }

        sendLock.unlock();
    }

    /**
     * Sends this device's key from cs.p1Bytes at offsets 12-281 of a 300-byte frame. Nothing is
     * written unless the command is 61 or 64 and cs.p1Bytes has more than one byte.
     */
    private static void sendPayload(byte command, int targetId) {

        sendLock.lock();

        try {
            Socket socket = TcpThreads.socket;

            byte[] commandBuffer = new byte[LONG_FRAME_SIZE];
            Arrays.fill(commandBuffer, (byte) 0);
            // length code 100 stands for a 300-byte frame
            commandBuffer[2] = 100;
            commandBuffer[3] = command;
            System.arraycopy(cs.intToBytes(targetId), 0, commandBuffer, 4, 4);
            System.arraycopy(cs.myNumberBytes, 0, commandBuffer, 8, 4);

            if ((command == 61 || command == 64) && cs.p1Bytes.length > 1) {

                System.arraycopy(cs.p1Bytes, 0, commandBuffer,
                        12,
                        270);

                byte[] crc = cs.crc16(0, commandBuffer, 2, LONG_FRAME_SIZE - 2);

                commandBuffer[0] = crc[0];
                commandBuffer[1] = crc[1];

                socket.getOutputStream().write(commandBuffer, 0, LONG_FRAME_SIZE);
            }

        } catch (IOException ignored) {
        }

        sendLock.unlock();
    }

    /**
     * Needs the contact's key first. With fewer than 2 bytes stored, it sends command 60, which
     * the other side answers with its key (see the code 60 branch in processQueue), and stops.
     */
    private static void sendPendingMessages(int contactNumber) {

        FriendDBhandler dbhandler = FriendDBhandler.open(context);
        byte[] peerKey = dbhandler.getPublicByNumber(contactNumber);
        dbhandler.close();

        if (peerKey.length < 2) {
            sendCommand((byte) 60, contactNumber);

        } else {

            MsgDBHandler msgDBHandler = MsgDBHandler.open(context);

            Cursor cursor = msgDBHandler.getIncomingMessagesByNumber(contactNumber);

            msgDBHandler.close();

            if (cursor.getCount() > 0) {

                int resultCount = cursor.getCount();

                Socket socket = TcpThreads.socket;
                byte[] buffer = new byte[LONG_FRAME_SIZE];

                // Each matching row becomes a 300-byte code 62 frame. The message id comes from
                // column 2 into offsets 12-15, and the text from column 5 is decrypted with
                // cs.aes, then encrypted for the contact by udp.basic_tcp_1 into 256 bytes at
                // offset 16. Rows whose column 3 differs are skipped.
                for (int i = 0; i < resultCount; i++) {

                    int targetId = cursor.getInt(3);

                    if (targetId == contactNumber) {

                        Arrays.fill(buffer, (byte) 0);
                        buffer[2] = 100;
                        buffer[3] = 62;
                        System.arraycopy(cs.intToBytes(contactNumber), 0, buffer, 4, 4);
                        System.arraycopy(cs.myNumberBytes, 0, buffer, 8, 4);
                        System.arraycopy(cs.intToBytes(cursor.getInt(2)), 0, buffer, 12, 4);

                        String messageBody = "";
                        int encryptionLayer = cursor.getInt(1);

                        // Layer 1 rows require no user key and layer 2 rows require one. On a
                        // mismatch the whole method returns, leaving this row and all later rows
                        // unsent. Other layers are sent with an empty body.
                        if (encryptionLayer == 1) {
                            if (cs.userKey.length() > 0) {
                                return;
                            }
                            try {
                                messageBody = cs.aes.decrypt(cursor.getString(5));
                            } catch (Exception ignored) {
                            }
                        } else if (encryptionLayer == 2) {
                            if (cs.userKey.length() <= 0) {
                                return;
                            }
                            try {
                                messageBody = cs.aes.decrypt(cursor.getString(5));
                            } catch (Exception ignored) {
                            }
                        }

                        System.arraycopy(udp.basic_tcp_1(peerKey, messageBody.getBytes()), 0, buffer,
                                16,
                                256);

                        byte[] crcBytes = cs.crc16(0, buffer, 2, LONG_FRAME_SIZE - 2);
                        buffer[0] = crcBytes[0];
                        buffer[1] = crcBytes[1];

                        // sendLock is taken per frame rather than for the whole loop, so other
                        // senders can write between messages.
                        TcpThreads.sendLock.lock();
                        try {
                            socket.getOutputStream().write(buffer, 0, LONG_FRAME_SIZE);
                        } catch (IOException ignored) {
                        }
                        TcpThreads.sendLock.unlock();

                        cursor.moveToNext();
                        try {
                            // Pauses 500 ms between frames. When run from MessageHandler this
                            // delays its other what codes; ten rows, for example, take about 5
                            // seconds.
                            Thread.sleep(500);
                        } catch (InterruptedException ignored) {
                        }

                    }
                }

            }
        }

    }

    // Splits the received bytes into frames and queues them; incomplete data is kept for the next read
    private static void parseBuffer(byte[] inputBuffer, int bytesRead) {

        // bytesRead never exceeds the 300-byte read buffer in run(), so this copy always fits.
        byte[] processingBuffer = new byte[LONG_FRAME_SIZE];
        System.arraycopy(inputBuffer, 0, processingBuffer, 0, bytesRead);

        int cursor = 0;

        while (cursor < bytesRead) {

            // At least three bytes are needed to read the length code at offset 2; fewer fall
            // through to the reassembly step.
            if (cursor + 2 >= bytesRead) {
                break;
            }

            // The length code is a signed byte. Only 12, 16, 24, 76 and 100 (meaning 300) are
            // valid, and anything else stops this first pass.
            int lengthField = processingBuffer[cursor + 2];

            if (lengthField == 100) {
                lengthField = LONG_FRAME_SIZE;
            }


            if (lengthField != SHORT_FRAME_SIZE && lengthField != 16 && lengthField != 24
                    && lengthField != MEDIUM_FRAME_SIZE && lengthField != LONG_FRAME_SIZE) {
                break;
            }

            // A frame that runs past this read stops the first pass, and its bytes go to
            // reassemblyBuffer. For example, a 300-byte frame with only 200 bytes arrived.
            if (cursor + lengthField > bytesRead) {
                break;
            }

            // Two checksum rules apply: 12-, 24- and 76-byte frames are checked as received, and
            // 16- and 300-byte frames are checked on the swapped copy below.
            if (lengthField != SHORT_FRAME_SIZE && lengthField != 24
                    && lengthField != MEDIUM_FRAME_SIZE) {

                if (lengthField != 16 && lengthField != LONG_FRAME_SIZE) {
                    break;
                }

                // 16- and 300-byte frames are checksummed with the two id fields swapped
                byte[] crcInput = new byte[LONG_FRAME_SIZE];
                Arrays.fill(crcInput, (byte) 0);
                System.arraycopy(processingBuffer, cursor, crcInput, 0, lengthField);
                // Copying 4-7 into 8-11 and 8-11 into 4-7 of the scratch copy restores the
                // target-first order in which sendReceipt and sendPayload write these fields.
                System.arraycopy(processingBuffer, cursor + 4, crcInput, 8, 4);
                System.arraycopy(processingBuffer, cursor + 8, crcInput, 4, 4);

                byte[] crc = cs.crc16(0, crcInput, 2, lengthField - 2);

                if (crcInput[0] != crc[0] || crcInput[1] != crc[1]) {
                    break;
                }

                if (lengthField == 16) {

                    // Each accepted frame is copied into its own array and queued under
                    // queueMonitor; notify wakes the waiting processQueue.
                    synchronized (queueMonitor) {

                        byte[] queuedPacket = new byte[16];
                        System.arraycopy(processingBuffer, cursor, queuedPacket, 0, lengthField);

                        TcpThreads.packetQueue.add(queuedPacket);
                        queueMonitor.notify();

                    }

                } else if (lengthField == LONG_FRAME_SIZE) {

                    synchronized (queueMonitor) {

                        byte[] queuedPacket = new byte[LONG_FRAME_SIZE];
                        System.arraycopy(processingBuffer, cursor, queuedPacket, 0, lengthField);

                        TcpThreads.packetQueue.add(queuedPacket);
                        queueMonitor.notify();

                    }

                }

                // Consuming the read exactly also discards any earlier leftovers, since a read
                // that parses fully is treated as a fresh start.
                cursor += lengthField;
                if (cursor == bytesRead) {
                    reassemblyLength = 0;
                    Arrays.fill(reassemblyBuffer, (byte) 0);
                    return;
                }

            } else {

                // The checksum covers the frame from offset 2 to its end, e.g. 10 bytes for a
                // 12-byte frame.
                int payloadLength = lengthField - 2;
                byte[] expectedCrc = cs.crc16(0,
                        processingBuffer, cursor + 2, payloadLength);

                if (processingBuffer[cursor] != expectedCrc[0]
                        || processingBuffer[cursor + 1] != expectedCrc[1]) {
                    break;
                }

                if (lengthField == SHORT_FRAME_SIZE) {

                    synchronized (queueMonitor) {

                        byte[] queuedPacket = new byte[SHORT_FRAME_SIZE];
                        System.arraycopy(processingBuffer, cursor, queuedPacket, 0, lengthField);

                        TcpThreads.packetQueue.add(queuedPacket);
                        queueMonitor.notify();

                    }

                } else if (lengthField == 24) {

                    synchronized (queueMonitor) {

                        byte[] queuedPacket = new byte[24];
                        System.arraycopy(processingBuffer, cursor, queuedPacket, 0, lengthField);

                        TcpThreads.packetQueue.add(queuedPacket);
                        queueMonitor.notify();

                    }

                } else if (lengthField == MEDIUM_FRAME_SIZE) {

                    synchronized (queueMonitor) {

                        byte[] queuedPacket = new byte[MEDIUM_FRAME_SIZE];
                        System.arraycopy(processingBuffer, cursor, queuedPacket, 0, lengthField);

                        TcpThreads.packetQueue.add(queuedPacket);
                        queueMonitor.notify();

                    }

                }

                cursor += lengthField;

                if (cursor == bytesRead) {
                    reassemblyLength = 0;
                    Arrays.fill(reassemblyBuffer, (byte) 0);
                    return;
                }
            }
        }

        // Bytes from cursor onward are appended after those kept from earlier reads. Example: a
        // 300-byte frame arriving as 200 then 100 bytes stores 200 here first. If the second read
        // does not parse on its own, it stops at cursor 0, giving 200 + 100 - 0 = 300, and the
        // rescan below queues the whole frame.
        int remainingBytes = reassemblyLength + bytesRead - cursor;

        // More than 1200 bytes would overflow reassemblyBuffer, so the kept count is reset to 0
        // and this read is discarded instead.
        if (remainingBytes <= LONG_FRAME_SIZE * 4) {

            System.arraycopy(inputBuffer, cursor, reassemblyBuffer,
                    reassemblyLength, bytesRead - cursor);

        } else {
            reassemblyLength = 0;
            return;
        }

        // Rescans from the start of reassemblyBuffer. Unlike the first pass, a bad length code or
        // checksum advances one byte to resynchronize instead of stopping.
        cursor = 0;
        while (cursor < remainingBytes) {

            // With too few bytes for a length code, or an incomplete frame below, the tail is
            // moved to the front and kept for the next read.
            if (cursor + 2 >= remainingBytes) {

                System.arraycopy(reassemblyBuffer, cursor, reassemblyBuffer, 0,
                        remainingBytes - cursor);
                reassemblyLength = remainingBytes - cursor;
                return;
            }

            int lengthField = reassemblyBuffer[cursor + 2];

            if (lengthField == 100) {
                lengthField = LONG_FRAME_SIZE;
            }

            if (lengthField == SHORT_FRAME_SIZE || lengthField == 16
                    || lengthField == 24 || lengthField == MEDIUM_FRAME_SIZE
                    || lengthField == LONG_FRAME_SIZE) {

                if (cursor + lengthField > remainingBytes) {

                    System.arraycopy(reassemblyBuffer, cursor, reassemblyBuffer, 0,
                            remainingBytes - cursor);
                    reassemblyLength = remainingBytes - cursor;
                    return;
                }

                if (lengthField == SHORT_FRAME_SIZE || lengthField == 24
                        || lengthField == MEDIUM_FRAME_SIZE) {

                    int payloadLength = lengthField - 2;
                    byte[] expectedCrc = cs.crc16(0, reassemblyBuffer, cursor + 2, payloadLength);

                    if (reassemblyBuffer[cursor] == expectedCrc[0]
                            && reassemblyBuffer[cursor + 1] == expectedCrc[1]) {

                        if (lengthField == SHORT_FRAME_SIZE) {

                            synchronized (queueMonitor) {

                                byte[] queuedPacket = new byte[SHORT_FRAME_SIZE];
                                System.arraycopy(reassemblyBuffer, cursor, queuedPacket, 0, lengthField);

                                packetQueue.add(queuedPacket);
                                queueMonitor.notify();

                            }

                        } else if (lengthField == 24) {

                            synchronized (queueMonitor) {

                                byte[] queuedPacket = new byte[24];
                                System.arraycopy(reassemblyBuffer, cursor, queuedPacket, 0, lengthField);

                                packetQueue.add(queuedPacket);
                                queueMonitor.notify();

                            }

                        } else if (lengthField == MEDIUM_FRAME_SIZE) {

                            synchronized (queueMonitor) {

                                byte[] queuedPacket = new byte[MEDIUM_FRAME_SIZE];
                                System.arraycopy(reassemblyBuffer, cursor, queuedPacket, 0, lengthField);

                                packetQueue.add(queuedPacket);
                                queueMonitor.notify();

                            }

                        }

                        cursor += lengthField;

                        if (cursor == remainingBytes) {
                            reassemblyLength = 0;
                            Arrays.fill(reassemblyBuffer, (byte) 0);
                            return;
                        }

                    } else {
                        cursor++;
                    }

                } else if (lengthField == 16 || lengthField == LONG_FRAME_SIZE) {

                    byte[] crcInput = new byte[LONG_FRAME_SIZE];
                    Arrays.fill(crcInput, (byte) 0);
                    System.arraycopy(reassemblyBuffer, cursor, crcInput, 0, lengthField);
                    System.arraycopy(reassemblyBuffer, cursor + 4, crcInput, 8, 4);
                    System.arraycopy(reassemblyBuffer, cursor + 8, crcInput, 4, 4);

                    byte[] crc = cs.crc16(0, crcInput, 2, lengthField - 2);

                    if (crcInput[0] == crc[0] && crcInput[1] == crc[1]) {

                        if (lengthField == 16) {

                            synchronized (queueMonitor) {

                                byte[] queuedPacket = new byte[16];
                                System.arraycopy(reassemblyBuffer, cursor, queuedPacket, 0, lengthField);

                                packetQueue.add(queuedPacket);
                                queueMonitor.notify();

                            }

                        } else if (lengthField == LONG_FRAME_SIZE) {

                            synchronized (queueMonitor) {

                                byte[] queuedPacket = new byte[LONG_FRAME_SIZE];
                                System.arraycopy(reassemblyBuffer, cursor, queuedPacket, 0, lengthField);

                                packetQueue.add(queuedPacket);
                                queueMonitor.notify();

                            }

                        }

                        cursor += lengthField;
                        if (cursor == remainingBytes) {
                            reassemblyLength = 0;
                            Arrays.fill(reassemblyBuffer, (byte) 0);
                            return;
                        }

                    } else {
                        cursor++;
                    }

                }

            } else {
                cursor++;
            }
        }
    }

    /**
     * Runs on its own thread because it sleeps for minutes. The first call takes a full wake lock
     * that also turns the screen on, and holds it while cs.callState stays above 1, checking once
     * a minute. A call while the lock is held resets wakeCount, which extends the hold.
     */
    @SuppressLint("Wakelock")
    private static void acquireWakeLock() {

        new Thread(new Runnable() {

            @Override
            public final void run() {

                String tag = "My_wake_tcp";

                if (!wakeHeld) {

                    wakeCount = 0;
                    wakeHeld = true;

                    try {

                        powerManager = (PowerManager) context
                                .getSystemService(Context.POWER_SERVICE);

                        wakeLock = powerManager
                                .newWakeLock(PowerManager.FULL_WAKE_LOCK
                                        | PowerManager.ACQUIRE_CAUSES_WAKEUP, tag);

                        wakeLock.acquire();

                        // The lock is released after three checks in a row with call state above
                        // 1, or at the first check at or below 1, so it lasts at least one minute.
                        // For example, a reset between the second and third check pushes the
                        // release to five minutes.
                        while (wakeCount < 3) {

                            Thread.sleep(60_000);

                            if (cs.callState > 1) {
                                wakeCount++;
                            } else {
                                break;
                            }
                        }

                    } catch (Exception ignored) {
                    }

                    try {

                        // Released only if still held; wakeHeld is cleared afterwards so the next
                        // call takes a new lock.
                        if (wakeLock.isHeld()) {
                            wakeLock.release();
                        }

                    } catch (Exception ignored) {
                    }

                    wakeHeld = false;

                } else {
                    wakeCount = 0;
                }
            }

        }).start();

    }
}
