/*
 * Shows the phone's contacts with a per-contact state, and lets the user send SMS invitations or
 * accept received requests. syncContacts copies contacts' phone numbers into ContactDBHandler on a
 * worker thread. It then posts message 10 to refreshHandler, so loadContactList rebuilds the list
 * on the UI thread from two queries merged into one cursor. Each row's button opens the invite or
 * the accept dialog; these build a 14-byte packet (ids, a two-byte phone key, CRC-16), send it
 * Base64-encoded by SMS and update the stored state. onCreate must run first, because it fills the
 * CRC table, phoneKey and myCoderId that the dialogs use.
 */
package kr.eltaria.coder;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MergeCursor;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.Arrays;
import java.util.concurrent.locks.ReentrantLock;

public class ContactListActi extends Activity{
	
	private ListView contactList;
	private CursorAdapter contactAdapter;
	/**
	 * friendCursor and requestCursor come from loadContactList; mergedCursor wraps both and is
	 * closed before each reload and in onDestroy.
	 */
	private Cursor friendCursor ;
	private Cursor requestCursor;
	private MergeCursor mergedCursor;
	private Handler delayHandler;
	private ImageButton refreshButton;
	
	private int listPosition;
	
	public static final String adUnitId="YOUR_AD_UNIT_ID";
	private InterstitialAd interstitialAd;
	public AdRequest adRequest;	
	
	private ProgressDialog loadingDialog;
	public ProgressDialog inviteDialog;
	
	/**
	 * Own id, read from preference coder1 in onCreate; it is 0 when absent, and the invite dialog
	 * then sends nothing.
	 */
	private int myCoderId=0;
	/**
	 * Only bytes 0 and 1 are written, and they go into packet bytes 12 and 13; bytes 2 and 3 stay
	 * zero.
	 */
	byte[] phoneKey=new byte[4];
	public static SharedPreferences settingsPrefs;
	/**
	 * An empty codersevena value blocks both loading and syncing and shows a toast instead.
	 */
	public static SharedPreferences passPrefs;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		
    	super.onCreate(savedInstanceState);
    	setContentView(R.layout.contact_acti);
    	myCoderId=getSharedPreferences("coder1", MODE_PRIVATE).getInt("coder1", 0);
    	
    	TelephonyManager mTelephonyMgr;
        mTelephonyMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // getLine1Number can return null; both null and a number with no digits give a key of
        // {0,0}.
        String mPhoneNumber = mTelephonyMgr.getLine1Number();        
        if(mPhoneNumber!=null)
        {	
        	mPhoneNumber=mPhoneNumber.replaceAll("[^0-9]", "");
        	int length=mPhoneNumber.length();
        	int digits=0;
    		// digits is min(length, 8), so a shorter number is used whole. Example: "12-34"
    		// becomes "1234", digits is 4, and 1234 is 0x04D2, so the key is {0xD2, 0x04}.
    		if(length>=8)
    			digits=8;
    		else if(length>0)
    			digits=length;
    		
            if(length>0)
            {
            	// Keeps the last 8 digits at most, so the value is at most 99,999,999 and fits an
            	// int; signs and dashes are dropped first. Example: "...12345678" is 0x00BC614E,
            	// so phoneKey becomes {0x4E, 0x61}.
            	byte[] numberBytes=intToBytes(Integer.valueOf(mPhoneNumber.substring(mPhoneNumber.length()-digits, mPhoneNumber.length())));
            	phoneKey[0]=numberBytes[0];
    		
            	phoneKey[1]=numberBytes[1];
            }else
            {
            	phoneKey[0]=0;
            	phoneKey[1]=0;
            }
        }else
        {
        	phoneKey[0]=0;
        	phoneKey[1]=0;
        }
        
        
    	
        contactList=(ListView)findViewById(R.id.contact_listview);
        
        // listPosition stays 0 in this class, so each reload scrolls to the first row.
        listPosition=0;
        
        //-- CRC Table initialize
		short genPoly = (short) 0x8005;
		// Fills the 256-entry table for a non-reflected CRC-16 with polynomial 0x8005: entry i is
		// i placed in the high byte and run through 8 shift steps. Example: i=1 starts at 0x0100
		// and reaches 0x8000 after seven shifts; the eighth shift XORs in 0x8005, so crcTable[1]
		// is 0x8005. The table is static, so computeCrc16 depends on some instance having run
		// onCreate.
		for (int i = 0; i < 256; ++i) {
			short temp = (short) (i << 8);
		    for (byte j = 0; j < 8; ++j) {
		    	// temp is a short; widening to long keeps bit 15 set for negative values, so this
		    	// tests the top bit.
		    	if ((temp & (1L << 15)) > 0) {
		        	temp = (short) ((temp << 1) ^ genPoly);
		        }				        	        			            			            
		        else {
		            temp <<= 1;
		        }
		    }
		    crcTable[i] = temp;			    
		}
        
		// Bound to the UI thread's looper; used only to dismiss the invite progress dialog later.
		delayHandler=new Handler();
		
        refreshButton=(ImageButton)findViewById(R.id.contact_refresh_btn);
        refreshButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Uses the same password-preference gate as onResume; a manual refresh re-imports
				// phone contacts and then reloads the list.
				passPrefs=getSharedPreferences("coderseven", MODE_PRIVATE);
		         String passstr=passPrefs.getString("codersevena", "");
		         if(passstr.length()<=0)
		         {
		         	Toast.makeText(ContactListActi.this, getResources().getString(R.string.need_pass_change), Toast.LENGTH_LONG).show();
		         }else
		         {
		        	 syncContacts();
		         }
			}        	
        });
        
        // Starts loading one interstitial at creation; showInterstitial can show it only once this
        // load has finished.
        interstitialAd = new InterstitialAd(ContactListActi.this);	    
	    interstitialAd.setAdUnitId(adUnitId);
	    adRequest = new AdRequest.Builder().build();
	    interstitialAd.loadAd(adRequest);
    }
	
	/**
	 * Returns without showing anything if the ad is not loaded yet, so callers never wait for it.
	 */
	public final void showInterstitial() {
	    if (interstitialAd.isLoaded()) {
	      interstitialAd.show();
	    } 
	}
    
	/**
	 * Recomputes phoneKey exactly as onCreate does, from the current line number.
	 */
	private void updatePhoneKey()
	{
		TelephonyManager mTelephonyMgr;
        mTelephonyMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        String mPhoneNumber = mTelephonyMgr.getLine1Number();
        if(mPhoneNumber!=null)
        {	
        	mPhoneNumber=mPhoneNumber.replaceAll("[^0-9]", "");
        	int length=mPhoneNumber.length();
        	int digits=0;
    		if(length>=8)
    			digits=8;
    		else if(length>0)
    			digits=length;
    		
            if(length>0)
            {
            	byte[] numberBytes=intToBytes(Integer.valueOf(mPhoneNumber.substring(mPhoneNumber.length()-digits, mPhoneNumber.length())));
            	phoneKey[0]=numberBytes[0];
    		
            	phoneKey[1]=numberBytes[1];
            }else
            {
            	phoneKey[0]=0;
            	phoneKey[1]=0;
            }
        }else
        {
        	phoneKey[0]=0;
        	phoneKey[1]=0;
        }
	}
	
	int contactCount;
	/**
	 * processedCount grows by one per phone number handled during a sync; contactCount is the
	 * progress dialog's maximum.
	 */
	int processedCount=0;
	
	final class RefreshCallback implements Handler.Callback {
		
		@Override
        public boolean handleMessage(Message msg) {
			// what==10 is the finished-sync signal posted by syncContacts. Returning false lets
			// the Handler also run its own handleMessage, which does nothing here.
			if(msg.what==10)
			{
				loadContactList();
			}
			
			return false;
		}
		
	};
	
	/**
	 * Created while the activity is constructed on the main thread, so it binds the main looper;
	 * this lets the sync thread trigger list updates that must run on the UI thread.
	 */
	public Handler refreshHandler=new Handler(new RefreshCallback() );
	
	@Override
	protected void onResume() {		
		passPrefs=getSharedPreferences("coderseven", MODE_PRIVATE);
         String passstr=passPrefs.getString("codersevena", "");
         if(passstr.length()<=0)
         {
         	Toast.makeText(ContactListActi.this, getResources().getString(R.string.need_pass_change), Toast.LENGTH_LONG).show();
         }else
         {
        	 // loadContactList returns false when there are no inactive contacts; the phone's
        	 // contacts are then imported again, and the list reloads once more when that
        	 // finishes.
        	 if(!loadContactList())
        	 {
        		 syncContacts();	         
        	 }
         }
		
		super.onResume();
	}
	
	@Override
	protected void onDestroy() {
		// Only the merged cursor is closed here; closing a MergeCursor also closes the cursors it
		// wraps.
		if(mergedCursor!=null)
			mergedCursor.close();
		super.onDestroy();
	}

	/**
	 * Copies every contact's phone numbers into ContactDBHandler with state 1 and skips numbers
	 * already stored. The contacts query runs on the calling thread; per-number work runs on a new
	 * thread, which closes both cursors and the database itself. With no contacts, it closes the
	 * cursor and only shows a toast.
	 */
	public final void syncContacts(){		
		
	    final Cursor contactsCursor = getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
	    if (contactsCursor.getCount()>0) {
	    	loadingDialog = new ProgressDialog(this);
        	loadingDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);        	
            
        	loadingDialog.setTitle(getResources().getString(R.string.contact_sms_loading));
        	loadingDialog.setCancelable(true);
        	contactCount=contactsCursor.getCount();
        	loadingDialog.setMax(contactCount);
        	loadingDialog.setProgress(processedCount);
        	loadingDialog.show();
        	
        	// Only this thread closes contactsCursor on this path; it is final so the thread can
        	// use it.
        	new Thread() {
	    	    public void run() {
	    	        
	    	    	Cursor phonesCursor=null;
	    	    	
	    	    	
	    	    	ContactDBHandler guestMsgDB=ContactDBHandler.open(ContactListActi.this);
	    	    	
	    	    	
	    	    	while (contactsCursor.moveToNext()) {
	    	            final String CONTACT_NAME = contactsCursor.getString(contactsCursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
	    	            final String CONTACT_ID = contactsCursor.getString(contactsCursor.getColumnIndex(ContactsContract.Contacts._ID));
	    	            final String HAS_PHONE=contactsCursor.getString(contactsCursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
	    	        
	    	            // HAS_PHONE_NUMBER is read as a string; only "1" triggers the phone query
	    	            // for this contact, filtered by CONTACT_ID.
	    	            if(HAS_PHONE.equals("1")){
	    	            	
	    	            	phonesCursor = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + CONTACT_ID, null, null);
			    	    	while (phonesCursor.moveToNext()) {
			    	    		
			    	    		final String PHONE_NUMBER = phonesCursor.getString(phonesCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
			    	    		
			    	    		try {
			    	    			// The existence check prevents duplicates when a number
			    	    			// belongs to several contacts or a sync runs again. Any
			    	    			// exception from the check or the insert is dropped, so one
			    	    			// bad row does not end the loop.
			    	    			if(!guestMsgDB.existsByPhone(PHONE_NUMBER))
		    	    	            {
				    	    			guestMsgDB.insert(0, CONTACT_NAME, PHONE_NUMBER, 1);
		    	    	            }
								} catch (Exception e) {
								}
			    	    		
			    	            processedCount++;
		    	    			loadingDialog.setProgress(processedCount);
			    	    	}
			    	    	phonesCursor.close();
	    	            }
	    	            
	    	    	}
	    	    	
	    	    	guestMsgDB.close();
	    	    	
	    	 		contactsCursor.close();
	    	    	
	    	    	loadingDialog.dismiss();
	    	    	
	    	    	// Posts to refreshHandler instead of calling loadContactList directly, because
	    	    	// this worker thread must not touch the ListView.
	    	    	Message msg = Message.obtain(refreshHandler);
                    msg.what = 10;
                    refreshHandler.sendMessage(msg);
	    	    }
        	}.start();        	 		
	    }else
	    {
	    	contactsCursor.close();
	    	Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_contacts), Toast.LENGTH_LONG).show();
	    }
	    
	}
	
	/**
	 * Reopens the database, closes the previous merged cursor and requeries active and inactive
	 * contacts; when both cursors exist, active rows come first. Returns false only when the
	 * inactive cursor exists and is empty. Otherwise it returns true, including when both queries
	 * return null and the adapter is left unchanged.
	 */
	public final boolean loadContactList()
	{		
		ContactDBHandler guestMsgDB=ContactDBHandler.open(ContactListActi.this);		
				
		if(mergedCursor!=null)
			mergedCursor.close();
		friendCursor  = guestMsgDB.queryActiveContacts();
		requestCursor= guestMsgDB.queryInactiveContacts();
		
		if(friendCursor!=null && requestCursor!=null)
		{
			Cursor[] cursors = {
					friendCursor,
		    		requestCursor
		    		};
		    mergedCursor = new MergeCursor(cursors);
		    
			contactAdapter= new Contact_Adapter(ContactListActi.this, mergedCursor);
		
			contactList.setAdapter(contactAdapter);
        	contactList.setSelection(listPosition);
        	
        	if(requestCursor.getCount()<=0)
    		{
    			guestMsgDB.close();
				return false;
    		}
		    	
		} else if(friendCursor!=null)
		{	
			contactAdapter= new Contact_Adapter(ContactListActi.this, friendCursor);	
			
			contactList.setAdapter(contactAdapter);
			contactList.setSelection(listPosition);
			
		} else if(requestCursor!=null )
		{					
			contactAdapter= new Contact_Adapter(ContactListActi.this, requestCursor);
			contactList.setAdapter(contactAdapter);
        	contactList.setSelection(listPosition);
        	
			if(requestCursor.getCount()<=0)
			{
				guestMsgDB.close();
				return false;
			}	
		}		
	    
		guestMsgDB.close();	
		return true;
	}
	
	/**
	 * Binds rows by column position: 1 coder id, 2 name, 3 phone, 4 state.
	 */
	public class Contact_Adapter extends CursorAdapter
	{
			
		/**
		 * These fields are overwritten on every bindView call and hold only the last row bound;
		 * each click listener captures its own final copies instead.
		 */
		private TextView nameView;
		private TextView phoneView;
		private Button stateButton;	
		
	    @SuppressWarnings("deprecation")
		public Contact_Adapter(Context context, Cursor c) {
			super(context, c);			
		}	
		
		@Override
		public void bindView(View view, Context context, Cursor cursor) {			
			 nameView=(TextView)view.findViewById(R.id.contact_name);
			 phoneView=(TextView)view.findViewById(R.id.contact_phonenumber);
			 stateButton=(Button)view.findViewById(R.id.btn_contact_state);
			 final int coderId= cursor.getInt(1);
			 final String name=cursor.getString(2);
			 final String phone=cursor.getString(3);
			 final int state=cursor.getInt(4);
			 nameView.setText(name);
			 phoneView.setText(phone);
			 String stateStr;
			// State 2 shows the sent-request text, 3 the received-request text, 4 a fixed friend
			// label, and any other value the invite text; each color has alpha 0x88.
			if(state==2)
			{
				stateStr=getResources().getString(R.string.contact_resquested);
				stateButton.setBackgroundColor(Color.parseColor("#88608904"));
			}else if(state==3)
			{
				stateStr = getResources().getString(R.string.contact_rcv_request);
				stateButton.setBackgroundColor(Color.parseColor("#88F95E08"));
			}else if(state==4)
			{
				stateStr = "My CODER Friend";
				stateButton.setBackgroundColor(Color.parseColor("#88608904"));
			}else
			{
				stateStr=getResources().getString(R.string.contact_sms_title);
				stateButton.setBackgroundColor(Color.parseColor("#88a0a0a0"));
			}
			stateButton.setText(stateStr);
			stateButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// State 3 opens the accept dialog; every other state, including 2 and 4, opens
					// the invite dialog.
					if(state!=3)
						showInviteDialog(name, phone);
					else if(state==3)
					{
						showAcceptDialog(name, phone, coderId);
					}
				}				
			});
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			// Only inflates the row; CursorAdapter calls bindView on it afterwards, and recycled
			// rows skip newView.
			View rowView=LayoutInflater.from(context).inflate(R.layout.contact_list, parent, false);
			
			return rowView;
		}	
				
	}
	
	/**
	 * Runs 5 seconds after the invite spinner appears. The null and isShowing checks leave an
	 * already closed dialog alone, and any exception is swallowed.
	 */
	private Runnable dismissDialogTask=new Runnable() {
		
		@Override
		public void run() {			
			try {
				if(inviteDialog!=null )
		    	{
		    		if(inviteDialog.isShowing())
		    		{
		    			inviteDialog.dismiss();
		    		}
		    	}
			} catch (Exception e) {}			
		}
	};
	
	/**
	 * Refuse sets the number's state to 1. Accept works only when coderId is positive: it sends a
	 * packet carrying both ids, stores coderId for the number, adds a friend entry if none exists
	 * and switches Tabmain to tab 1. With coderId 0 or less, accept only closes the dialog.
	 */
	public final void showAcceptDialog(final String name, final String phone, final int coderId)
	{
		AlertDialog.Builder dialog=new AlertDialog.Builder(ContactListActi.this);
    	dialog.setTitle(getResources().getString(R.string.contact_rcv_title)+" : "+name)
    		.setMessage(getResources().getString(R.string.contact_rcv_msg))
    		.setCancelable(true)
    		.setNegativeButton(getResources().getString(R.string.contact_sms_refuse), new DialogInterface.OnClickListener() {
    			
    			@Override
    			public void onClick(DialogInterface dialog, int which) {
    				ContactDBHandler guestDB=ContactDBHandler.open(ContactListActi.this);				
    				guestDB.setStateByPhone(phone, 1);	    								
    				guestDB.close();				
    				
    			}
    		})
    		.setPositiveButton(getResources().getString(R.string.contact_sms_accept), new DialogInterface.OnClickListener() {
    			
    			@Override
    			public void onClick(DialogInterface dialog, int which) {
    				if(coderId>0)
    	    		{
    	    			//CODER Packet Encoding --------------------	    			
    	    			byte[] packet=new byte[14];
    		    		// Layout: bytes 0 and 1 are 0 and 14, bytes 2-3 the CRC (high byte first),
    		    		// 4-7 myCoderId and 8-11 coderId (both little-endian), 12-13 phoneKey.
    		    		// Example: myCoderId 5 gives bytes 4-7 {5,0,0,0}.
    		    		Arrays.fill(packet, (byte) 0);
    		    		
    		    		packet[0]= (byte) 0;
    		    		packet[1]= (byte) 14;
    		    		System.arraycopy(intToBytes(myCoderId), 0, packet, 4, 4);
    		    		System.arraycopy(intToBytes(coderId), 0, packet, 8, 4);
    		    		packet[12]=phoneKey[0];
    		    		packet[13]=phoneKey[1];
    		    		// The CRC is computed after bytes 4-13 are set and is written only into
    		    		// bytes 2-3, so it covers the ids and key but not itself.
    		    		byte[] crc=computeCrc16(0, packet , 4, 10);    		    		
    		    		packet[2]=crc[0];
    		    		packet[3]=crc[1];
    		    		
    					// 14 bytes encode to 20 Base64 characters; DEFAULT also appends a line
    					// break.
    					String eMsg= android.util.Base64.encodeToString(packet, android.util.Base64.DEFAULT);
    					String fullMsg="";
    					

    					try {
    						fullMsg=getResources().getString(R.string.contact_sms_accept_msg)+""+"CODER"+eMsg;
    						SmsManager smsManager=SmsManager.getDefault();    			
    						// Sent without sent or delivery intents, unlike sendSms. Exceptions
    						// are swallowed, so a failed send does not stop the database updates
    						// below.
    						smsManager.sendTextMessage(phone, null, fullMsg, null, null);
						} catch (Exception e) {
						}    			    			
    		    		
    		    		//Write state of phone number to the database now    					
    					ContactDBHandler guestDB=ContactDBHandler.open(ContactListActi.this);				
    					guestDB.updateCoderNumByPhone(coderId, phone);					
    					guestDB.close();    		    		
    		    		    					
    					FriendDBhandler fhandler=FriendDBhandler.open(ContactListActi.this);
    					Cursor result=fhandler.queryByNumber(coderId);
    					// Adds the friend only when no row has this coderId, so accepting twice
    					// does not duplicate it.
    					if(result.getCount()<=0)//there is no element
    					{
    						fhandler.insertFriend(coderId, name, "");
    					}
    					result.close();
    					
    					fhandler.close();
    					
    					Tabmain.tabHost.setCurrentTab(1);
    	    		}
    			}
    		});
    	dialog.show();
	}
	
	/**
	 * OK works only when myCoderId is positive: it sends a packet whose bytes 8-11 stay zero, then
	 * a second SMS with the store page address, then sets the number's state to 2 and reloads.
	 * Cancel does nothing.
	 */
	public final void showInviteDialog(final String name, final String phone)
	{
		AlertDialog.Builder dialog=new AlertDialog.Builder(ContactListActi.this);
    	dialog.setTitle(getResources().getString(R.string.contact_sms_title)+" : "+name)
    		.setMessage(getResources().getString(R.string.contact_sms_msg))
    		.setCancelable(true)
    		.setNegativeButton(getResources().getString(R.string.contact_sms_cancel), null)
    		.setPositiveButton(getResources().getString(R.string.contact_sms_ok), new DialogInterface.OnClickListener() {
    			
    			@Override
    			public void onClick(DialogInterface dialog, int which) {
    				
    				if(myCoderId>0)
    	    		{
    	    			//CODER Packet Encoding --------------------
    					inviteDialog=new ProgressDialog(ContactListActi.this);
    					inviteDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    					inviteDialog.setIndeterminate(true);
    					inviteDialog.setCancelable(false);
    					inviteDialog.show();
    					
    					delayHandler.postDelayed(dismissDialogTask, 5000);// dismiss the progress dialog after 5 sec
    					
    					
    					
    	    			byte[] packet=new byte[14];
    		    		Arrays.fill(packet, (byte) 0);
    		    		
    		    		packet[0]= (byte) 0;
    		    		packet[1]= (byte) 14;
    		    		System.arraycopy(intToBytes(myCoderId), 0, packet, 4, 4);
    		    		// Same layout as the accept packet, except that bytes 8-11 stay zero from
    		    		// Arrays.fill.
    		    		packet[12]=phoneKey[0];
    		    		packet[13]=phoneKey[1];
    		    		byte[] crc=computeCrc16(0, packet , 4, 10);    		    		
    		    		packet[2]=crc[0];
    		    		packet[3]=crc[1];
    		    		
    					String eMsg= android.util.Base64.encodeToString(packet, android.util.Base64.DEFAULT);
    					String fullMsg="";
    					

    					try {
    						fullMsg=getResources().getString(R.string.invite_text)+""+"CODER"+eMsg;
    						// If the first send throws, the second send is skipped, but the
    						// database update below still runs.
    						sendSms(phone, fullMsg);
    						try {
    				            // Waits one second on the calling thread between the two messages;
    				            // an interrupt ends the wait early.
    				            Thread.sleep(1000);
    				        } catch (InterruptedException e) {
    				        }
    				        sendSms(phone, "https://play.google.com/store/apps/details?id=kr.eltaria.coder");
						} catch (Exception e) {
						}    			    			
    		    		
    		    		//Write state of phone number to the database now    					
    					ContactDBHandler guestDB=ContactDBHandler.open(ContactListActi.this);				
    					guestDB.setStateByPhone(phone, 2);					
    					guestDB.close();
    		    		    					
    					// Calling onResume directly reruns the password check and the list reload,
    					// so the row now shows state 2.
    					onResume();
    	    		}
    			}
    		});
    	dialog.show();
	}
	
	/**
	 * Registers one receiver for the sent result and one for the delivery result, then sends. Each
	 * receiver unregisters itself on its first broadcast, and result codes not listed show no
	 * toast. Both PendingIntents use request code 0 and an Intent that carries only an action.
	 */
	public final void sendSms(String phoneNumber, String message)
    {        
        String SENT = "SMS_SENT";
        String DELIVERED = "SMS_DELIVERED";
 
        PendingIntent sentPI = PendingIntent.getBroadcast(this, 0,
            new Intent(SENT), 0);
                 
        PendingIntent deliveredPI = PendingIntent.getBroadcast(this, 0,
            new Intent(DELIVERED), 0);
 
        //---when the SMS has been sent---
        registerReceiver(new BroadcastReceiver(){
            public void onReceive(Context arg0, Intent arg1) {
                unregisterReceiver(this);
                // getResultCode returns the code that SmsManager set on the broadcast for this
                // send.
                switch (getResultCode())
                {
                    case Activity.RESULT_OK:
                        Toast.makeText(getBaseContext(), "Request sent", 
                                Toast.LENGTH_SHORT).show();
                        break;
                    case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                        Toast.makeText(getBaseContext(), "Sending failure", 
                                Toast.LENGTH_SHORT).show();
                        break;
                    case SmsManager.RESULT_ERROR_RADIO_OFF:
                        Toast.makeText(getBaseContext(), "Error ! Radio off ", 
                                Toast.LENGTH_SHORT).show();
                        break;
                    case SmsManager.RESULT_ERROR_NULL_PDU:
                        Toast.makeText(getBaseContext(), "Error ! Cannot service ", 
                                Toast.LENGTH_SHORT).show();
                        break;
                    case SmsManager.RESULT_ERROR_NO_SERVICE:
                        Toast.makeText(getBaseContext(), "Error ! No service ", 
                                Toast.LENGTH_SHORT).show();
                        break;
                }
            }
        }, new IntentFilter(SENT));
 
        //---when the SMS has been delivered---
        registerReceiver(new BroadcastReceiver(){
            public void onReceive(Context arg0, Intent arg1) {
                unregisterReceiver(this);
                switch (getResultCode())
                {
                    case Activity.RESULT_OK:
                        Toast.makeText(getBaseContext(), "Request delivered", 
                                Toast.LENGTH_SHORT).show();
                        break;
                    case Activity.RESULT_CANCELED:
                        Toast.makeText(getBaseContext(), "Request not delivered", 
                                Toast.LENGTH_SHORT).show();
                        break;                        
                }
            }
        }, new IntentFilter(DELIVERED));        
 
        SmsManager sms = SmsManager.getDefault();
        sms.sendTextMessage(phoneNumber, null, message, sentPI, deliveredPI);
    }
	
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // On back-key down it shows the exit dialog. Every key, back included, returns false, and
        // the superclass handler is not called.
        if (event.getAction() == KeyEvent.ACTION_DOWN)
        {
          switch (keyCode)
          {
            case KeyEvent.KEYCODE_BACK:
            	AlertDialog.Builder dialog=new AlertDialog.Builder(ContactListActi.this);
            	dialog.setTitle(getResources().getString(R.string.window_close))
            		.setMessage(getResources().getString(R.string.window_close_msg))
            		.setCancelable(true)
            		.setNegativeButton(getResources().getString(R.string.window_close_no), null)
            		.setPositiveButton(getResources().getString(R.string.window_close_yes), new ExitClickListener(ContactListActi.this));
            	dialog.show();
            	return false;
            default:
              return false;
          }
        }
      return false;
    }
	
	/**
	 * Builds the same exit dialog as the back-key path; ExitClickListener decides whether to show
	 * the ad and then finishes the activity.
	 */
	private void showExitDialog()
	{
		AlertDialog.Builder dialog=new AlertDialog.Builder(ContactListActi.this);
    	dialog.setTitle(getResources().getString(R.string.window_close))
    		.setMessage(getResources().getString(R.string.window_close_msg))
    		.setCancelable(true)
    		.setNegativeButton(getResources().getString(R.string.window_close_no), null)
    		.setPositiveButton(getResources().getString(R.string.window_close_yes) , new ExitClickListener(ContactListActi.this));
    	dialog.show();
	}
	
	/**
	 * Filled by the loop in onCreate or by initCrcTable, which compute identical entries; static,
	 * so shared by all instances.
	 */
	private static short[] crcTable = new short[256];		
	
	private static short crcPolynomial = (short) (0x8005 & 0xFFFF);
	
	private static void initCrcTable() {
		short genPoly = (short) 0x8005;
		for (int i = 0; i < 256; ++i) {
			short temp = (short) (i << 8);
		    for (byte j = 0; j < 8; ++j) {
		    	if ((temp & (1L << 15)) > 0) {
		        	temp = (short) ((temp << 1) ^ genPoly);
		        }
		        else {
		            temp <<= 1;
		        }
		    }
		    crcTable[i] = temp;
		}
	}
	
	/**
	 * Serializes computeCrc16 calls; the table is only read there, and result and crc are locals.
	 */
	private static final ReentrantLock crcLock=new ReentrantLock();
	// CRC-16 over the 10 bytes of the packet that follow the 4-byte header
	public static byte[] computeCrc16(int inCrc, byte[] s, int sStart, int sEnd)
	{		
		crcLock.lock();
		
		// Reads ten bytes starting at index 4, so s must hold at least 14 bytes.
		int pos=4;
		byte[] result=new byte[2];
		// inCrc is the start value; callers in this class pass 0.
		short crc=(short) (inCrc & 0xFFFF);
		 
		for (int i=0; i<10; i++) {	
			// Table-driven step: the next byte XOR the CRC's high byte picks the entry, and & 0xFF
			// strips the sign bits from both. Example: crc 0 and byte 0x01 give index 1, so crc
			// becomes crcTable[1], which is 0x8005.
			short temp = (short)(((s[pos++]) ^ (crc >> 8)) & 0xFF);
		    crc = (short)(crcTable[temp] ^ (crc << 8));		    
		}
		
		// Returned high byte first, the opposite order to intToBytes.
		result[0]=(byte) (crc >> 8);
		result[1]=(byte) (crc & 0xFF);
		
		
		crcLock.unlock();
		return result;		
	}
	 
	private static final ReentrantLock intBytesLock=new ReentrantLock();
	
	/**
	 * Little-endian: bytes[0] holds the lowest 8 bits. Example: 258 is 0x0102, which gives
	 * {0x02,0x01,0,0}; the unsigned shifts split negative values bit for bit the same way.
	 */
	public static byte[] intToBytes(int value)
	{
		byte[] bytes=new byte[4];
		
		intBytesLock.lock();
		
		Arrays.fill(bytes, (byte) 0);
		
		bytes[0] = (byte) (value & 0xFF);    
		bytes[1] = (byte) ((value >>> 8) & 0xFF);  
		bytes[2] = (byte) ((value >>> 16) & 0xFF); 
		bytes[3] = (byte) ((value >>> 24) & 0xFF);
		
		intBytesLock.unlock();
		
		return bytes;		
	}
}
