/*
 * Shows a full-screen ringing screen for a numbered peer, even over the lock screen, and reports
 * the user's choice to a bound service. onCreate wakes the screen, binds two AIDL services, fills
 * in the peer number and memo from the launching intent, and starts VibrateThread, which pulses
 * the vibrator and blinks firstButton through handler. The buttons, Back, screen-off, the
 * disconnect preference, a timeout and certain remote events can each close the screen with
 * finish(), most after sending a numeric code through secondaryService.sendCallCommand. The phone
 * and speaker buttons may first run a password screen, and onActivityResult sends their code
 * afterwards.
 */
package kr.eltaria.coder;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

public class Acti_Rcv extends Activity {
    
	/**
	 * Only blinks: the vibrate loop selects and deselects it through handler, and its click
	 * listener does nothing.
	 */
	public ImageButton firstButton;
	private ImageButton phoneButton;
	private ImageButton speakerButton;
	private ImageButton refuseButton;
	/**
	 * Assigned inside VibrateThread.run, not in onCreate, and cancelled in onDestroy.
	 */
	Vibrator vibrator;
	private String memo;
	public static SharedPreferences preferences;
	private int peerNumber =0;
	/**
	 * Cleared by the UI thread (button taps, onDestroy) and read by VibrateThread's loop, hence
	 * volatile; false ends the pulsing at the loop's next while check.
	 */
	private volatile boolean vibrating = true;	
	/**
	 * Code chosen by the phone (103) or speaker (104) button, kept so onActivityResult can send it
	 * once the password screen returns.
	 */
	private int pendingResult = 0;	
	/**
	 * Set true right after the bindService calls, before either connection callback arrives, so it
	 * does not mean the services are bound; the secondaryService null checks cover that gap.
	 */
	private boolean connected;
	private Message message;
	static KeyguardManager.KeyguardLock keyguardLock;
	private static PowerManager.WakeLock wakeLock;
	private static PowerManager powerManager;
	static KeyguardManager keyguardManager;	
	/**
	 * Static, so it is shared by every instance; filled only by the connection callbacks and null
	 * until the bind completes.
	 */
	public static Rcv_Remote remoteService = null;
	public static Rcv_Secondary secondaryService = null;
	VibrateThread vibrateThread;	
	/**
	 * Built while the activity is constructed on the main thread, so ButtonSelectHandler runs
	 * there and may touch firstButton while VibrateThread posts to it.
	 */
	public Handler handler = new Handler(new ButtonSelectHandler()); 
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Messages the thread posts are handled on the main thread only after onCreate returns, by
		// which time firstButton has been assigned.
		vibrateThread = new VibrateThread();
		vibrateThread.start();
		//화면이 켜져있도록 설정
		powerManager = (PowerManager)getSystemService(Context.POWER_SERVICE);
		// ACQUIRE_CAUSES_WAKEUP turns the screen on; ON_AFTER_RELEASE keeps it lit briefly after
		// onDestroy releases the lock.
		wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK|
				PowerManager.ACQUIRE_CAUSES_WAKEUP|PowerManager.ON_AFTER_RELEASE,"My_Receive_Acti");
		wakeLock.acquire();
		
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD| 
				WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED| 
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON| 
				WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON|
				WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		keyguardManager = (KeyguardManager)getSystemService(KEYGUARD_SERVICE);
		keyguardLock = keyguardManager.newKeyguardLock("keyguard");
		// Paired with reenableKeyguard in onDestroy.
		keyguardLock.disableKeyguard();
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.acti_rcv);
        
        //AIDL Service 연결       
        Intent i = new Intent();
		i.setClassName("kr.eltaria.coder", "kr.eltaria.coder.cs");
		i.setAction("kr.eltaria.coder.Rcv_Remote");
		// bindService returns at once; remoteService and secondaryService are set later on the
		// main thread by the connection callbacks, so both stay null for the rest of onCreate.
		bindService(i, remoteConnection, Context.BIND_AUTO_CREATE);
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {}
		
		Intent j = new Intent();
		j.setClassName("kr.eltaria.coder", "kr.eltaria.coder.cs");
		j.setAction("kr.eltaria.coder.Rcv_Secondary");
		bindService(j, secondaryConnection, Context.BIND_AUTO_CREATE);
		connected=true;
		
		// Missing extras give peer number 0 and a null memo; the same memo is sent back in every
		// sendCallCommand.
		peerNumber = this.getIntent().getIntExtra("peerNum", 0);
		memo = this.getIntent().getStringExtra("memo");  
		final TextView peerNumberView = (TextView)this.findViewById(R.id.text_RcvNum);
		final TextView memoView = (TextView)this.findViewById(R.id.memo);
		peerNumberView.setText(Integer.toString(peerNumber));
		memoView.setText(memo);
		
		// Volume keys adjust the alarm stream while this screen is in front.
		this.setVolumeControlStream(AudioManager.STREAM_ALARM);
		
        firstButton = (ImageButton) findViewById(R.id.first_image);
		firstButton.setOnClickListener(
			new View.OnClickListener() {    
				@Override
				public void onClick(View v) {
					// no action on click
				}
			}
		);		
        phoneButton = (ImageButton)findViewById(R.id.phone_btn);
        phoneButton.setOnClickListener(new View.OnClickListener() {            
            @Override
            public void onClick(View v) {
            	// Stops the vibrate loop first, so pulsing ends even when the service is not yet
            	// bound; in that case the tap does nothing more.
            	pendingResult=103;
            	vibrating=false;
            	if(secondaryService==null)return;
            	else {
            		try {
            				if(connected) {
            					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Acti_Rcv.this);
            					// Unset reads as "2": "2" sends the button's code and closes, any
            					// other value sends 133 and asks for the password first, keeping
            					// this screen open. Example: a speaker tap with "1" sends 133,
            					// then 104 once the check passes.
            					String tmpvoice = prefs.getString("voice_call_pref","2");            					
            					if (tmpvoice.equals("2")) {
            					secondaryService.sendCallCommand(pendingResult, peerNumber, memo);    				
            					finish();
            				}
            				else {
            					secondaryService.sendCallCommand(133, peerNumber, memo);
            					startPasswordCheck();
            				}
            			}
            		} catch (RemoteException e) {e.printStackTrace();}
            }
        }
    });
        speakerButton = (ImageButton)findViewById(R.id.speaker_btn);
        speakerButton.setOnClickListener(new View.OnClickListener() {            
            @Override
            public void onClick(View v) {
            	// Same flow as the phone button, differing only in the code 104 kept in
            	// pendingResult.
            	pendingResult=104;  
            	vibrating=false;
            	if(secondaryService==null)return;
            	else {
            		try {
            			if(connected) {
            				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Acti_Rcv.this);
        					String tmpvoice = prefs.getString("voice_call_pref","2");        
        					if (tmpvoice.equals("2")) {
            					secondaryService.sendCallCommand(pendingResult, peerNumber, memo); 
            					finish();
            				}
            				else {
            					secondaryService.sendCallCommand(133, peerNumber, memo);
            					startPasswordCheck();
            				}
            			}
            		} catch (RemoteException e) {e.printStackTrace();}
            }
        }
    });
        refuseButton = (ImageButton)findViewById(R.id.refuse_btn);
        refuseButton.setOnClickListener(new View.OnClickListener() {            
            @Override
            public void onClick(View v) {
        		// Unlike phone and speaker, this closes even when the service is unbound, sending
        		// 132 only if it can; vibration stops in onDestroy because vibrating is not
        		// cleared here.
        		if(secondaryService!=null) {
            		try {
            			if(connected) {
                    		secondaryService.sendCallCommand(132, peerNumber, memo);
            			}
            		} catch (RemoteException e) {e.printStackTrace();}
            	}
            	finish();
            }
        });
        
        IntentFilter screenStateFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        // Turning the screen off is handled like the refuse button: the receiver sends 132 and
        // closes. Unregistered in onDestroy.
        registerReceiver(screenOffReceiver, screenStateFilter); 
	}
    
	/**
	 * Sends 132 without finishing; VibrateThread calls it from its own thread and then calls
	 * finish() itself.
	 */
	final void rejectCall() {
		if(secondaryService==null)return;
                	else {
                		try {
                			if(connected) {
                        		secondaryService.sendCallCommand(132, peerNumber, memo);
                			}
                		} catch (RemoteException e) {e.printStackTrace();}
                }
	}
		
	public final boolean isDisconnectChecked() {
		// Reads a separate private preferences file; only the exact string "true" counts, and a
		// missing key reads as "" and gives false. VibrateThread polls this after every pulse, so
		// a stored "true" ends the ringing within one gap between pulses.
		preferences = getSharedPreferences("receiveDisconnectCheck", Context.MODE_PRIVATE);
        String btn = preferences.getString("check_disconnect", "");        
        if (btn.equals("true")) return true;
		else return false;
	}
	
    @Override
    public void onBackPressed() {
    	if(secondaryService!=null) {
    		try {
    			if(connected) {
            		secondaryService.sendCallCommand(132, peerNumber, memo);
    			}
    		} catch (RemoteException e) {e.printStackTrace();}
    	}
    	super.onBackPressed();
    	finish();
    }
    private BroadcastReceiver screenOffReceiver = new BroadcastReceiver() {
    	// Same string as Intent.ACTION_SCREEN_OFF, the only action the registered filter lets
    	// through.
    	public static final String ACTION_SCREEN_OFF ="android.intent.action.SCREEN_OFF";

    	@Override
    	public void onReceive(Context context, Intent intent) {

    	    if (intent.getAction().equals(ACTION_SCREEN_OFF)) {
    	    	   	if(secondaryService!=null) {
        		try {
        			if(connected) {
                		secondaryService.sendCallCommand(132, peerNumber, memo);
        			}
        		} catch (RemoteException e) {}
        	}
        	finish();
    	    }
    	}

    };   
    
    /**
     * Repeats onCreate's binding steps; unbindServices below undoes them, unregistering the
     * callback before unbinding.
     */
    private void bindServices(){
    	 Intent i = new Intent();
 		i.setClassName("kr.eltaria.coder", "kr.eltaria.coder.cs");
 		i.setAction("kr.eltaria.coder.Rcv_Remote");
 		bindService(i, remoteConnection, Context.BIND_AUTO_CREATE);
 		try {
 			Thread.sleep(100);
 		} catch (InterruptedException e) {}
 		
 		Intent j = new Intent();
 		j.setClassName("kr.eltaria.coder", "kr.eltaria.coder.cs");
 		j.setAction("kr.eltaria.coder.Rcv_Secondary");
 		bindService(j, secondaryConnection, Context.BIND_AUTO_CREATE);
 		connected=true;
    }
    
    private void unbindServices(){
    	if(remoteService!=null) {
    		try {
    			remoteService.unregisterCallback(remoteCallback);
    		}catch (RemoteException e) {}
    	}
    	unbindService(remoteConnection);
    	unbindService(secondaryConnection);
    	connected=false;
    }
    
    @Override
    protected void onDestroy()
    {
        // Releases what onCreate took: keyguard, wake lock, vibration, both bindings and the
        // screen-off receiver.
        keyguardLock.reenableKeyguard();
        wakeLock.release();
        vibrator.cancel();
        // Clearing vibrating and then interrupting cuts VibrateThread's current sleep short; the
        // loop then ends at its next while check.
        vibrating=false;
        vibrateThread.interrupt();
        if(remoteService!=null) {
        	try {
        		// Drops the callback before unbinding so the service stops calling onMessage for
        		// this closed screen.
        		remoteService.unregisterCallback(remoteCallback);
        	} catch(RemoteException e) {} 
        }
    	unbindService(remoteConnection);    	
    	unbindService(secondaryConnection);
    	connected=false;
    	System.gc();    	
    	unregisterReceiver(screenOffReceiver);
    	super.onDestroy();
    }
    private void unregisterScreenReceiver()
    {
    	unregisterReceiver(screenOffReceiver);
    }
    
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Default handling runs first; only Back on ACTION_DOWN is consumed here (sends 132,
		// closes, returns true), and every other key returns false.
		super.onKeyDown(keyCode,event);	
		int action = event.getAction();
		boolean result = false;
		switch(keyCode){
			case KeyEvent.KEYCODE_BACK: 
                if(action == KeyEvent.ACTION_DOWN){ 
            		if(secondaryService!=null) {
	        		try {
	        			if(connected) {
                    		secondaryService.sendCallCommand(132, peerNumber, memo);
	        			}
	        		} catch (RemoteException e) {e.printStackTrace();}
	        	}
	        	finish(); 
                    result = true;                     	
                } 
                break; 
		}
		return result;
	}
	
	private void postMessage(Handler h, int id, int arg, String txt){
			// Message.obtain(h) makes h the target, so sendMessage delivers to
			// ButtonSelectHandler, which reads only what; the message field is overwritten on
			// every call.
			message = Message.obtain(h);
			message.what = id;
			message.arg1 = arg;
			message.obj = txt;
			h.sendMessage(message);
	}
	
	private void startPasswordCheck() {
		Intent i = new Intent(getApplication(), SplashPassActi.class);
		// Request code 11 is the one onActivityResult matches.
		startActivityForResult(i, 11);
	}
	
	@Override
	public void onActivityResult (int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode,resultCode,data);
		switch (requestCode) {
		case 11:
			// Any result code other than RESULT_OK, such as a cancelled password screen, leaves
			// this screen open with no command sent.
			if(resultCode==RESULT_OK) {
				// A missing result extra reads as 0 and is handled as a failed check.
				int result = data.getExtras().getInt("result",0);
				// 1 sends the code saved by the tapped button (103 or 104); anything else sends
				// 132 and shows the password error toast before closing.
				if(result==1) {
	            	if(secondaryService!=null) {
	            		try {
	            				if(connected) {
	            					secondaryService.sendCallCommand(pendingResult, peerNumber, memo); 
	            				}
	            			} catch (RemoteException e) {e.printStackTrace();}
	            	}
				finish();
				}
				else {
					if(secondaryService!=null) {
                		try {
                			if(connected) {
                        		secondaryService.sendCallCommand(132, peerNumber, memo);
                			}
                		} catch (RemoteException e) {e.printStackTrace();}
                	}
					Resources r = this.getResources();
					String msg = r.getString(R.string.passworderr);
					Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();					
					finish();
				}
			}
			break;
		}
	}    
    
    public ServiceConnection remoteConnection = new ServiceConnection(){

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			if(service != null) {
				// Registers remoteCallback right after connecting so the service's events reach
				// onMessage.
				remoteService = Rcv_Remote.Stub.asInterface(service);
				try {
					remoteService.registerCallback(remoteCallback);
				} catch (RemoteException e) {e.printStackTrace();}				
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			if(remoteService!=null) {
				try {
					remoteService.unregisterCallback(remoteCallback);
					remoteService=null;
				} catch (RemoteException e) {e.printStackTrace();}
			}
		}
	};
    private ServiceConnection secondaryConnection = new ServiceConnection(){
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The proxy used by every sendCallCommand call; reset to null on disconnect so the
			// null checks skip sending.
			secondaryService = Rcv_Secondary.Stub.asInterface(service);
		}
		@Override
		public void onServiceDisconnected(ComponentName name) {
			secondaryService=null;
		}
	};
	
	/**
	 * Called on a binder thread rather than the main thread; any other eventId is ignored, and
	 * extras is never read.
	 */
	public Rcv_RemoteCallback remoteCallback = new Rcv_RemoteCallback.Stub(){
         @Override
         public void onMessage(int eventId, int extras) throws RemoteException {
             // these event codes close the screen
             switch (eventId) {
             case 8:
             case 33:
             case 408:
            	 finish();
                 break;
             }
         }
     }; 

    /**
     * Blinks firstButton: what 1 selects it, 0 deselects it, and other values are consumed without
     * change.
     */
    final class ButtonSelectHandler implements Handler.Callback{
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
				case 1:
					firstButton.setSelected(true);
					break;
				case 0:
					firstButton.setSelected(false);
					break;
			}					
			return true;
		}

    }
    
	/**
	 * Each cycle deselects firstButton, gives three 150 ms pulses 70 ms apart, selects
	 * firstButton, gives a fourth pulse, then waits 600 ms. Vibrator.vibrate returns at once, so a
	 * cycle takes about 70+70+70+600 = 810 ms and the 24-cycle limit sends 132 and closes after
	 * roughly 19.4 s.
	 */
	public class VibrateThread extends Thread{
		public void run() {
			Looper.prepare();
    		vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
			int count = 0; 
			while(vibrating) {
				postMessage(handler,0,0,"");
        		vibrator.vibrate(150);
        		// Checked after every pulse so the disconnect preference stops ringing quickly; it
        		// then sends 132 and closes, as the timeout does.
        		if(isDisconnectChecked()) {
        			rejectCall();
        			finish();
        			break;
        			}
        		try {Thread.sleep(70);}catch(InterruptedException e){}
        		vibrator.vibrate(150);
        		if(isDisconnectChecked()) {
        			rejectCall();
        			finish();
        			break;
        			}
        		try {Thread.sleep(70);}catch(InterruptedException e){}
        		vibrator.vibrate(150);
        		if(isDisconnectChecked()) {
        			rejectCall();
        			finish();
        			break;
        			}
        		
        		try {Thread.sleep(70);}catch(InterruptedException e){}
                postMessage(handler,1,0,"");

        		vibrator.vibrate(150);
        		if(isDisconnectChecked()) {
        			rejectCall();
        			finish();
        			break;
        			}
        		
        		try {Thread.sleep(600);}catch(InterruptedException e){}
        		count++;
        		if(count>=24) {
        			rejectCall();
        			finish();
        			break;
        		}
        	}
        	Looper.myLooper().quit();
        	Looper.loop();
		}
	}    
}
