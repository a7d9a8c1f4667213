/*
 * Shows a one-to-one chat with a numbered peer and drives a voice link through two AIDL interfaces
 * of the same bound service. onCreate starts and binds the service, reads the call type from the
 * intent and starts a worker that waits for the binding before asking for voice. Service results
 * arrive on serviceCallback and are posted to messageHandler, where MessageHandlerCallback updates
 * the list, the buttons and the mode fields on the main thread. Static fields (peer and own
 * numbers, voiceActive, blinking, proximity state, the cached layout) are shared with worker
 * threads and with later instances. The proximity sensor swaps the content to a black overlay and
 * locks input until the sensor reads far again.
 */
package kr.eltaria.coder;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.telephony.TelephonyManager;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.List;
import java.util.Locale;

/**
 * 대화 화면 액티비티
 * 음성/스피커 버튼 처리와 근접센서에 따른 화면 가림 처리를 함께 한다
 */
public class ChatActi extends Activity implements SensorEventListener, AdapterView.OnItemLongClickListener {

	private ListView listView;
	private ImageButton phoneButton, speakerButton, videoButton, sendButton;
	private TextView peerMemoView, peerNumView;
	private EditText messageInput;
	
	/**
	 * Mode of the last voice action started or ended here. The phone and speaker buttons hang up
	 * only when it equals their own mode (103 or 104), so tapping phone during a speaker call does
	 * nothing.
	 */
	private int lastMode;
	/**
	 * Static handler whose only job is clearing backPressedOnce when the delayed message 0 from
	 * onKeyDown arrives.
	 */
	private static Handler backPressHandler;
	private boolean backPressedOnce;

	private Aes aes; 
	private int screenWidth;
	public ProgressDialog wifiDialog, encryptDialog;
	/**
	 * True while the proximity sensor reads near. The button listeners and onKeyDown return early
	 * while it is set, and the proximity worker in onSensorChanged clears it.
	 */
	private boolean inputLocked = false;
	/**
	 * Selected voice mode: 103 highlights the phone button, 104 the speaker button, 105 neither.
	 * Many handler cases ignore peer events while it is 105. It stays 0 when the intent carries an
	 * unhandled call type.
	 */
	private int currentMode = 0;
	private TelephonyManager telephonyManager = null;
	/**
	 * myKey is derived from the device ID in onCreate. peerKey is filled from the obj of message
	 * 200. Stored rows are decrypted with one or the other depending on their direction column.
	 */
	private String myKey = "", peerKey = "";
	String language = null;


	/**
	 * Decides whether a phone or speaker tap starts or ends voice. It is static, so the delayed
	 * check thread and later instances read the same value.
	 */
	private static boolean voiceActive = false;
	static boolean actionReady = true;			//  버튼을 짧은 시간에 여러번 누르지 못하게, 3초 후 다시 true
	public static boolean blinking = false;					//  false 가 되면 LED 깜빡임 스레드가 끝난다
	public static Thread blinkThread;
	/**
	 * Alternates the button highlight every 300 ms by posting 520 with arg1 0 (both off) and then
	 * 1 (highlight for currentMode), for as long as the static blinking flag stays true. The flag
	 * is read once per 600 ms cycle, so stopping can take up to that long. On exit the thread
	 * posts 510 so updateButtons restores the steady highlight.
	 */
	public class BlinkLedThread extends Thread {
		@Override
		public void run() {
			Message msg2;
			while ( blinking) {
				msg2 = Message.obtain(messageHandler);
				msg2.what = 520;
				msg2.arg1 = 0;
				msg2.obj = "";
				messageHandler.sendMessage(msg2);
				try { Thread.sleep(300); } catch (InterruptedException ex) {}
				msg2 = Message.obtain(messageHandler);
				msg2.what = 520;
				msg2.arg1 = 1;
				msg2.obj = "";
				messageHandler.sendMessage(msg2);
				try { Thread.sleep(300); } catch (InterruptedException ex) {} 
			}
			msg2 = Message.obtain(messageHandler);
			msg2.what = 510;
			msg2.obj = "";
			messageHandler.sendMessage(msg2);
		}
	}
	/**
	 * Created during construction on the main thread. Every message posted to it, whether from the
	 * service callback, the worker threads or the blink thread, is therefore handled by
	 * MessageHandlerCallback on the UI thread.
	 */
	public Handler messageHandler = new Handler(new MessageHandlerCallback());
	Handler wifiHandler;
	private Handler timeoutHandler;
	/**
	 * WifiOffListener posts this on wifiHandler with a 10 s delay. Any exception from dismiss is
	 * swallowed.
	 */
	Runnable dismissWifiRunnable = new Runnable() {
		@Override
		public void run() {
			try { if ( wifiDialog != null && wifiDialog.isShowing()) {
				wifiDialog.dismiss();
			}} catch (Exception e) {}
		}
	};

	/**
	 * Set and cleared by the two ServiceConnection objects below. They are static, so the delayed
	 * check thread and later instances see the current binding.
	 */
	public static IRemoteService remoteService = null;
	public static ISecondary secondaryService = null;

	/**
	 * Called by the service on a binder thread. Each result is copied into a Message (what, arg1,
	 * obj) on messageHandler, so no view is touched off the main thread.
	 */
	public IRemoteServiceCallback serviceCallback = new IRemoteServiceCallback.Stub() {
		@Override
		public void onResult(int what, int arg1, String obj) throws RemoteException {
			postMessage( messageHandler, what, arg1, obj);
		}
	};

	// 원격 서비스 연결
	public ServiceConnection mainConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			if ( service != null) {
				remoteService = IRemoteService.Stub.asInterface( service);
				
				try {
					remoteService.registerCallback( serviceCallback);
					
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		}
		@Override
		public void onServiceDisconnected(ComponentName className) {
			if ( remoteService != null) {
				try {
					remoteService.unregisterCallback( serviceCallback);
					remoteService = null;
				} catch (RemoteException e) {}
			}
		}
	};
	private ServiceConnection secondaryConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			secondaryService = ISecondary.Stub.asInterface( service);
		}
		@Override
		public void onServiceDisconnected(ComponentName className) {
			secondaryService = null;
		}
	};
	/**
	 * Set to true by bindRemoteServices right after the bindService calls, before either
	 * connection is delivered. Callers therefore also check secondaryService for null.
	 */
	private boolean serviceBound;
	private Paint paint = new Paint();
	/**
	 * chatLayoutView is inflated once and reused by onCreate, onResume and message 500.
	 * blackOverlay replaces it while the proximity sensor reads near.
	 */
	public static View blackOverlay = null;
	public static View chatLayoutView = null;
	private View blankView = null; 		//  saveState 시 붙여 둘 빈 뷰
	/**
	 * Posted with a 15 s delay whenever encryptDialog is shown by sendChatMessage or message 412.
	 * It closes the dialog if no result did so first.
	 */
	private Runnable dismissEncryptRunnable = new Runnable() {
		@Override
		public void run() {
			try { if ( encryptDialog != null && encryptDialog.isShowing()) {
				encryptDialog.dismiss();
			}} catch (Exception e) {}
		}
	};


	@Override
	@SuppressLint("HandlerLeak")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The width is handed to the list adapter.
		screenWidth = getWindowManager().getDefaultDisplay().getWidth();
		language = getResources().getConfiguration().locale.getLanguage();
		// The service is started with ACTION_START before both interfaces are bound.
		// bindRemoteServices sleeps 200 ms twice on this thread.
		Intent serviceIntent = new Intent(this, cs.class);
		serviceIntent.setAction( cs.ACTION_START);
		startService(serviceIntent);
		//  원격 서비스 연결
		bindRemoteServices();

		timeoutHandler = new Handler();
		encryptDialog = new ProgressDialog( this);
		encryptDialog.setCancelable(false);

		wifiHandler = new Handler();
		wifiDialog = new ProgressDialog( this);
		wifiDialog.setCancelable( false);

		// These flags keep the screen on, show the activity over the lock screen and turn the
		// screen on. The KeyguardLock below also disables the keyguard, and onDestroy re-enables
		// it.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND | 
			WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | 
			WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		//  잠금해제 
		keyguardManager = (KeyguardManager)getSystemService( KEYGUARD_SERVICE);
		keyguardLock = keyguardManager.newKeyguardLock("keyguard");
		keyguardLock.disableKeyguard();

		setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		//  뷰는 한번만 인플레이션 하고 캐시해 두었다가 다시 넣어준다
		//  붙일 수 없으면 다시 인플레이션 한다
		if ( chatLayoutView == null) {
			chatLayoutView = getLayoutInflater().inflate( R.layout.chat, null);
		}
		try {
			setContentView( chatLayoutView);
		} catch ( Exception e) {
			// The fresh view replaces the static cache, so onResume and message 500 later reattach
			// this one.
			chatLayoutView = getLayoutInflater().inflate( R.layout.chat, null);
			setContentView( chatLayoutView);
		}
		phoneButton = (ImageButton)findViewById( R.id.chat_phone_btn);
		speakerButton = (ImageButton)findViewById( R.id.chat_speaker_btn);
		videoButton = (ImageButton)findViewById( R.id.chat_video_btn);
		sendButton = (ImageButton)findViewById( R.id.chat_send);
		peerMemoView = (TextView)findViewById( R.id.chat_peerMemo);
		peerNumView = (TextView)findViewById( R.id.chat_peerNum);

		listView = (ListView)findViewById( R.id.listView1);
		// The adapter is stored in the static chatAdapter. initListView repeats this same setup.
		chatAdapter = new DisscussArrayAdapter( getApplicationContext(), R.layout.listitem_discuss_left, screenWidth);
		listView.setAdapter( chatAdapter);
		listView.setDivider( null);
		listView.setTranscriptMode( 2);	//  항상 제일 밑이 보이는 모드
		listView.setStackFromBottom(true);

		messageInput = (EditText)findViewById( R.id.editMsg);
		//  입력 메시지 최대 바이트 제한
		TextWatcher memoWatcher = new MessageTextWatcher( this, messageInput);
		messageInput.addTextChangedListener( memoWatcher);

		listView.setOnItemLongClickListener( this);

		// BlackView is an inner class that draws with this activity's paint and window, so the
		// static overlay is rebuilt for each instance.
		blackOverlay = new BlackView( this);

		// Both fields are static. Resetting them here keeps an earlier instance's numbers out of
		// the checks that follow.
		myNum = 0;
		peerNum = 0;

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		aes = new Aes();
		telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE); 
		// String.valueOf turns a null device ID into the text null, so a key is still produced.
		// The ID plus a fixed suffix is hashed by sha256Hex into myKey.
		byte[] deviceIdBytes = String.valueOf(telephonyManager.getDeviceId()).getBytes();
		String myId = new String(deviceIdBytes)+"<KEY_SALT>";
		myKey = new Aes().sha256Hex( myId);

		// Call type 0 reads both numbers and speakerMode (default 103) from the intent. Types 3, 4
		// and 5 take myNum from preferences and fix the mode to 103, 104 or 105. Only 3 and 4
		// always start blinking.
		callType = getIntent().getIntExtra("type", 0);

		if ( callType == 0 ) {
			peerNum = getIntent().getIntExtra( "peerNum", 0);
			myNum = getIntent().getIntExtra( "myNum", 0);

			currentMode = getIntent().getIntExtra( "speakerMode", 103);
			lastMode = currentMode;

			// Blinking starts only for a positive peer number that differs from myNum. Otherwise
			// nothing is started.
			if (peerNum <= 0 || peerNum == myNum) {;} else {
				voiceActive = true;
				blinking = true;
				blinkThread = new BlinkLedThread();
				blinkThread.start();
			}
			String peerMemo = getIntent().getStringExtra( "memo");
			peerNumView.setText("  "+Integer.toString( peerNum));
			peerMemoView.setText("  "+peerMemo);
		} else if ( callType == 3) {
			peerNum = getIntent().getIntExtra( "peerNum", 0);
			myNum = loadMyNumber();

			String peerMemo = "  "+getIntent().getStringExtra( "memo");
			peerNumView.setText("  "+Integer.toString( peerNum));
			peerMemoView.setText(peerMemo);

			currentMode = 103;
			lastMode = currentMode;

			blinking = true;
			blinkThread = new BlinkLedThread();
			blinkThread.start();

		} else if ( callType == 4) {
			peerNum = getIntent().getIntExtra( "peerNum", 0);
			myNum = loadMyNumber();

			String peerMemo = "  "+getIntent().getStringExtra( "memo");
			peerNumView.setText("  "+Integer.toString( peerNum));
			peerMemoView.setText(peerMemo);

			currentMode = 104;
			lastMode = currentMode;

			blinking = true;
			blinkThread = new BlinkLedThread();
			blinkThread.start();

		} else if ( callType == 5) {
			peerNum = getIntent().getIntExtra( "peerNum", 0);
			myNum = loadMyNumber();

			String peerMemo = "  "+getIntent().getStringExtra( "memo");
			peerNumView.setText("  "+Integer.toString( peerNum));
			peerMemoView.setText(peerMemo);

			currentMode = 105;
			lastMode = currentMode;

		}

		//  서비스 연결을 기다렸다가 음성 모드를 요청한다, 10번 안에 연결되지 않으면 종료
		class DelayedCheckThread extends Thread {
			/**
			 * The thread acts only when callType is above 0, so type 0 never requests voice from
			 * here. The first 500 ms wait plus ten 500 ms retries gives the binding about 5.5 s
			 * before message 1 restarts the service and finishes the activity. Each failed retry
			 * also posts 999 when the service is not listed as running.
			 */
			@Override
			public void run() {
				try {
					Thread.sleep(500);
					boolean success = false;
					if ( callType > 0 ) {
						int trialCount = 10;
						while ( trialCount > 0 ) {
							if ( serviceBound && secondaryService != null && myNum > 0) {
								if (myNum > 0) {
									try {
										// When the connection quality is below -65, the thread
										// posts 80 and stops blinking (unless the mode is 105) and
										// sends no voice command. Otherwise it sends command 23
										// for mode 103 or 24 for mode 104, then 510 and status
										// message 2.
										if ( nwState.getConnectionQuality() < -65) {
											if ( currentMode != 105) {
												postMessage( messageHandler, 80, 0, "");
												blinking = false;
											}
										} else {
											if ( currentMode == 103) {
												secondaryService.sendCommand( 23, peerNum);
											} else if ( currentMode == 104) {
												secondaryService.sendCommand( 24, peerNum);
											}
											if ( currentMode == 103 || currentMode == 104) {
												voiceActive = true;
											} else {
												voiceActive = false;
											}
											postMessage(messageHandler, 510, 0, "");
											if ( currentMode != 105) {
												postMessage( messageHandler, 2, peerNum, "");
											}
										}
									} catch ( RemoteException e) {}
								}
								// Success is recorded once the binding and myNum are ready, even
								// if the command threw a RemoteException.
								success = true; 
								break;
							} else {
								Thread.sleep(500);
								trialCount -= 1;
								if ( isServiceRunning() == false ) {
									postMessage( messageHandler, 999, 0, "");
								}
							}
						}
						if ( success == false ) {
							postMessage(messageHandler, 1, 0, "");
						}
					}
				} catch ( InterruptedException e) {}
			}
		}
		DelayedCheckThread delayedCheck = new DelayedCheckThread();
		delayedCheck.start();

		//  근접센서, proximity sensor
		sensorManager = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
		proximitySensor = sensorManager.getDefaultSensor( Sensor.TYPE_PROXIMITY); 
		// The sensor is registered with this activity as listener and unregistered in onDestroy.
		sensorManager.registerListener( this, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);

		// Toggles voice in phone mode. When idle, acquireAction(103) blocks repeat taps for 3 s
		// and sets currentMode before the quality check. A poor connection then only posts 80.
		// Otherwise the tap adds a status line chosen by locale, sends command 23 and starts the
		// blink thread.
		phoneButton.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View v) {
				if ( inputLocked ) {
					return; 
				}
				if ( myNum <= 0 || peerNum == myNum || peerNum <= 0) {
					return;
				}
				
				if ( voiceActive == false ) {
					if ( secondaryService != null ) {
						try {
							if ( serviceBound && acquireAction( 103)) {
								int connectionClass = nwState.getConnectionQuality();
								if ( connectionClass < -65) {
									postMessage( messageHandler, 80, 0, "");
								} else {
									if ( language.equals( Locale.KOREAN.toString())) {
										chatAdapter.addComment( new OneComment( 3, 
												Integer.toString( peerNum)+" \uc5d0\uac8c \uc74c\uc131 \uc5f0\uacb0\uc2dc\ub3c4\uc911.."));
									} else if ( language.equals( Locale.JAPANESE.toString())) {
										chatAdapter.addComment( new OneComment( 3, 
												Integer.toString( peerNum)+" \u306b\u97f3\u58f0\u63a5\u7d9a\u3092\u8a66\u307f\u3066\u3044.."));
									} else {
										chatAdapter.addComment( new OneComment( 3, 
												"Voice connecting to "+Integer.toString( peerNum)));
									}
									secondaryService.sendCommand( 23, peerNum);
									lastMode = 103;
									currentMode = 103;
									voiceActive = true;
									blinking = true;
									blinkThread = new BlinkLedThread();
									blinkThread.start();
									postMessage( messageHandler, 510, 0, "");
								}
							}
						} catch (RemoteException re) {
							// A failed binder call adds the err_reboot line instead of changing
							// any state.
							chatAdapter.addComment( new OneComment( 3, getResources().getString( R.string.err_reboot)));
						}
					}
				} else {
					if ( secondaryService != null ) {
						try {
							// Hang-up sends command 7 only when the running call was started as
							// mode 103. It then marks voice off with mode 105.
							if ( serviceBound && peerNum != myNum && peerNum > 0 && lastMode == 103 
								&& acquireAction( 103)){
								secondaryService.sendCommand( 7, peerNum); 
								if ( language.equals( Locale.KOREAN.toString())) {
									chatAdapter.addComment( new OneComment( 3, 
											Integer.toString( peerNum)+" \uc640(\uacfc) \uc5f0\uacb0 \uc911\uc9c0"));
								} else if ( language.equals( Locale.JAPANESE.toString())) {
									chatAdapter.addComment( new OneComment( 3, 
											Integer.toString( peerNum)+" \u3068\u306e\u63a5\u7d9a\u3092\u7d42\u4e86"));
								} else {
									chatAdapter.addComment( new OneComment( 3, 
											"Disconnecting to "+Integer.toString( peerNum)));
								}
								voiceActive = false;
								lastMode = 105;
								currentMode = 105;
								postMessage( messageHandler, 510, 0, "");
							}
						} catch (RemoteException e) {}
					}
				}
			}
		});

		// Same as the phone button, but it uses mode 104 and command 24 to start. It hangs up with
		// command 7 only when lastMode is 104.
		speakerButton.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View v) {
				if ( inputLocked ) {
					return; 
				}
				if ( myNum <= 0 || peerNum == myNum || peerNum <= 0) {
					return;
				}
				if ( voiceActive == false ) {
					if ( secondaryService != null ) {
						try {
							if ( serviceBound && acquireAction( 104)) {
								int connectionClass = nwState.getConnectionQuality();
								if ( connectionClass < -65) {
									postMessage( messageHandler, 80, 0, "");
								} else {
									if ( language.equals( Locale.KOREAN.toString())) {
										chatAdapter.addComment( new OneComment( 3, 
												Integer.toString( peerNum)+" \uc5d0\uac8c \uc74c\uc131 \uc5f0\uacb0\uc2dc\ub3c4\uc911.."));
									} else if ( language.equals( Locale.JAPANESE.toString())) {
										chatAdapter.addComment( new OneComment( 3, 
												Integer.toString( peerNum)+" \u306b\u97f3\u58f0\u63a5\u7d9a\u3092\u8a66\u307f\u3066\u3044.."));
									} else {
										chatAdapter.addComment( new OneComment( 3, 
												"Voice connecting to "+Integer.toString( peerNum)));
									}
									secondaryService.sendCommand( 24, peerNum);
									lastMode = 104;
									currentMode = 104;
									voiceActive = true;
									blinking = true;
									blinkThread = new BlinkLedThread();
									blinkThread.start();
									postMessage( messageHandler, 510, 0, "");
								}
							}
						} catch (RemoteException re) {
							chatAdapter.addComment( new OneComment( 3, getResources().getString( R.string.err_reboot)));
						}
					}
				} else {
					if ( secondaryService != null ) {
						try {
							if ( serviceBound && peerNum != myNum && peerNum > 0 && lastMode == 104 &&  
								acquireAction( 104)) {
								secondaryService.sendCommand( 7, peerNum);
								if ( language.equals( Locale.KOREAN.toString())) {
									chatAdapter.addComment( new OneComment( 3, 
											Integer.toString( peerNum)+" \uc640(\uacfc) \uc5f0\uacb0 \uc885\ub8cc\uc911.."));
								} else if ( language.equals( Locale.JAPANESE.toString())) {
									chatAdapter.addComment( new OneComment( 3, 
											Integer.toString( peerNum)+" \u3068\u306e\u63a5\u7d9a\u3092\u7d42\u4e86\u4e2d.."));
								} else {
									chatAdapter.addComment( new OneComment( 3, 
											"Disconnecting to "+Integer.toString( peerNum)));
								}
								voiceActive = false;
								lastMode = 105;
								currentMode = 105;
								postMessage( messageHandler, 510, 0, "");
							}
						} catch (RemoteException e) {}
					}
				}
			}
		});
		videoButton.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View v) {
				// The video button only shows a toast.
				Toast.makeText( getApplicationContext(), "Developing...(encrypt video phone) !!", Toast.LENGTH_LONG).show();
			}
		});

		sendButton.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View v) {
				if( inputLocked ) {
					return; 
				}
				// The send button is ignored while the proximity sensor has locked input.
				sendChatMessage();
			}
		});
		//  백버튼 두번으로 종료
		backPressedOnce = false;
		// A second back press within 2 s of the first ends voice and finishes. The delayed message
		// 0 from onKeyDown clears the flag when that window passes.
		backPressHandler = new Handler() {
			@Override
			public void handleMessage( Message msg) {
				if (msg.what == 0) {
					backPressedOnce = false;
				}
			}
		};
		nwState = new NwState( this);
		// The screen-off receiver stays registered until onDestroy.
		IntentFilter f = new IntentFilter( Intent.ACTION_SCREEN_OFF);
		registerReceiver( screenOffReceiver, f);
		
		// A missing or zero peer number adds an error line and finishes the activity. onDestroy
		// then still runs the full cleanup.
		if ( peerNum == 0 ) {
			chatAdapter.addComment( new OneComment( 3, getResources().getString( R.string.err_reboot)));
			finish();
		}
	}

	/**
	 * Reads the int stored under coder1 in the private preferences file coder1. It returns 0 when
	 * the key is absent, which the later myNum <= 0 checks treat as not ready.
	 */
	private int loadMyNumber() {
		SharedPreferences prefs = getSharedPreferences( "coder1", MODE_PRIVATE);
		int number = prefs.getInt( "coder1", 0);
		return number;
	}
	/**
	 * Called from message 200 on the main thread. It replays the stored rows for peerNum into the
	 * adapter, reading columns 0 to 6 as id, direction, number, party number, kind, encrypted text
	 * and peer key, and moves some rows to a new kind in the database.
	 */
	private void loadChatHistory( ) {
		MsgDBHandler msgDB = MsgDBHandler.open(this);
		Cursor c = msgDB.getMessagesByNumber( peerNum);
		if ( c.getCount() > 0 ) {
			String fromPeerKey = "";
			do {
				// Each row waits 100 ms while the service is unbound or myNum is unknown. The loop
				// never waits longer than that.
				if ( serviceBound == false || secondaryService == null || myNum <= 0 ) {
					try { Thread.sleep(100); } catch ( InterruptedException ex) {}
				}
				long itemId = c.getLong(0);
				int direction = c.getInt(1);
				int number = c.getInt(2);
				int partyNumber = c.getInt(3);
				int itemKind = c.getInt(4);
				fromPeerKey = c.getString(6);
				String originalMessage = "";
				if ( direction == 1 ) {
					aes.setKey( myKey);
				} else if ( direction == 2 ) {
					if ( peerKey.length() > 0 ) {
						aes.setKey( peerKey);
					} else break;
				}
				try {
					originalMessage = aes.decrypt( c.getString(5));
				} catch ( Exception ex) {}
				if ( partyNumber == peerNum ){
					if ( itemKind == 10 || itemKind == 11 ) {
						if ( originalMessage.length() > 0 ) {
							chatAdapter.addComment( new OneComment( 1, originalMessage, number, itemId, itemKind));
						}
						if ( itemKind == 10 ) {
							// Kind 10 is rewritten as 11 after display, so the next replay shows
							// it without writing again. Likewise kind 35 is shown and stored as
							// 45.
							msgDB.updateMessage( itemId, direction, number, partyNumber, (itemKind + 1), c.getString(5), fromPeerKey);
						}
					} else if ( itemKind == 20 || itemKind == 21 ) {
						if ( originalMessage.length() > 0 ) {
							chatAdapter.addComment( new OneComment( 2, originalMessage, number, itemId, itemKind));
						}
						if ( itemKind == 20 ) {
							// Kind 20 also adds a delivery-failed line under the bubble.
							chatAdapter.addComment( new OneComment( 3, getResources().getString( R.string.delevery_failed), number, itemId, itemKind));
						}
					} else if ( itemKind == 35 ) {
						chatAdapter.addComment( new OneComment( 5, number));
						msgDB.updateMessage( itemId, direction, number, partyNumber, 45, c.getString(5), fromPeerKey);
					} else if ( itemKind == 45 ) {
						chatAdapter.addComment( new OneComment( 5, number));
					} else if ( itemKind == 36 ) {
						chatAdapter.addComment( new OneComment( 6, number));
					}
				}
			} while(c.moveToNext());
		}
		msgDB.close();
	}
	//  버튼 연속 입력을 막고, 3초 후 다시 허용한다
	private boolean acquireAction( int second) {
		// The value passed as second becomes currentMode before updateButtons runs. actionReady is
		// static and reset by ConnectionWaitThread, so a tap within 3 s of the last accepted one
		// returns false and does nothing.
		if ( actionReady) {
			currentMode = second;
			actionReady = false;
			updateButtons();
			new ConnectionWaitThread( this).start();
			return true;
		}
		return false;
	}
	private void updateButtons() {
		// With voice off, both buttons are cleared. With voice on, the highlight follows
		// currentMode. Any other mode value, such as 0, leaves the selection as it was.
		if ( voiceActive == false ) {
			phoneButton.setSelected( false);
			speakerButton.setSelected( false);
		} else {
			if ( currentMode == 103 ) {
				phoneButton.setSelected( true);
				speakerButton.setSelected( false);
			} else if ( currentMode == 104 ) {
				phoneButton.setSelected( false);
				speakerButton.setSelected( true);
			} else if ( currentMode == 105) {
				phoneButton.setSelected( false);
				speakerButton.setSelected( false);
			}
		}
	}
	/**
	 * Sends the typed text with sendPairWithLabel(252, peerNum, text) and shows encryptDialog with
	 * a 15 s timeout. It then posts 46, which on the main thread adds the sent bubble and clears
	 * the input. Empty text sends nothing. The mode is set to 105 whenever voice is off.
	 */
	public final void sendChatMessage() {
		if ( myNum <= 0 || peerNum == myNum || peerNum <= 0) {
			return;
		}
		encryptDialog.setMessage(getResources().getString( R.string.encrypting));
		if ( voiceActive == false ) {
			lastMode = 105;
			currentMode = 105;
		}
		try {
			if ( secondaryService != null && serviceBound) {
				String textToSend = messageInput.getText().toString();
				if (textToSend.length() > 0) {
					secondaryService.sendPairWithLabel( 252, peerNum, textToSend);
					//  응답이 오지 않으면 15초 후 진행창을 닫는다
					encryptDialog.show();
					timeoutHandler.postDelayed( dismissEncryptRunnable, 15000);
					postMessage( messageHandler, 46, 0, "");
				}
			}
		} catch (RemoteException e1) {
		}
	}
	/**
	 * Repeats onCreate's list and input setup. The fresh adapter replaces the static chatAdapter
	 * and starts empty.
	 */
	private void initListView() {
		listView = (ListView)findViewById( R.id.listView1);
		chatAdapter = new DisscussArrayAdapter( getApplicationContext(), R.layout.listitem_discuss_left, screenWidth);
		listView.setAdapter( chatAdapter);
		listView.setDivider( null);
		listView.setTranscriptMode( 2);	//  항상 제일 밑이 보이는 모드
		listView.setStackFromBottom(true);

		messageInput = (EditText)findViewById( R.id.editMsg);
		TextWatcher memoWatcher = new MessageTextWatcher( this, messageInput);
		messageInput.addTextChangedListener( memoWatcher);
		listView.setOnItemLongClickListener( this);
	}

	@Override
	public boolean onItemLongClick( AdapterView<?> parent, View view, int position, long id) {
		// The comment's time field is passed on as the database row id. Only entries with a
		// positive number open a dialog. Type 2 with kind 20 or 21 and type 1 get different
		// dialogs, and status lines match neither branch.
		int number = chatAdapter.getComment( position).number;
		int direction = chatAdapter.getComment( position).type;
		int itemKind = chatAdapter.getComment( position).status;
		long itemId = chatAdapter.getComment( position).time;
		if ( number > 0 ) {
			if ( direction == 2 ) {
				if ( itemKind == 20 ) {
					confirmDeleteUnsent( itemId);
				} else if ( itemKind == 21 ) {
					confirmDeleteMessage( itemId);
				}
			} else if ( direction == 1 ) {
				confirmDeleteDialog( itemId);
			}
		}
		// Returning false leaves the long click unconsumed.
		return false;
	}
	private void confirmDeleteMessage( long itemId) {
		AlertDialog.Builder alert = new AlertDialog.Builder( ChatActi.this);
		alert.setTitle( getResources().getString( R.string.delete_msg));
		alert.setMessage( getResources().getString( R.string.delete_msg_db));
		alert.setCancelable(true);
		// A null listener on the negative button means it only closes the dialog.
		alert.setNegativeButton( getResources().getString( R.string.delete_close), null);
		alert.setPositiveButton( getResources().getString( R.string.delete), new DeleteMessageListener( this, itemId));
		alert.show();
	}
	private void confirmDeleteUnsent( long itemId) {
		AlertDialog.Builder alert = new AlertDialog.Builder( ChatActi.this);
		alert.setTitle( getResources().getString( R.string.delete_not_sended));
		alert.setMessage( getResources().getString( R.string.delete_msg_not_sended_db));
		alert.setCancelable(true);
		alert.setNegativeButton( getResources().getString( R.string.delete_close), null);
		alert.setPositiveButton( getResources().getString( R.string.delete_cancel_message), new DeleteUnsentListener( this, itemId));
		alert.show();
	}

	private void confirmDeleteDialog( long itemId) {
		AlertDialog.Builder alert = new AlertDialog.Builder( ChatActi.this);
		alert.setTitle( getResources().getString( R.string.delete_msg));
		alert.setMessage( getResources().getString( R.string.delete_msg_db));
		alert.setCancelable( true);
		alert.setNegativeButton( getResources().getString( R.string.delete_close), null);
		alert.setPositiveButton( getResources().getString( R.string.delete), new DeleteConfirmListener( this, itemId));
		alert.show();
	}
	//  2회 백버튼 누르면 음성 종료 후 액티비티 종료
	@Override
	public boolean onKeyDown( int keyCode, KeyEvent event) {
		// super.onKeyDown runs for every key before any check. While input is locked, the method
		// returns the current flag without acting. Keys other than back also just return the flag.
		super.onKeyDown( keyCode, event);

		if ( inputLocked ) {
			return backPressedOnce;
		}
		
		if ( event.getAction() == KeyEvent.ACTION_DOWN) {
			switch ( keyCode) {
			case KeyEvent.KEYCODE_BACK:
				if ( ! backPressedOnce) {
					Toast.makeText( getApplicationContext(), getResources().getString( R.string.press_back_button_oncemore), Toast.LENGTH_SHORT).show();
					backPressedOnce = true;
					backPressHandler.sendEmptyMessageDelayed( 0, 2000);
					return false;
				} else { 
					// Command 7 is sent only when voice is active and the mode is not 105. The
					// state is reset and the activity finishes either way.
					if ( voiceActive && secondaryService != null) {
						try {
							if ( serviceBound && peerNum != myNum && peerNum > 0 && currentMode != 105) {
								secondaryService.sendCommand( 7, peerNum);		// 7
							}
						} catch (RemoteException e1) {}
					}
					voiceActive = false;
					lastMode = 105;
					currentMode = 105;
					this.finish();
					return true;
				}
			}
		}
		return backPressedOnce;
	}

	/**
	 * The only action button is the positive one, which turns Wi-Fi off through WifiOffListener.
	 * Cancelling just closes the dialog.
	 */
	private void showGoTo3g4gDialog() {
		new AlertDialog.Builder( this).setTitle( getResources().getString( R.string.goto_3g4g_title))
				.setMessage( getResources().getString( R.string.goto_3g4g_msg)).setCancelable( true)
				.setPositiveButton( getResources().getString( R.string.goto_3g4g_yes), new WifiOffListener( this))
				.show();
	}

	/**
	 * Message 999 uses this to start the service with ACTION_START again and rebind both
	 * interfaces.
	 */
	private void restartRemoteService() {
		Intent serviceIntent = new Intent( this, cs.class);
		serviceIntent.setAction( cs.ACTION_START);
		startService( serviceIntent);
		bindRemoteServices();
	}

	public static int currentTimeSeconds() {
		// Seconds since the epoch, truncated to int. Message 46 and messages 253 and 254 use it as
		// the timestamp of the sent bubble.
		int unixTime = (int)(System.currentTimeMillis() / 1000L);
		return unixTime;
	}

	/**
	 * Uses a Message from the pool of the target queue. It may be called from worker threads, so
	 * each call fills and sends a Message of its own.
	 */
	private void postMessage( Handler queue, int what, int arg1, String obj) {
		Message pendingMessage = Message.obtain( queue);
		pendingMessage.what = what;
		pendingMessage.arg1 = arg1;
		pendingMessage.obj = obj;
		queue.sendMessage( pendingMessage);
	}

	private void showMyNumTitle( int number) {
		// Zero or negative numbers leave the title unchanged.
		if (number > 0) {
			setTitle(getResources().getString( R.string.my_coder_num)+"  "+ Integer.toString( number));
		}
	}

	/**
	 * Scans every running service for the class name kr.eltaria.coder.cs. The delayed check thread
	 * calls it after each failed retry.
	 */
	public final boolean isServiceRunning() {
		boolean r = false;
		ActivityManager manager = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningServiceInfo> srvList = manager.getRunningServices( Integer.MAX_VALUE);
		for ( int i = 0; i < srvList.size(); i++) {
			if ( "kr.eltaria.coder.cs".equals( srvList.get( i).service.getClassName())) {
				r = true;
				break;
			}
		}
		return r;
	}
	/**
	 * Binds both interfaces of the same service class, one per action, and sleeps 200 ms before
	 * each bind on the calling thread. serviceBound is set immediately, while the connections
	 * arrive later. Messages 0, 1, 200 and 999 call this again with the same connection objects.
	 */
	private void bindRemoteServices() {
		try { Thread.sleep(200); } catch ( InterruptedException ex) {}
		Intent mainServiceIntent = new Intent();
		mainServiceIntent.setClassName( "kr.eltaria.coder", "kr.eltaria.coder.cs");
		mainServiceIntent.setAction("kr.eltaria.coder.IRemoteService");
		bindService( mainServiceIntent, mainConnection, Context.BIND_AUTO_CREATE);
		try { Thread.sleep(200); } catch ( InterruptedException ex) {}
		Intent secondaryServiceIntent = new Intent();
		secondaryServiceIntent.setClassName( "kr.eltaria.coder", "kr.eltaria.coder.cs");
		secondaryServiceIntent.setAction("kr.eltaria.coder.ISecondary");
		bindService( secondaryServiceIntent, secondaryConnection, Context.BIND_AUTO_CREATE);
		serviceBound = true;
	}
	/**
	 * Unregisters the callback if connected, then unbinds both connections and clears
	 * serviceBound, as onDestroy does.
	 */
	private void unbindRemoteServices() {
		if ( remoteService != null ) {
			try { remoteService.unregisterCallback( serviceCallback); } catch ( RemoteException ex) {} 
		}
		unbindService( mainConnection);
		unbindService( secondaryConnection);
		serviceBound = false;
	}
	//  화면이 꺼지면 음성 연결을 끊고 종료
	public BroadcastReceiver screenOffReceiver = new BroadcastReceiver() {
		private static final String SCREEN_OFF_ACTION = "android.intent.action.SCREEN_OFF";
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Command 7 is sent when voice is active for a valid peer, without the mode check used
			// by the back key. The activity finishes on every screen-off broadcast.
			if ( action.equals( SCREEN_OFF_ACTION)) {
				if ( voiceActive && secondaryService != null) {
					try {
						if ( serviceBound && peerNum != myNum && peerNum > 0 ) {
							secondaryService.sendCommand( 7, peerNum); 
						}
					} catch ( RemoteException ex) {}
				}
				ChatActi.this.finish();
			}
		}
	};
	@Override
	protected void onResume() {
		// Restores the chat layout after onSaveInstanceState swapped in blankView. Exceptions are
		// swallowed. This also replaces the black overlay if the sensor still reads near.
		try { setContentView( chatLayoutView); } catch ( Exception ex){}
		super.onResume();
	}
	@Override
	protected void onStop() {
		super.onStop();
	}
	@Override
	protected void onDestroy() {
		// Cleanup undoes onCreate: keyguard, sensor, dialog, voice state, blink thread, service
		// callback and bindings, and the screen-off receiver. It then empties the cache directory.
		keyguardLock.reenableKeyguard();
		sensorManager.unregisterListener(this);
		try { if ( encryptDialog != null && encryptDialog.isShowing()) {
			encryptDialog.dismiss();
		}} catch (Exception e) {}
		voiceActive = false;
		lastMode = 105;
		currentMode = 105;
		// Ends BlinkLedThread after its current 300 ms sleep. That thread then posts 510 to this
		// handler.
		blinking = false;				//  LED 깜빡임 중지
		if ( remoteService != null ) {
			try { remoteService.unregisterCallback( serviceCallback); } catch ( RemoteException ex) {} 
		}
		unbindService( mainConnection);
		unbindService( secondaryConnection);
		serviceBound = false;
		unregisterReceiver( screenOffReceiver);

		// Passing null makes clearDirectory start from getCacheDir().
		clearDirectory( null);
		System.gc();

		super.onDestroy();
	}
	@Override
	public void onAccuracyChanged(Sensor s, int a) {}
	@Override
	public void onSensorChanged(SensorEvent se) {
		Sensor s = se.sensor;
		float v[] = se.values;
		
		if (s.getType() == Sensor.TYPE_PROXIMITY) {
			// A positive reading counts as far. It restores full window alpha, resets the
			// countdown to 2 and starts a worker unless one is already running.
			if ( v[0] > 0.0D ) {
				WindowManager.LayoutParams attr = getWindow().getAttributes();	
				attr.alpha = 1.0F;
				getWindow().setAttributes( attr);
				getWindow().setFlags( 2048, 2048);
				
				proximityCountdown = 2;
				proximityState = 1;							// 멀어진 상태
				
				if ( proximityBusy == false ) {
					//  잠시 멀어진 상태가 유지되면 입력을 다시 허용하고 화면을 되돌린다
					proximityBusy = true;
					// The worker ticks every 400 ms. From countdown 2 it reaches 0 on the second
					// tick, about 600 ms after the reading, and if the state is still far it
					// unlocks input and posts 500. A near reading in between sets the state to 0,
					// so the worker keeps looping until a later far reading.
					new Thread( new Runnable() {
						@Override
						public void run() {
							do {
								try { Thread.sleep(200); } catch (InterruptedException e) {}
								if ( proximityCountdown > 0 ) {
									proximityCountdown -= 1;
								}
								if ( proximityCountdown == 0 && proximityState == 1) {
									inputLocked = false;
									postMessage( messageHandler, 500, 0, "");
									proximityBusy = false;
									break;
								}
								try { Thread.sleep(200); } catch (InterruptedException e) {}
							} while (true);
						}
					}).start();
				}
			} else {
				// A zero reading counts as near. It locks input, hides the keyboard, goes
				// fullscreen and shows the black overlay.
				proximityState = 0;
				proximityCountdown = 2;
				inputLocked = true;			// 가까움, 입력 처리 못하게 만든다
				((InputMethodManager)getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow( messageInput.getWindowToken(), 0);
				getWindow().setFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
				try { setContentView( ChatActi.blackOverlay); } catch ( Exception ex){}
			}
		}
	}
	/**
	 * Fills itself with black using the activity's shared paint and sets window alpha to 0 on
	 * every draw. A far reading in onSensorChanged sets alpha back to 1.
	 */
	final class BlackView extends View {
		public BlackView(Context context) {
			super(context);
		}
		@Override
		public void onDraw( Canvas canvas) {
			paint.setColor(Color.BLACK);
			canvas.drawRect(0F, 0F, (float)getWidth(), (float)getHeight(), paint);
			WindowManager.LayoutParams attr = ChatActi.this.getWindow().getAttributes();
			attr.alpha = 0.0F;
			ChatActi.this.getWindow().setAttributes(attr);
		}
	}
	@Override
	protected void onSaveInstanceState( Bundle outstate) {
		if ( blankView == null ) blankView = new View( this);
		setContentView( blankView);
		super.onSaveInstanceState(outstate);
	}
	//  캐시 디렉토리 아래 파일을 모두 지운다
	private void clearDirectory( File dir) {
		// Files are deleted and subdirectories are emptied recursively, but the directories
		// themselves are kept. If listFiles returns null, the resulting exception is caught and
		// nothing is deleted.
		if ( dir == null ) {
			dir = getCacheDir();
		}
		if ( dir != null ) {
			File[] children = dir.listFiles();
	        try {
				for ( int i = 0; i < children.length; i++) {
					if ( children[i].isDirectory()) {
						// 하위 디렉토리
						clearDirectory( children[i]);
					} else {
						// 하위 파일
						children[i].delete();
					}
				}
			} catch (Exception e) {}
		}
	}
	/**
	 * Dispatches every posted result by what. For most peer events, arg1 carries the peer number
	 * and the case acts only when it equals peerNum. Ending cases reset voiceActive, set the modes
	 * to 105, stop blinking and refresh the buttons.
	 */
	final class MessageHandlerCallback implements Handler.Callback {
		@Override
		public boolean handleMessage( Message msg) {
			switch ( msg.what) {
			// Message 0 shows a network error and restarts and rebinds the service, while the
			// activity stays open.
			case 0: {
				Toast.makeText( getApplicationContext(), getResources().getString( R.string.err_network), Toast.LENGTH_SHORT).show();
				Intent serviceIntent = new Intent( ChatActi.this, cs.class);
				serviceIntent.setAction( cs.ACTION_START);
				startService( serviceIntent);
				bindRemoteServices();
				break;
			}
			// Posted by the delayed check thread when the binding never came. The service is
			// restarted and the activity finishes.
			case 1: {
				Intent serviceIntent = new Intent( ChatActi.this, cs.class);
				serviceIntent.setAction( cs.ACTION_START);
				startService( serviceIntent);
				bindRemoteServices();
				finish();
				break;
			}
			case 2:
				if ( peerNum == msg.arg1 && currentMode != 105) {
					if ( language.equals( Locale.KOREAN.toString())) {
						chatAdapter.addComment( new OneComment( 3, 
								Integer.toString( msg.arg1)+" \uc5d0\uac8c \uc74c\uc131 \uc5f0\uacb0\uc2dc\ub3c4\uc911.."));
					} else if ( language.equals( Locale.JAPANESE.toString())) {
						chatAdapter.addComment( new OneComment( 3, 
								Integer.toString( msg.arg1)+" \u306b\u97f3\u58f0\u63a5\u7d9a\u3092\u8a66\u307f\u3066\u3044.."));
					} else {
						chatAdapter.addComment( new OneComment( 3, 
								"Voice connecting to "+Integer.toString( msg.arg1)));
					}
					updateButtons();
				}
				break;
			// The connection is reported as up, so blinking stops. The blink thread's closing 510
			// then fixes the steady highlight.
			case 5:
				if ( peerNum == msg.arg1 && currentMode != 105) {
					chatAdapter.addComment( new OneComment( 3, getResources().getString( R.string.encrypting_delivering_talk)));
					peerNum = msg.arg1;
					blinking = false;
					updateButtons();
				}
				break;
			case 8:
			case 409:
				if ( peerNum == msg.arg1 && currentMode != 105) {
					// The disconnect line is shown only for a valid peer number other than myNum,
					// but voice is reset in either case.
					if ( msg.arg1 > 0 && msg.arg1 != myNum ) {
						chatAdapter.addComment( new OneComment( 3, getResources().getString( R.string.network_disconnect)));
					}
					voiceActive = false;
					lastMode = 105;
					currentMode = 105;
					blinking = false;
					updateButtons();
				}
				break;
			case 13:
				chatAdapter.addComment( new OneComment( 3, getResources().getString( R.string.cannot_use_version)));
				Toast.makeText( getApplicationContext(), getResources().getString( R.string.cannot_use_version), Toast.LENGTH_LONG).show();
				break;
			case 31:
				if ( peerNum == msg.arg1 && currentMode != 105) {
					if ( language.equals( Locale.KOREAN.toString())) {
						chatAdapter.addComment( new OneComment( 3, 
								Integer.toString( msg.arg1)+"  \uc640(\uacfc) \uc74c\uc131 \ube44\ubc00\ud68c\uc120 \uad6c\uc131 \uc911.."));
					} else if ( language.equals( Locale.JAPANESE.toString())) {
						chatAdapter.addComment( new OneComment( 3, 
								Integer.toString( msg.arg1)+" \u3068\u306e\u97f3\u58f0\u79d8\u5bc6\u56de\u7dda\u69cb\u6210\u4e2d.."));
					} else {
						chatAdapter.addComment( new OneComment( 3, 
								"Making voice-secret-line to "+Integer.toString( msg.arg1)));
					}
					// Blinking is left running here. Only message 5 or an ending case stops it.
					peerNum = msg.arg1;
					updateButtons();
				}
				break;
			case 32:
				if ( peerNum == msg.arg1 && currentMode != 105) {
					chatAdapter.addComment( new OneComment( 3, 
							Integer.toString( msg.arg1)+getResources().getString( R.string.dont_receive)));
					voiceActive = false;
					lastMode = 105;
					currentMode = 105;
					blinking = false;			
					updateButtons();
				}
				break;
			case 33:
				if ( peerNum == msg.arg1 && currentMode != 105) {
					chatAdapter.addComment( new OneComment( 3, 
							Integer.toString( msg.arg1)+getResources().getString( R.string.stop_coder)));
					voiceActive = false;
					lastMode = 105;
					currentMode = 105;
					blinking = false;
					updateButtons();
				}
				break;
			// While in a voice mode, message 34 stops voice but, unlike 35 and 36, keeps lastMode
			// and currentMode. In mode 105 it only adds the later variant of the offline line.
			case 34:
				if ( peerNum == msg.arg1 ) {
					if ( currentMode != 105 ) {
						chatAdapter.addComment( new OneComment( 3, 
								Integer.toString( msg.arg1)+getResources().getString( R.string.peer_offline)));
						voiceActive = false;
						blinking = false;	
						updateButtons();
					} else {
						chatAdapter.addComment( new OneComment( 3, 
								Integer.toString( msg.arg1)+getResources().getString( R.string.peer_offline_later)));
					}
				}
				break;
			case 35:
				if ( peerNum == msg.arg1 ) {
					if ( currentMode != 105) {
						chatAdapter.addComment( new OneComment( 3, 
								Integer.toString( msg.arg1)+getResources().getString( R.string.peer_busy)));
						voiceActive = false;
						lastMode = 105;
						currentMode = 105;
						blinking = false;
						updateButtons();
					} else {
						chatAdapter.addComment( new OneComment( 3, 
								Integer.toString( msg.arg1)+getResources().getString( R.string.peer_busy_later)));
					}
				}
				break;
			case 36:
				if ( peerNum == msg.arg1 ) {
					if ( currentMode != 105 ) {
						chatAdapter.addComment( new OneComment( 3, 
								Integer.toString( msg.arg1)+getResources().getString( R.string.peer_offline)));
						voiceActive = false;
						lastMode = 105;
						currentMode = 105;
						blinking = false;	
						updateButtons();
					} else {
						chatAdapter.addComment( new OneComment( 3, 
								Integer.toString( msg.arg1)+getResources().getString( R.string.peer_offline_later)));
					}
				}
				break;
			// Voice always ends here. Only the wording depends on whether the mode was 105.
			case 37:
				if ( peerNum == msg.arg1 ) {
					if ( currentMode == 105 )  {
						chatAdapter.addComment( new OneComment( 3,
								Integer.toString( msg.arg1)+getResources().getString( R.string.not_friend)));
					} else {
						chatAdapter.addComment( new OneComment( 3,
								Integer.toString( msg.arg1)+getResources().getString( R.string.not_friend_voice)));
					}
					voiceActive = false;
					lastMode = 105;
					currentMode = 105;
					blinking = false;
					updateButtons();
				}
				break;
			case 38:
				if ( peerNum == msg.arg1 ) {
					chatAdapter.addComment( new OneComment( 3, getResources().getString( R.string.not_coder_num)));
					voiceActive = false;
					lastMode = 105;
					currentMode = 105;
					blinking = false;				
					updateButtons();
				}
				break;
			case 44:
				if ( peerNum == msg.arg1 ) {
					chatAdapter.addComment( new OneComment( 3, 
							Integer.toString( msg.arg1)+getResources().getString( R.string.friend_num_error)));
					voiceActive = false;
					lastMode = 105;
					currentMode = 105;
					blinking = false;
					updateButtons();
				}
				break;
			case 45:
				if ( peerNum == msg.arg1 ) {
					chatAdapter.addComment( new OneComment( 3, getResources().getString( R.string.tem_minute)));
					voiceActive = false;
					lastMode = 105;
					currentMode = 105;
					blinking = false;
					updateButtons();
					// Message 45 is the only peer case here that also finishes the activity.
					finish();
				}
				break;
			// Posted by sendChatMessage after the text was handed to the service. It adds the
			// input as a type 2 bubble stamped with the current seconds, then clears the box.
			case 46: {
				String textToSend = messageInput.getText().toString();
				if (textToSend.length() > 0) {
					chatAdapter.addComment( new OneComment( 2, textToSend, ChatActi.currentTimeSeconds(), 0L, 0));
					messageInput.setText("");
					chatAdapter.addComment( new OneComment( 3, getResources().getString( R.string.encrypting_delivering)));
				}
				break;
			}
			case 54:
				Toast.makeText( getApplicationContext(), getApplicationContext().getResources().getString( R.string.time_200_ok), Toast.LENGTH_SHORT).show();
				break;
			case 56:
				chatAdapter.addComment( new OneComment( 3, getResources().getString( R.string.time_zero)));
				Toast.makeText( getApplicationContext(), getResources().getString( R.string.time_zero), Toast.LENGTH_SHORT).show();
				break;
			case 57:
				chatAdapter.addComment( new OneComment( 3, getResources().getString( R.string.time_minutes)+" "+Integer.toString( msg.arg1)));
				break;
			case 80:
				showGoTo3g4gDialog();
				break;
			case 83:
				if ( peerNum == msg.arg1 && currentMode != 105) {
					chatAdapter.addComment( new OneComment( 3, getResources().getString( R.string.cannot_friendwifi_voice)));
				}
				//  93 으로 이어서 처리
			case 93:
				// Message 83 falls into this block, so for the current peer both lines are added
				// and voice ends. For another peer neither condition holds and nothing happens.
				if ( peerNum == msg.arg1 ) {
					chatAdapter.addComment( new OneComment( 3, getResources().getString( R.string.peer_network_error)));
					voiceActive = false;
					lastMode = 105;
					currentMode = 105;
					blinking = false;
					updateButtons();
				}
				break;
			case 94:
				if ( peerNum == msg.arg1 ) {
					chatAdapter.addComment( new OneComment( 3, getResources().getString( R.string.network_disconnect)));
					voiceActive = false;
					lastMode = 105;
					currentMode = 105;
					blinking = false;
					updateButtons();
				}
				break;
			case 200:							//  로그인 성공
				// The arg1 becomes myNum and a non-empty obj becomes peerKey before the history is
				// replayed, because direction-2 rows stop the replay without a key. A connection
				// quality of exactly 2 triggers another service start and bind.
				if ( msg.arg1 > 0) {
					myNum = msg.arg1;
					showMyNumTitle( myNum);
					updateButtons();

					String receivedKey = (String)msg.obj;
					if ( receivedKey.length() > 0 ) {
						peerKey = (String)msg.obj;
					}
					loadChatHistory( );
					int connectionClass = nwState.getConnectionQuality();
					chatAdapter.addComment( new OneComment( 3, getResources().getString( R.string.first_working)));
					if ( connectionClass == 2 ) {
						Intent serviceIntent = new Intent( ChatActi.this, cs.class);
						serviceIntent.setAction( cs.ACTION_START);
						startService( serviceIntent);
						bindRemoteServices();
					}
					chatAdapter.addComment( new OneComment( 3, getResources().getString( R.string.friend_coder)+
						Integer.toString( peerNum)+getResources().getString( R.string.my_coder)+Integer.toString( myNum)));
					SharedPreferences timePrefs = getSharedPreferences( "codertwo", 0);
					int startTime = timePrefs.getInt( "codertwo3", 0);
					int checkedTime = timePrefs.getInt( "codertwo1", 0);
					// The remaining time is shown only when codertwo2 equals codertwo1 plus one.
					// For example, codertwo3 1000, codertwo1 1600 and codertwo2 1601 give
					// (1600-1000)/60 = 10 minutes. Integer division drops leftover seconds, so 659
					// s also gives 10.
					if ( timePrefs.getInt( "codertwo2", 0) - 1 == checkedTime ) {
						int timeRemain = (checkedTime - startTime)/60;
						chatAdapter.addComment( new OneComment( 3, 
							getResources().getString( R.string.time_minutes)+" "+Integer.toString( timeRemain)));
					}
				}
				break;
			case 251:
				if ( encryptDialog != null && encryptDialog.isShowing()) {
					encryptDialog.dismiss();
				}
				//  대기중인 보낼 메시지들을 처리한다
				if ( peerNum > 0 && peerNum == msg.arg1 ) {
					if ( voiceActive == false ) {
						lastMode = 105;
						currentMode = 105;
					}
					MsgDBHandler msgDBHandler;
					// Repeatedly takes the first outgoing row for peerNum, shows it and writes it
					// back with its kind raised by one. The loop ends only when the query returns
					// no rows, so it relies on the raised kind taking each row out of that query.
					while ( true) {
						msgDBHandler = MsgDBHandler.open( ChatActi.this);
						Cursor c = msgDBHandler.getOutgoingMessagesByNumber( peerNum);
						if ( c.getCount() > 0 ) {
							long itemId = c.getLong(0);
							int direction = c.getInt(1);
							int number = c.getInt(2);
							int partyNumber = c.getInt(3);
							int itemKind = c.getInt(4) + 1;
							String fromPeerKey = c.getString(6);
							String originalMessage = "";
							if ( direction == 1 ) {
								aes.setKey( myKey);
							} else if ( direction == 2 && peerKey.length() > 0 ) {
								aes.setKey( peerKey);
							}
							try {
								originalMessage = aes.decrypt( c.getString(5));
							} catch ( Exception ex) {}
							if ( partyNumber == peerNum && originalMessage.length() > 0 ) {
								chatAdapter.addComment( new OneComment( 1, 
									originalMessage, number, itemId, itemKind));
							}
							msgDBHandler.updateMessage( itemId, direction, number, partyNumber, itemKind, c.getString(5), fromPeerKey);
							msgDBHandler.close();
						} else {
							break;
						}
					}
					msgDBHandler.close();
				}
				break;
			case 253:
			case 254:
				if ( peerNum == msg.arg1 ) {
					if ( encryptDialog != null && encryptDialog.isShowing()) {
						encryptDialog.dismiss();
					}
					// If message 46 already cleared the input, only the delivery line is added.
					// Text typed since then is shown as a sent bubble and cleared.
					String textToSend = messageInput.getText().toString();
					if (textToSend.length() > 0) {
						chatAdapter.addComment( new OneComment( 2, textToSend, ChatActi.currentTimeSeconds(), 0L, 0));
					}
					messageInput.setText("");
					chatAdapter.addComment( new OneComment( 3, getResources().getString( R.string.delivery_ok)));
				}
				break;
			// Message 410 ends voice, shows the network error and finishes. Message 411 only
			// finishes.
			case 410:
				voiceActive = false;
				lastMode = 105;
				currentMode = 105;
				Toast.makeText( getApplicationContext(), getResources().getString( R.string.err_network), Toast.LENGTH_SHORT).show();
				finish();
				break;
			case 411:
				finish();
				break;
			case 412:
				encryptDialog.setMessage( getResources().getString( R.string.decrypting));
				// The dialog and its 15 s timeout start only if the dialog is not already showing.
				if ( encryptDialog != null && !encryptDialog.isShowing()) {
					encryptDialog.show();
					timeoutHandler.postDelayed( dismissEncryptRunnable, 15000);
				}
				break;
			case 420:
				if ( peerNum == msg.arg1 && msg.arg1 > 0 && msg.arg1 != myNum && currentMode != 105) {
					chatAdapter.addComment( new OneComment( 3, getResources().getString( R.string.voice_cannot)));
				}
				break;
			case 453:
				chatAdapter.addComment( new OneComment( 3, getResources().getString( R.string.cannot_use_voice)));
				Toast.makeText( getApplicationContext(), getResources().getString( R.string.cannot_use_voice), Toast.LENGTH_LONG).show();
				break;
			// Posted by the proximity worker once the sensor has read far for about 600 ms. It
			// puts the chat layout back in place of the overlay.
			case 500:
				try { setContentView( ChatActi.chatLayoutView); } catch ( Exception ex) {}
				updateButtons();
				break;
			case 510:
				updateButtons();
				break;
			case 520:
				// One blink step: arg1 1 highlights the button for currentMode, and any other
				// value clears both.
				if ( msg.arg1 == 1) {
					if ( currentMode == 103 ) {
						phoneButton.setSelected( true);
						speakerButton.setSelected( false);
					} else if ( currentMode == 104 ) {
						phoneButton.setSelected( false);
						speakerButton.setSelected( true);
					} else if ( currentMode == 105) {
						phoneButton.setSelected( false);
						speakerButton.setSelected( false);
					}
				} else {
					phoneButton.setSelected( false);
					speakerButton.setSelected( false);
				}
				break;
			// Posted by the delayed check thread when the service is not found among running
			// services.
			case 999:
				restartRemoteService();
				break;
			default:
				break;
			}
			// Returning true for every what keeps the Handler from calling its own handleMessage.
			return true;
		}
	}
	
	SensorManager sensorManager;
	SensorEventListener sensorListener;
	Sensor proximitySensor;
	/**
	 * Static, so it keeps its lines across activity instances until onCreate or initListView
	 * assigns a new adapter.
	 */
	private static DisscussArrayAdapter chatAdapter;
	NwState nwState;							// onCreate 에서 생성
	static KeyguardManager.KeyguardLock keyguardLock;
	static KeyguardManager keyguardManager;
	
	/**
	 * proximityState is 1 after a far reading and 0 after a near one. proximityBusy is true while
	 * one far-reading worker runs, so no second worker starts. proximityCountdown is reset to 2 by
	 * every reading.
	 */
	static int proximityState;
	static boolean proximityBusy = false;
	static int proximityCountdown = 0;
	/**
	 * Static so that the delayed check thread and the proximity worker read the same values as the
	 * UI handlers.
	 */
	private static int peerNum, myNum;
	private static int callType;
}
