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
import java.lang.ref.WeakReference;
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
            System.loadLibrary("allspeexopus");
            try { Thread.sleep(1000); } catch (InterruptedException e) {}
        } catch (Throwable e) {}
    }

    static AssetManager assetManager;
    static final int PACKET_SIZE = 82;
    private static Handler uiHandler;
    private static Thread socketThread,sendThread,resendThread,keepLiveThread,messageThread,connThread,incomingThread,keyloadthread;
    public static Thread.UncaughtExceptionHandler defaultExceptionHandler;
    private static int rcv_length;
    static List<DatagramPacket> packetBuffer = Collections.synchronizedList(new ArrayList<DatagramPacket>());
    private static byte[] socketbuf = new byte[1000];
    static final Object lockObj = new Object();
    static EventHandler eventHandler;
    private static DatagramPacket datagrampacket = null;
    private static String port2 ="";
    private static String port3 = "";
    private static Message message;
    static byte[] ackBytes = new byte[10];
    private static Context context;
    private static final ReentrantLock ReentrantReceiverLock = new ReentrantLock();
    private static final ReentrantLock connectLock = new ReentrantLock();
    private static boolean keepAliveActive = false;
    private static byte[] keepAliveBuf = new byte[10];
    private static final ReentrantLock messageLock = new ReentrantLock();
    private static int retry_count;
    static boolean callEnded = false;
    private static final ReentrantLock checkcallreenl = new ReentrantLock();
    private static boolean callTimerRunning = false;
    private static int audioPacketCount;
    private static final ReentrantLock registerLock = new ReentrantLock();
    private static byte[] callcontrolbuf = new byte[300];
    private static boolean uiflag = false;
    private static int audio_sr = 24000;
    private static int frameSamples = 480;
    private static int mBufferSize =960;
    private static int aout_length = 962;
    private static byte[] audiobuf2 = new byte[82];
    private static byte[] audiobuf = new byte[82];
    private static AudioManager mAudioManager = null;
    private static AudioRecord mAudioRecord = null;
    private static AudioTrack mTrack = null;
    static byte[] deckey = null;
    private static byte[] controlbuf = new byte[24];
    private static final ReentrantLock keyreenl = new ReentrantLock();
    private static ReentrantLock ui_ql = new ReentrantLock();
    private static int sensor_counter;
    static NwState nwState;
    static long call_timer;
    static long calltime_start;
    static DatagramPacket outPacket;
    private static int sampleRate;
    private static int sampleRate_Opus;
    private static byte au_codec = 0;
    private static SensorManager mSensorManager = null;
    private static Sensor mSensor_accel,mSensor_gyro,mSensor_magnet ;
    private static ReentrantLock socketLock;
    private static boolean aplyr = false;

    public  static native void init_ndk();
    public native static byte[] r1(int[] a_9_select,int ims_check);

    @Override
    protected void finalize() throws Throwable {
        cs.udpSocket.close();
        super.finalize();
    }
    public static native byte[] basic_init(byte [] key);
    public static native byte[] basic_tcp_1(byte [] txt_picked,byte [] key);
    public static native byte[] basic_tcp_2(byte [] str2,byte [] key);
    public static native byte[] text_2(byte [] c);

    public udp(Handler handler, Context context_) {
        //Catch uncaught exception
        defaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new UncaughtHandler());

        uiHandler = handler;
        udp.context = context_;
        eventHandler = new EventHandler(this);

        try { Thread.sleep(1000); } catch (InterruptedException e) {}
        init_ndk();

        detect_sample_rate();
        nwState = new NwState(context_);
        registerSensor();
        cs.callAccepted = false;
    }
    public static Handler getHandler() {
        return eventHandler;
    }
    final class UncaughtHandler implements Thread.UncaughtExceptionHandler {
        public void uncaughtException(Thread thread, Throwable ex) {
            defaultExceptionHandler.uncaughtException(thread, ex);
        }
    }
    private static final class ConnectTo2Thread extends Thread {
        byte []port2ip = new byte[16];
        byte []port3ip = new byte[16];
        public void run() {
            int netSt = nwState.getConnectionQuality();
            if(cs.speakerMode == 105 || cs.callState != 2 || netSt!= 1) {
                try{
                    DatagramPacket p2 = new DatagramPacket(port2ip, port2ip.length, cs.publicAddress, cs.publicPort);
                    for (int n = 0; n < 7; n++) {
                        try {
                            Arrays.fill(port2ip, (byte) 0);
                            port2ip[2] = 0x10;
                            port2ip[3] = 0x04;
                            port2ip[4] = au_codec;
                            System.arraycopy(cs.myNumberBytes, 0, port2ip, 8, 4);
                            System.arraycopy(cs.intToBytes(cs.ackcode), 0, port2ip, 12, 4);
                            byte[] crc = cs.crc16(0, port2ip, 2, 14);
                            port2ip[0] = crc[0];
                            port2ip[1] = crc[1];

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
            if (cs.speakerMode == 105) {
                if(cs.callState == 2) {
                    if (cs.linkState == 5 || cs.linkState == 1) {

                    } else {
                        sendmsg(uiHandler, 7, cs.peerNumber, "");
                        cs.pendingDisconnect = true;
                        cs.callOption = cs.peerNumber;
                    }
                }
                else {
                    if (cs.linkState == 5 || cs.linkState == 1) {

                    } else {
                        sendmsg(uiHandler, 409, cs.peerNumber, "");
                    }
                }
            }
            else{
                if (cs.linkState == 5 || cs.linkState == 1) {

                } else {
                    int counter =0;
                    int cntr2 = 0;
                    InetAddress rcvIP = null;
                    while ( cs.linkState != 5 && cs.linkState != 1) {
                        if(cs.relayReachable) {
                            port2ip = new byte[]{cs.packetHeader[8], cs.packetHeader[9], cs.packetHeader[10], cs.packetHeader[11]};
                            try {
                                rcvIP = InetAddress.getByAddress(port2ip);
                            } catch (UnknownHostException e) {
                            }
                            int rcvPort = ((cs.packetHeader[5] & 0xFF) << 8) | (cs.packetHeader[4] & 0xFF);
                            try
                            {
                                DatagramPacket dp = new DatagramPacket(port3ip, port3ip.length, rcvIP, rcvPort);
                                Arrays.fill(port3ip, (byte) 0);
                                port3ip[2] = 0x10;
                                port3ip[3] = 0x04;
                                port3ip[4] = au_codec;
                                System.arraycopy(cs.myNumberBytes, 0, port3ip, 8, 4);
                                System.arraycopy(cs.intToBytes(cs.ackcode), 0, port3ip, 12, 4);
                                byte[] crc = cs.crc16(0, port3ip, 2, 14);
                                port3ip[0] = crc[0];
                                port3ip[1] = crc[1];
                                dp.setAddress(rcvIP);
                                dp.setPort(rcvPort);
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
                                if (cs.linkState != 5 && cs.linkState != 1) {
                                    if(cs.callState == 2) {
                                        //no call response
                                        sendmsg(uiHandler, 7, cs.peerNumber, "");
                                    }
                                    else {
                                        sendmsg(uiHandler, 409, cs.peerNumber, "");
                                    }
                                }
                                return;
                            }catch(Exception e){return;}
                        }else {
                            if (cs.callState == 2 && cntr2 == 0) {
                                //display calling message to app ui
                                Handler handler_2 = TcpThreads.getHandler();
                                if (handler_2 != null) {
                                    sendmsg(handler_2, 101, cs.peerNumber, "");
                                } else {
                                    sendmsg(uiHandler, 801, cs.peerNumber, "");
                                }
                                cntr2 = 10;
                            }
                            try {
                                Thread.sleep(200);
                            } catch (InterruptedException e) {
                            }
                            cntr2 = cntr2 - 1;
                            if (counter >= 25) {
                                if(cs.callState == 2) {
                                    sendmsg(uiHandler, 7, cs.peerNumber, "");
                                }
                                else {
                                    sendmsg(uiHandler, 409, cs.peerNumber, "");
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

    private static void sendControlPack(int code, int port) {
        Arrays.fill(cs.sendHeader, (byte) 0);
        cs.sendHeader[3] = (byte) code;
        System.arraycopy(cs.localPort, 0, cs.sendHeader, 6, 2);
        System.arraycopy(cs.localIp, 0, cs.sendHeader, 12, 4);
        System.arraycopy(cs.intToBytes(port), 0, cs.sendHeader, 16, 4);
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
    private static boolean sendUDP(DatagramPacket s) {
        boolean done=false;
        ReentrantLock wifil = new ReentrantLock();
        wifil.lock();
        try {
            if (cs.networkAvailable) {
                cs.udpSocket.send(s);
                done = true;
            }
        } catch (SocketException e) {
        } catch (IOException e) {
            e.printStackTrace();
        }finally{
            wifil.unlock();
        }
        return done;
    }
    private static void sendekpacket(byte code, int port) {
        Arrays.fill(ackBytes, (byte) 0);
        ackBytes[0] = code;
        System.arraycopy(cs.intToBytes(port), 0, ackBytes, 1, 4);
        System.arraycopy(cs.myNumberBytes, 0, ackBytes, 6, 4);
        DatagramPacket ek = new DatagramPacket(ackBytes, 10, cs.peerAddress, cs.peerPort);
        sendUDP(ek);
    }
    private static void stopSendThread() {
        if (sendThread != null && sendThread.isAlive()) sendThread.interrupt();
    }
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
    private static void stopReceiveThread() {
        if (keepLiveThread != null && keepLiveThread.isAlive()) keepLiveThread.interrupt();
    }
    private static void startReceiveThread() {
        if (keepLiveThread != null && keepLiveThread.isAlive()) {
            keepLiveThread.interrupt();
            keepLiveThread = new Thread(new KeepLiveThread());
            keepLiveThread.start();
        } else {
            keepLiveThread = new Thread(new KeepLiveThread());
            keepLiveThread.start();
        }
    }
    private static void stopmessageThread() {
        if (messageThread != null && messageThread.isAlive()) messageThread.interrupt();
    }

    private static void startmessageThread() {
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

    private static void startConnectToThread() {
        if (connThread != null && connThread.isAlive()) {
            connThread.interrupt();
            connThread = new Thread(new ConnectTo2Thread());
            connThread.start();
        } else {
            connThread = new Thread(new ConnectTo2Thread());
            connThread.start();
        }
    }
    private static void add_item_ml() {
        if (cs.callState != 2) {
            return;
        }
        else {
            cs.callLock.lock();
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
                        sendmsg(handler2, 55, newMinutes,"");
                    }
                } catch (Exception e) {
                }
            }
            SharedPreferences.Editor edit = prefkeys.edit();
            edit.putInt("codertwo3", newSeconds);
            edit.putInt("codertwo4", 0);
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
            if(cs.sequence != totalseconds ){
                sendmsg(uiHandler, 57, (totalseconds/60),"");
                cs.sequence = totalseconds;
            }
            cs.callLock.unlock();
        }
    }
    //ends the call once the stored call seconds are used up
    private static void recheckcallend() {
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
                    add_item();
                    sendmsg(uiHandler, 56, cs.peerNumber, "");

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
        try { System.arraycopy(bytes,0,audiobuf2,0,82); } catch (Exception e) { }
        sendUDP(outPacket);
    }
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
        if (keyloadthread != null && keyloadthread.isAlive()) {
            keyloadthread.interrupt();
            keyloadthread = new Thread(new KeyLoadThread());
            keyloadthread.start();
        } else {
            keyloadthread = new Thread(new KeyLoadThread());
            keyloadthread.start();
        }
    }
    private static void processLatestMessages() {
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
    public static void startcall(int sessionid) {
        cs.temp_sessionid = sessionid;
        cs.linkState = 3;
        stopSendThread();
        stopConnectionThread();
        stopReceiveThread();
        stopmessageThread();
        stopResendThread();
        sendControlPack(31, sessionid);
    }
    public static void stopcall(int peer_session_id) {
        callTimerRunning = false;
        stopSendThread();
        stopConnectionThread();
        stopReceiveThread();
        stopmessageThread();
        stopResendThread();
        try {
            socketThread.interrupt();
            socketThread = null;
        } catch (Exception e) {}
        try {
            if(aplyr){
                s3();
                aplyr = false;
            }
        } catch (Exception e) {}
        if(cs.callState  == 2) {
            sendmsg(uiHandler, 75, peer_session_id, "");
        }
        else {
            sendmsg(uiHandler, 409, peer_session_id, "");
        }
    }
    public static void startSocThread(){
        stopSendThread();
        stopConnectionThread();
        stopReceiveThread();
        stopmessageThread();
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
    public static void startcallingpart(final int type, int sessionid) {
        registerSensor();
        try { Thread.sleep(500); } catch (InterruptedException e) {}
        cs.ringing = 1;
        cs.ringSessionId = sessionid;
        cs.linkState = 3;
        stopSendThread();
        stopConnectionThread();
        stopReceiveThread();
        stopmessageThread();
        stopResendThread();
        sendControlPack(2, sessionid);
        try { Thread.sleep(250); } catch (InterruptedException e) {}
        if(type == 2) {
            sendmsg(uiHandler, 26, sessionid, "");
        }else if(type == 20){
            sendmsg(uiHandler, 27, sessionid, "");
        }
    }
    public static void sendstartcall(int callsessionid) {
        cs.temp_sessionid = callsessionid;
        cs.linkState = 3;
        stopSendThread();
        stopConnectionThread();
        stopReceiveThread();
        stopmessageThread();
        stopResendThread();
        sendControlPack(22, callsessionid);
    }
    private static void sendmsg(Handler uiHandler, int what, int i, Object s) {
        ui_ql.lock();
        message = Message.obtain(uiHandler);
        message.what = what;
        message.arg1 = i; // sessionid
        message.obj = s;
        uiHandler.sendMessage(message);
        ui_ql.unlock();
    }
    private static void set_aout_length(byte len){
        if((au_codec & 1) != 1 || (len & 1) != 1) {
            if ((au_codec & 2) == 2 && (len & 2) == 2) {
                sampleRate = 48000;
                sampleRate_Opus = 1;
                return;
            } else if ((au_codec & 4) == 4 && (len & 4) == 4) {
                sampleRate = 16000;
                sampleRate_Opus = 2;
                return;
            } else if ((au_codec & 8) == 8 && (len & 8) == 8) {
                sampleRate = 12000;
                sampleRate_Opus = 3;
                return;
            }
        }
        sampleRate = 24000;
        sampleRate_Opus = 0;
    }
    private static void detect_sample_rate(){
        if (au_codec > 0) return;
        else {
            for (int trial = 0; trial < 3; trial++) {
                //24 kHz is tried first as it is the preferred rate
                int sr = 24000;
                int minIn = AudioRecord.getMinBufferSize(sr,
                        AudioFormat.CHANNEL_CONFIGURATION_MONO,
                        AudioFormat.ENCODING_PCM_16BIT);
                if (minIn > 1) {
                    au_codec |= 0x1;
                }
                sr = 48000;
                minIn = AudioRecord.getMinBufferSize(sr,
                        AudioFormat.CHANNEL_CONFIGURATION_MONO,
                        AudioFormat.ENCODING_PCM_16BIT);
                if (minIn > 1) {
                    au_codec |= 0x2;
                }
                sr = 16000;
                minIn = AudioRecord.getMinBufferSize(sr,
                        AudioFormat.CHANNEL_CONFIGURATION_MONO,
                        AudioFormat.ENCODING_PCM_16BIT);
                if (minIn > 1) {
                    au_codec |= 0x4;
                }
                sr = 12000;
                minIn = AudioRecord.getMinBufferSize(sr,
                        AudioFormat.CHANNEL_CONFIGURATION_MONO,
                        AudioFormat.ENCODING_PCM_16BIT);
                if (minIn > 1) {
                    au_codec |= 0x8;
                }
                if (au_codec > 0) break;
            }
            if (au_codec == 0) {
                //no usable recording rate found, tell the ui
                sendmsg(uiHandler, 18, 0, "");
            }
        }
    }
    private static SensorEventListener mSensorEventListener = new SensorEventListener() {
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
        public void onSensorChanged(SensorEvent event) {
            boolean mkeyok =false;
            if(event.accuracy != 0 ){
                synchronized (this) {
                    if (event.values[0] != 0 && event.values[1] != 0 && event.values[2] != 0) {
                        int keyval =cs.intTable[sensor_counter];
                        int heyval = convert_float_xor(event.values[0], keyval );
                        if(heyval != 0) {
                            cs.intTable[sensor_counter] = heyval;
                            sensor_counter = sensor_counter+1;
                            if(cs.callState == 3) {
                                if (sensor_counter >= 32) {
                                    sensor_counter = 0;
                                    unregistersensor();
                                    mkeyok = true;
                                }
                            }else{
                                if (sensor_counter >= 68) {
                                    sensor_counter = 0;
                                    unregistersensor();
                                    mkeyok = true;
                                }
                            }
                        }
                        int keyval2 =cs.intTable[sensor_counter];
                        int heyval2 = convert_float_xor(event.values[1], keyval2);
                        if(heyval2 != 0) {
                            cs.intTable[sensor_counter] = heyval2;
                            sensor_counter = sensor_counter+1;
                            if(cs.callState == 3) {
                                if (sensor_counter >= 32) {
                                    sensor_counter = 0;
                                    unregistersensor();
                                    mkeyok = true;
                                }
                            }else{
                                if (sensor_counter >= 68) {
                                    sensor_counter = 0;
                                    unregistersensor();
                                    mkeyok = true;
                                }
                            }
                        }
                        int keyval3 =cs.intTable[sensor_counter];
                        int heyval3 = convert_float_xor(event.values[2], keyval3 );
                        if(heyval3 != 0) {
                            cs.intTable[sensor_counter] = heyval3;
                            sensor_counter = sensor_counter+1;
                            if(cs.callState == 3) {
                                if (sensor_counter >= 32) {
                                    sensor_counter = 0;
                                    unregistersensor();
                                    mkeyok = true;
                                }
                            }else{
                                if (sensor_counter >= 68) {
                                    sensor_counter = 0;
                                    unregistersensor();
                                    mkeyok = true;
                                }
                            }
                        }
                        if(mkeyok ==true){
                            unregistersensor();
                        }
                    }
                }
            }
        }
    };
    private static void registerSensor() {
        // Obtain a reference to the system-wide sensor event manager.
        sensor_counter=0;
        mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        mSensor_accel = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        mSensor_gyro = mSensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        mSensor_magnet = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        mSensorManager.registerListener(mSensorEventListener, mSensor_accel, SensorManager.SENSOR_DELAY_NORMAL);
        mSensorManager.registerListener(mSensorEventListener, mSensor_gyro, SensorManager.SENSOR_DELAY_NORMAL);
        mSensorManager.registerListener(mSensorEventListener, mSensor_magnet, SensorManager.SENSOR_DELAY_NORMAL);
    }
    private static void unregistersensor() {
        // unregister sensor listener and build the key from the collected values
        mSensorManager.unregisterListener(mSensorEventListener);
        sensor_counter=0;
        deckey = r1(cs.intTable,3);
    }
    public static native int convert_float_xor(float v1,int k1);

    static final class EventHandler extends Handler {
        EventHandler(udp udp) {
            WeakReference<udp> mudp = new WeakReference<udp>(udp);
        }
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 41: {
                    stopSendThread();
                    stopConnectionThread();
                    stopReceiveThread();
                    stopmessageThread();
                    stopResendThread();
                    try {
                        socketThread.interrupt();
                        socketThread = null;
                    } catch (Exception e) {
                    }
                    sendmsg(uiHandler, 3, msg.arg1, "");
                } break;
                case 32:
                case 34:
                case 35:
                case 36:
                case 37: {
                    callTimerRunning = false;
                    stopSendThread();
                    stopConnectionThread();
                    stopReceiveThread();
                    stopmessageThread();
                    stopResendThread();
                    try {
                        socketThread.interrupt();
                        socketThread = null;
                    } catch (Exception e) {
                    }
                    try {
                        if (aplyr) {
                            s3();
                            aplyr = false;
                        }
                    } catch (Exception e) {
                    }
                    sendmsg(uiHandler, 408, msg.arg1, "");
                    sendmsg(uiHandler, 409, msg.arg1, "");
                } break;
                case 450: {
                    if(cs.callState  == 2) {
                        if(cs.callAccepted!=true){
                            cs.callAccepted = true;
                        }
                    }else if(cs.callState == 3 && cs.callAccepted!=true) {
                        cs.callAccepted = true;
                        Arrays.fill(callcontrolbuf,(byte)0);
                        callcontrolbuf[0] = 0x06;
                        int lengthofeps = deckey.length-256;
                        callcontrolbuf[1] = (byte) lengthofeps;
                        System.arraycopy(cs.myNumberBytes,0,callcontrolbuf,2,4); //own session id
                        System.arraycopy(cs.peerNumberBytes,0,callcontrolbuf,6,4);
                        System.arraycopy(deckey,0,callcontrolbuf,10,deckey.length);
                        uiflag = false;
                        startResendThread();
                    }
                } break;
                case 451:
                    if(cs.speakerMode == 103 || cs.speakerMode == 104) {
                        sendmsg(uiHandler, 452, msg.arg1, "");
                        try { Thread.sleep(500); } catch (InterruptedException e) {}
                        if(!aplyr) {
                            create_audio(sampleRate);
                            createBufferQueueAudioPlayer(cs.speakerMode, sampleRate_Opus);
                            boolean selected = c1(cs.speakerMode, sampleRate_Opus);
                            if (selected == false) {
                                sendmsg(uiHandler, 453, cs.peerNumber, "");
                            } else {
                                c2();
                                aplyr = true;
                            }
                        }
                        sendmsg(uiHandler, 5, cs.peerNumber, "");
                    }
                    startmessageThread();
                    break;
                case 455:
                    //change speaker type
                    if(aplyr){
                        if(cs.speakerMode == 103 || cs.speakerMode == 104){
                            try {s3();}catch(Exception e){}
                            try { Thread.sleep(200); } catch (InterruptedException e) {}
                            create_audio(sampleRate);
                            createBufferQueueAudioPlayer(msg.arg1,sampleRate_Opus);
                            boolean selected = c1(msg.arg1,sampleRate_Opus);
                            if(selected == false) sendmsg(uiHandler, 453 , 0,"");
                            else {
                                c2();
                                cs.speakerMode = msg.arg1;
                            }
                        }
                    }else{
                        if(msg.arg1== 103 || msg.arg1 == 104) {
                            create_audio(sampleRate);
                            createBufferQueueAudioPlayer(msg.arg1, sampleRate_Opus);
                            boolean selected = c1(msg.arg1, sampleRate_Opus);
                            if (selected == false) sendmsg(uiHandler, 453, 0, "");
                            else {
                                c2();
                                aplyr = true;
                                cs.speakerMode = msg.arg1;
                            }
                        }
                    }
                    break;
                case 7: {
                    callTimerRunning = false;
                    stopSendThread();
                    stopConnectionThread();
                    stopReceiveThread();
                    stopmessageThread();
                    stopResendThread();
                    try {
                        socketThread.interrupt();
                        socketThread = null;
                    } catch (Exception e) {
                    }
                    try {
                        if (aplyr) {
                            s3();
                            aplyr = false;
                        }
                    } catch (Exception e) {
                    }
                    sendmsg(uiHandler, 75, msg.arg1, "");
                } break;
                case 600:
                    startSocThread();
                    break;
                case 601:{
                    stopConnectionThread();
                    stopSendThread();
                    stopReceiveThread();
                    stopmessageThread();
                    stopResendThread();
                    try {
                        socketThread.interrupt();
                        socketThread = null;
                    } catch (Exception e) {
                    }
                    try {
                        if (aplyr) {
                            s3();
                            aplyr = false;
                        }
                    } catch (Exception e) {
                    }
                }break;
                case 66:
                    startKeyLoadThread();
                    break;
                case 21:
                    sendstartcall(msg.arg1);
                    break;
                case 22:
                case 31:
                    Arrays.fill(controlbuf, (byte) 0);
                    System.arraycopy(msg.obj, 0, controlbuf, 0, 24);
                    cs.ackcode = 0;
                    cs.ackcode = cs.bytesToInt(controlbuf[19], controlbuf[18], controlbuf[17], controlbuf[16]);
                    int ch_ok = cs.bytesToInt(controlbuf[23], controlbuf[22], controlbuf[21], controlbuf[20]);
                    if (ch_ok == cs.myNumber && cs.linkState == 3 && (cs.ackcode == cs.temp_sessionid || cs.ackcode == cs.ringSessionId )) {
                        cs.linkState = 4;
                        cs.secondkeyset = 0;
                        byte[] ackbytes = new byte[4];
                        System.arraycopy(controlbuf, 8, ackbytes, 0, 4);
                        try {
                            cs.publicAddress = InetAddress.getByAddress(ackbytes);
                        } catch (UnknownHostException e) {
                        }
                        cs.publicPort = ((controlbuf[4] & 0xFF) << 8) | (controlbuf[5] & 0xFF);
                        ackbytes[0] = controlbuf[12];
                        ackbytes[1] = controlbuf[13];
                        ackbytes[2] = controlbuf[14];
                        ackbytes[3] = controlbuf[15];
                        try {
                            cs.localPeerAddress = InetAddress.getByAddress(ackbytes);
                        } catch (UnknownHostException e) {
                        }
                        cs.localPeerPort = ((controlbuf[6] & 0xFF) << 8) | (controlbuf[7] & 0xFF);
                        stopConnectionThread();
                        stopSendThread();
                        stopReceiveThread();
                        stopmessageThread();
                        startConnectToThread();
                    }
                    break;
                case 2:
                case 20: {
                    startcallingpart(msg.what, msg.arg1);
                } break;
                default:
                    break;
            }
        }
    }

    private static final class ResendThread extends Thread {
        int b_send = 0;
        public void run() {
            registerLock.lock();
            DatagramPacket ak = new DatagramPacket(callcontrolbuf, 300, cs.peerAddress, cs.peerPort);
            try {
                while (b_send <= 30) {
                    if (uiflag) {
                        break;
                    }
                    if (cs.networkAvailable) {
                        boolean success = sendUDP(ak);
                        if (!success) {
                            //restart thread
                            resendThread.interrupt();
                            resendThread = new Thread(new ResendThread());
                            resendThread.start();
                        }
                    }
                    b_send = b_send + 1;
                    Thread.sleep(3000);
                }
            } catch (InterruptedException e) {
            } finally {
                registerLock.unlock();
            }
        }
    }
    private static final class KeepLiveThread extends Thread {
        public KeepLiveThread() { }
        public void run() {
            ReentrantReceiverLock.lock();
            keepAliveActive = true;
            Arrays.fill(keepAliveBuf, (byte) 0);
            keepAliveBuf[0] = 0x09;
            System.arraycopy(cs.myNumberBytes, 0, keepAliveBuf, 6, 4);
            datagrampacket = new DatagramPacket(keepAliveBuf, 10, cs.peerAddress, cs.peerPort); //send empty ack
            try {
                while (!keepLiveThread.isInterrupted() && cs.networkAvailable) {
                    cs.udpSocket.send(datagrampacket);
                    Thread.sleep(3000);
                }
            } catch (InterruptedException e) {
                keepAliveActive = false;
            }catch (IOException e) {
                e.printStackTrace();
                try { Thread.sleep(5000); } catch (InterruptedException e1) { e1.printStackTrace(); }
                keepLiveThread = new Thread(new KeepLiveThread());
                keepLiveThread.start();
            } finally {
                ReentrantReceiverLock.unlock();
            }
        }
    }
    private static final class SendMessageThread extends Thread {
        int ps;
        public void run() {
            messageLock.lock();
            ps = cs.peerNumber;
            Arrays.fill(cs.packetBuffer, (byte) 0);
            DatagramPacket dp = new DatagramPacket(cs.packetBuffer, 300, cs.peerAddress, cs.peerPort);
            byte[] i_msg = new byte[256];
            retry_count = 0;
            try {
                while (true) {
                    MsgDBHandler db = MsgDBHandler.open(context);
                    Cursor ci = db.getIncomingMessagesByNumber(cs.peerNumber);
                    db.close();
                    if (ci.getCount() > 0) {
                        if(cs.networkAvailable) {
                            int selfnumber = ci.getInt(3);
                            if (selfnumber != cs.peerNumber) {

                            } else {
                                Arrays.fill(cs.packetBuffer, (byte) 0);
                                cs.packetBuffer[0] = 0x05;
                                int messageid = ci.getInt(2);
                                System.arraycopy(cs.intToBytes(messageid), 0, cs.packetBuffer, 4, 4);
                                System.arraycopy(cs.myNumberBytes, 0, cs.packetBuffer, 8, 4);
                                System.arraycopy(cs.peerNumberBytes, 0, cs.packetBuffer, 12, 4);
                                String messagetxt = "";
                                int keyset = ci.getInt(1);
                                if (keyset == 1) {
                                    if (cs.userKey.length() > 0) {
                                        if(cs.speakerMode == 105)
                                            sendmsg(eventHandler, 7, cs.peerNumber, "");
                                        break;
                                    }
                                    try {
                                        messagetxt = cs.aes.decrypt(ci.getString(5));
                                    } catch (Exception e) {
                                    }
                                } else if (keyset == 2) {
                                    if (cs.userKey.length() >0 ) {
                                        try {
                                            messagetxt = cs.aes.decrypt(ci.getString(5));
                                        } catch (Exception e) {
                                        }
                                    }else{
                                        if(cs.speakerMode == 105)
                                            sendmsg(eventHandler, 7, cs.peerNumber, "");
                                        break;
                                    }
                                }
                                byte[] msgarr = messagetxt.getBytes();
                                Arrays.fill(i_msg, (byte) 0);
                                System.arraycopy(msgarr, 0, i_msg, 0, msgarr.length);
                                byte[] tosend = t1(i_msg);//meg txt
                                System.arraycopy(tosend, 0, cs.packetBuffer, 32, tosend.length);
                                boolean ok = sendUDP(dp);
                                if(!ok) {
                                    messageThread.interrupt();
                                    messageThread = new Thread(new SendMessageThread());
                                    messageThread.start();
                                }
                            }
                        }
                        Thread.sleep(1000);
                        if(cs.speakerMode == 105 && cs.callState == 2) {
                            retry_count = retry_count + 1;
                            if (retry_count > 40) {
                                sendmsg(eventHandler, 7, cs.peerNumber, "");
                                break;
                            }
                        }
                    } else {
                        retry_count = retry_count + 1;
                        if (cs.speakerMode == 105 && cs.callState == 2) {
                            if (retry_count > 30) {
                                sendmsg(eventHandler, 7, cs.peerNumber, "");
                                sendmsg(uiHandler, 65, ps, "");
                                break;
                            }
                        } else if (cs.speakerMode == 105 && cs.callState == 3) {
                            if (retry_count > 30) {
                                sendmsg(eventHandler, 7, cs.peerNumber, "");
                                break;
                            }
                        }
                        Thread.sleep(1000);
                    }
                    if(cs.linkState > 1) continue;
                    else break;
                }
            } catch (InterruptedException e) {
            } finally {
                messageLock.unlock();
            }
        }
    }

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
                            sendmsg(uiHandler, 7, cs.peerNumber, "");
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

    private static final class KeyLoadThread extends Thread {
        byte [] loaderArr = new byte[128];
        public void run() {
            keyreenl.lock();
            Aes cipher2 = new Aes();
            SharedPreferences prefkeys = context.getSharedPreferences("preferencecoder", Context.MODE_PRIVATE);
            if (cs.p1Bytes.length > 0 && cs.p2Bytes.length > 0) {
                processLatestMessages();
                sendmsg(uiHandler, 78, 0, "");
                keyreenl.unlock();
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
                        cs.p2Bytes = Aes.hexToBytes(cipher2.decrypt(cs.p2Hex));
                    } catch (Exception e) {
                    }
                    processLatestMessages();
                    sendmsg(uiHandler, 78, 0, "");
                    keyreenl.unlock();
                } else {
                    int notstart = 0;
                    if (cs.userKey.length() > 0) {
                        for (int i = 10; i < cs.userKey.length(); i++) {
                            String txt = cs.userKey.substring(5, i);
                            Aes aesCipher2 = new Aes();
                            byte[] sha = aesCipher2.sha256Hex(txt).getBytes();
                            int sublen = sha.length;
                            if (notstart + sublen >= 128) {
                                int rem = 128 - notstart;
                                System.arraycopy(sha, 0, loaderArr, notstart, rem);
                                break;
                            }
                            System.arraycopy(sha, 0, loaderArr, notstart, sublen);
                            notstart += sublen;
                        }
                    } else {
                        for (int i = 10; i < cs.deviceKey.length(); i++) {
                            String txt = cs.deviceKey.substring(5, i);
                            Aes aesCipher2 = new Aes();
                            byte[] sha = aesCipher2.sha256Hex(txt).getBytes();
                            int sublen = sha.length;
                            if (notstart + sublen >= 128) {
                                int rem = 128 - notstart;
                                System.arraycopy(sha, 0, loaderArr, notstart, rem);
                                break;
                            }
                            System.arraycopy(sha, 0, loaderArr, notstart, sublen);
                            notstart += sublen;
                        }
                    }
                    byte[] p1p2 = basic_init(loaderArr);
                    cs.p1Bytes = new byte[270];
                    cs.p2Bytes = new byte[p1p2.length - 270];
                    Arrays.fill(cs.p1Bytes, (byte) 0);
                    Arrays.fill(cs.p2Bytes, (byte) 0);
                    System.arraycopy(p1p2, 0, cs.p1Bytes, 0, 270);
                    System.arraycopy(p1p2, 270, cs.p2Bytes, 0, (p1p2.length - 270));
                    SharedPreferences.Editor edit = prefkeys.edit();
                    String p1 = Aes.bytesToHex(cs.p1Bytes);
                    String p2 = Aes.bytesToHex(cs.p2Bytes);
                    edit.putString("p1", p1);
                    if (cs.userKey.length() > 0) {
                        Aes.setKey(cs.userKey);
                    } else {
                        Aes.setKey(cs.deviceKey);
                    }
                    String encryp = "";
                    try {
                        encryp = cipher2.encrypt(p2);
                    } catch (Exception e) {
                    }
                    edit.putString("p2", encryp);
                    edit.commit();
                    keyreenl.unlock();
                }
            }
        }
    }

    private static final class SocketThread extends Thread {
        public SocketThread() {
        }

        public void run() {
            try {
                cs.udpSocket = new DatagramSocket();
            } catch (SocketException e) {
            }
            cs.receivePacket = new DatagramPacket(socketbuf, socketbuf.length);
            byte[] udpBytes = cs.intToBytes(cs.udpSocket.getLocalPort());
            cs.localPort[1] = udpBytes[0];
            cs.localPort[0] = udpBytes[1];

            cs.sendPacket = new DatagramPacket(cs.sendHeader, 24, cs.serverAddress, cs.serverPort);
            socketLock = new ReentrantLock();
            socketLock.lock();
            Looper.prepare();
            try {

                while (cs.callState > 0) {
                    Arrays.fill(socketbuf, (byte) 0);
                    cs.udpSocket.receive(cs.receivePacket);
                    rcv_length = cs.receivePacket.getLength();
                    socketbuf = cs.receivePacket.getData();
                    if (rcv_length == 0) {
                        uiHandler.sendEmptyMessage(93);
                        stopSendThread();
                        stopReceiveThread();
                        stopmessageThread();
                        try {
                            if (aplyr) {
                                s3();
                                aplyr = false;
                            }
                        } catch (Exception e) {
                        }
                        sendmsg(uiHandler, 409, 0, "");
                    } else if (rcv_length == -1) {
                        uiHandler.sendEmptyMessage(94);
                        stopSendThread();
                        stopReceiveThread();
                        stopmessageThread();
                        try {
                            if (aplyr) {
                                s3();
                                aplyr = false;
                            }
                        } catch (Exception e) {
                        }
                        sendmsg(uiHandler, 409, 0, "");
                    } else if (rcv_length == 2) {
                        if(socketbuf[0] == 0x03 && socketbuf[1] == 0x03) {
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
                    } else if (rcv_length == 10) {
                        int checkid = cs.bytesToInt(socketbuf[9], socketbuf[8], socketbuf[7], socketbuf[6]);
                        if (socketbuf[0] == 0x09) {
                        } else if (socketbuf[0] == 0x0A) {
                            if(checkid == cs.peerNumber) {
                                int inMessageid = cs.bytesToInt(socketbuf[4], socketbuf[3], socketbuf[2], socketbuf[1]);
                                MsgDBHandler db = MsgDBHandler.open(context);
                                db.markAsRead(inMessageid,checkid);
                                db.close();
                                sendmsg(uiHandler, 253, checkid, "");
                            }
                        }else if(socketbuf[0] == 0x0B){
                            //peer has set the status of decryption
                            if(cs.callState == 2 && checkid == cs.peerNumber){
                                sendmsg(eventHandler, 451,cs.peerNumber,"");
                            }
                        }
                    } else if (rcv_length == 16) {
                        byte[] crc = cs.crc16(0, socketbuf, 2, 14);
                        if (socketbuf[0] == crc[0] && socketbuf[1] == crc[1]) {
                            int cid = cs.bytesToInt(socketbuf[11], socketbuf[10], socketbuf[9], socketbuf[8]);
                            int sesid = cs.bytesToInt(socketbuf[15], socketbuf[14], socketbuf[13], socketbuf[12]);
                            if(sesid == cs.myNumber) {
                                if (socketbuf[3] == 0x04) {
                                    if (cs.linkState == 4 && (cid == cs.temp_sessionid || cid == cs.ringSessionId)) {
                                        set_aout_length(socketbuf[4]);
                                        cs.resend = 0;
                                        cs.secondkeyset = 0;
                                        cs.publicAddress = cs.receivePacket.getAddress();
                                        cs.publicPort = cs.receivePacket.getPort();
                                        //send ACK to accept the call
                                        byte[] ackBytes = new byte[16];
                                        Arrays.fill(ackBytes, (byte) 0);
                                        ackBytes[3] = 0x05;
                                        ackBytes[4] = au_codec;
                                        System.arraycopy(cs.myNumberBytes, 0, ackBytes, 8, 4);
                                        System.arraycopy(cs.intToBytes(cid), 0, ackBytes, 12, 4);
                                        byte[] crc2 = cs.crc16(0, ackBytes, 2, 14);
                                        ackBytes[0] = crc2[0];
                                        ackBytes[1] = crc2[1];
                                        DatagramPacket dp = new DatagramPacket(ackBytes, 16, cs.receivePacket.getAddress(), cs.receivePacket.getPort());
                                        sendUDP(dp);
                                    }
                                } else if (socketbuf[3] == 0x05) {
                                    if ((cs.linkState == 4 || cs.linkState == 5) && (cid == cs.temp_sessionid || cid == cs.ringSessionId)) {
                                        set_aout_length(socketbuf[4]);
                                        cs.resend = 0;
                                        cs.secondkeyset = 0;
                                        cs.peerAddress = cs.receivePacket.getAddress();
                                        cs.peerPort = cs.receivePacket.getPort();
                                        if (cs.linkState == 4 && cs.peerNumber == cid) {
                                            stopConnectionThread();
                                            if (!cs.relayReachable)
                                                startReceiveThread();
                                            stopSendThread();
                                            retry_count = 0;
                                            byte[] ackBytes = new byte[16];
                                            Arrays.fill(ackBytes, (byte) 0);
                                            ackBytes[3] = 0x05;
                                            ackBytes[4] = au_codec;
                                            System.arraycopy(cs.myNumberBytes, 0, ackBytes, 8, 4);
                                            System.arraycopy(cs.intToBytes(cid), 0, ackBytes, 12, 4);
                                            byte[] crc2 = cs.crc16(0, ackBytes, 2, 14);
                                            ackBytes[0] = crc2[0];
                                            ackBytes[1] = crc2[1];

                                            DatagramPacket dp = new DatagramPacket(ackBytes, 16, cs.peerAddress, cs.peerPort);
                                            sendUDP(dp);
                                            outPacket = new DatagramPacket(audiobuf2, 82, cs.peerAddress, cs.peerPort);
                                            cs.linkState = 5;
                                            sendmsg(eventHandler, 450, 0, ""); //agreeing for decryption
                                        }
                                    }
                                }
                            }
                        }
                    }else if (rcv_length == 82) { //incoming voice data
                        if(aplyr && cs.linkState == 5) {
                            System.arraycopy(socketbuf,0,audiobuf,0,82); i1(audiobuf);
                            //counted frames let the call timer detect a silent peer
                            audioPacketCount = audioPacketCount+1;
                            if(!callTimerRunning && cs.linkState == 5) {
                                callTimerRunning = true;
                                incomingThread = new Thread(new CheckcallThread());
                                incomingThread.start();
                            }
                        }
                    }else if (rcv_length == cs.packetSize) {
                        if (socketbuf[0] == 0x05) { //call message received
                            if (cs.callState > 1) {
                                int msid = cs.bytesToInt(socketbuf[7], socketbuf[6], socketbuf[5], socketbuf[4]);
                                int cid = cs.bytesToInt(socketbuf[11], socketbuf[10], socketbuf[9], socketbuf[8]);
                                int sesid = cs.bytesToInt(socketbuf[15], socketbuf[14], socketbuf[13], socketbuf[12]);
                                if (sesid == cs.myNumber && cid == cs.peerNumber) {
                                    sendekpacket((byte) 0x0A, msid);
                                    retry_count = 0;
                                    MsgDBHandler db = MsgDBHandler.open(context);
                                    if (db.hasMessage(cid, msid) == 0) {
                                        cs.showNotification(0);
                                        byte[] msg = new byte[256];
                                        Arrays.fill(msg, (byte) 0);
                                        try {
                                            System.arraycopy(socketbuf, 32, msg, 0, 256);
                                            byte[] pli = text_2(msg);
                                            String pl = new String(pli, "UTF-8").trim();
                                            String stored = "";
                                            int keyslot = 0;
                                            if (cs.userKey.length() > 0) keyslot = 2;
                                            else keyslot = 1;
                                            try {
                                                stored = cs.aes.encrypt(pl);
                                            }catch(Exception e){}
                                            db.insertSentMessage(msid, keyslot, cid, 0x0A, stored, "");
                                            sendmsg(uiHandler, 251, cid, ""); //update listview
                                        } catch (Exception e) {
                                        }
                                    }
                                    db.close();
                                }
                            }
                        }else if (socketbuf[0] == 0x06) {
                            if (cs.callState == 2 && cs.callAccepted) {
                                int cid = cs.bytesToInt(socketbuf[5], socketbuf[4], socketbuf[3], socketbuf[2]);
                                int sesid = cs.bytesToInt(socketbuf[9], socketbuf[8], socketbuf[7], socketbuf[6]);
                                if (sesid == cs.myNumber && cid == cs.peerNumber) {
                                    int eps = 256+ (int) socketbuf[1];
                                    if (eps > rcv_length - 10) {
                                        continue;
                                    }
                                    byte[] encryptedmsg = new byte[eps];
                                    System.arraycopy(socketbuf,10,encryptedmsg,0,eps);
                                    byte[] sentmsg = ipp(encryptedmsg,socketbuf[1]);
                                    if (sentmsg == null || sentmsg.length < 2) {
                                        continue;
                                    }
                                    int plen = cs.bytesToInt((byte) 0x00, (byte) 0x00, sentmsg[1], sentmsg[0]);
                                    if (plen < 0 || 2 + 256 + plen + 16 > sentmsg.length || 10 + 256 + plen + 16 > 300) {
                                        continue;
                                    }
                                    byte[] callcontrolbuf = new byte[300];
                                    Arrays.fill(callcontrolbuf,(byte)0);
                                    callcontrolbuf[0] = 0x07;
                                    callcontrolbuf[1] = (byte) plen;
                                    System.arraycopy(cs.myNumberBytes,0,callcontrolbuf,2,4);
                                    System.arraycopy(cs.peerNumberBytes,0,callcontrolbuf,6,4);
                                    System.arraycopy(sentmsg, 2, callcontrolbuf, 10,( 256+plen+16));
                                    DatagramPacket ak = new DatagramPacket(callcontrolbuf, 300, cs.peerAddress, cs.peerPort);
                                    sendUDP(ak);
                                }
                            }
                        }else if (socketbuf[0] == 0x07) {
                            if (cs.callState == 3) {
                                int cid = cs.bytesToInt(socketbuf[5], socketbuf[4], socketbuf[3], socketbuf[2]);
                                int sesid = cs.bytesToInt(socketbuf[9], socketbuf[8], socketbuf[7], socketbuf[6]);
                                if (sesid == cs.myNumber && cid == cs.peerNumber) {
                                    int eps = 256 + (int) socketbuf[1] + 16;
                                    if (eps > rcv_length - 10) {
                                        continue;
                                    }
                                    byte[] encryptedmsg = new byte[eps];
                                    System.arraycopy(socketbuf,10,encryptedmsg,0,eps);
                                    ipa(encryptedmsg,eps);
                                    //sending message decryption status sent
                                    sendekpacket((byte) 0x0B, 0);
                                    uiflag  = true;
                                    sendmsg(eventHandler, 451, cs.peerNumber, "");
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
                    if (aplyr) {
                        s3();
                        aplyr = false;
                    }
                } catch (Exception e) {
                }
            }
            Looper.myLooper().quit();
            Looper.loop();
            socketLock.unlock();
        }
    }
    private static final class CheckcallThread extends Thread {
    int time_out=0;
     public void run() {
            checkcallreenl.lock();
         time_out =0;
         callTimerRunning = true;

         audioPacketCount = 0;
         add_item_ml();
            try {
                while (cs.linkState == 5 && callTimerRunning && aplyr) {
                    sleep(5000);
                    if (audioPacketCount == 0) {
                        add_item();
                        sendmsg(uiHandler, 7, cs.peerNumber, "");
                        break;
                    }
                    if ( time_out >= 11) {
                        time_out=0;
                        recheckcallend();
                    }
                    if (callEnded == true) {
                        add_item();
                        sendmsg(uiHandler, 7, cs.peerNumber, "");
                        sleep(3000);
                        break;
                    }
                    audioPacketCount = 0;
                    time_out=time_out+1;
                }
            }catch (InterruptedException e) {}
         add_item();
            checkcallreenl.unlock();
            callTimerRunning = false;
        }
    }
}
