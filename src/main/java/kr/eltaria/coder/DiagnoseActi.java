/*
 * Scans installed apps that have launcher entries on a background thread and flags those
 * requesting audio recording or SMS/MMS reading. It stores each newly flagged app and lists the
 * stored records. onCreate builds the views, puts the launcher activities in the static fullList
 * and starts ThreadToProgress, which runs scanPackages. That method never touches views directly;
 * it posts messages to uiHandler, whose MessageCallback updates the progress bar, list, result
 * text or toast on the main thread. Exiting through the back key or showCloseDialog asks for
 * confirmation and may show an interstitial ad first.
 */
package kr.eltaria.coder;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class DiagnoseActi extends Activity
{
  private TextView titleView = null;
  private TextView resultView = null;
  private ProgressBar progressBar = null;
  private static ListView listView;
  private static List<ResolveInfo> fullList;
  private static ArrayAdapter<DiagDispFmt> adapter;

  private static final int MSG_PROGRESS = 1;
  private static final int MSG_ADD_ITEM = 2;
  private static final int MSG_SET_RESULT = 3;
  private static final int MSG_TOAST = 4;
  
  int scannedCount = 0;
  int warningCount = 0;
  private Message msg;
  
  /**
   * Created during construction on the main thread, so its messages are handled there, which lets
   * the scan thread drive view updates.
   */
  public Handler uiHandler = new Handler(new MessageCallback());
  ThreadToProgress scanThread = null;
  private static Handler finishHandler;
  private boolean loading;
  
	public static final String AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000000";
	/*Ad*/
	public AdRequest adRequest;
	private InterstitialAd interstitialAd;
	public AdView adView;
  
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.diagnose);
    listView = (ListView)findViewById(R.id.diag_listView);
    adapter = new DiagArrayAdapter( getApplicationContext(), R.layout.diag_list );
    listView.setAdapter(adapter);
		listView.setDivider(new ColorDrawable(0xffffff00));
		listView.setDividerHeight(2);
		listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);

    Intent localIntent = new Intent("android.intent.action.MAIN");
    localIntent.addCategory("android.intent.category.LAUNCHER");
  	// Only MAIN/LAUNCHER activities are listed, so apps without a launcher entry are not scanned.
  	// A package with several launcher activities appears once per activity.
  	fullList = getPackageManager().queryIntentActivities(localIntent, 0);
    
    titleView = (TextView) findViewById(R.id.diag_title);
    titleView.setText(getResources().getString(R.string.diag_title));
    resultView = (TextView) findViewById(R.id.diag_result);
    progressBar = (ProgressBar) findViewById(R.id.progress_Bar);
    // The maximum equals the list size, and scannedCount rises by one per entry, so the bar fills
    // exactly at the end.
    progressBar.setMax(fullList.size());
   	scannedCount = 0;
    warningCount = 0;
    scanThread = new ThreadToProgress();
    scanThread.start();
   	loading = false;

		finishHandler = new Handler() {
			@Override
			public final void handleMessage(Message msg) {
				switch (msg.what) {
				case 0:
					loading = false;
					break;
				default:
					break;
				}
			}
		};
    
		//Ad information
		if(Integer.parseInt(Build.VERSION.SDK) > 13)
		{
			adView = (AdView) findViewById(R.id.adView);
			AdRequest request = new AdRequest.Builder().build();
			adView.loadAd(request);
		}


  }

  public void scanPackages()
  {
  	PackageInfo appPkgInfo;
  	// Holds DiagDBHandler's static lock until close below, which runs on this same scan thread.
  	DiagDBHandler diagDb = DiagDBHandler.open( DiagnoseActi.this );
		for( Object fullProcessName : fullList )
		{
	    // Counted before the package lookup, so entries whose package cannot be found still
	    // advance the progress and the total.
	    scannedCount++;
	    appPkgInfo = null;
	    
			try
			{
		    String packageName = ( (ResolveInfo) fullProcessName ).activityInfo.packageName;
		  	PackageManager manager = getPackageManager();
		  	int flags = PackageManager.GET_PERMISSIONS;
		  	appPkgInfo = manager.getPackageInfo(packageName, flags);
			}
			catch (PackageManager.NameNotFoundException e)
			{
				e.printStackTrace();
				continue;
			}
      try
      {
      	// A 30 ms pause per entry means 100 launcher entries take at least 3 s.
      	Thread.sleep(30);
      } catch (InterruptedException e){}
      Message msg = uiHandler.obtainMessage(MSG_PROGRESS, this.scannedCount, 0);
      uiHandler.sendMessage(msg);
			// Shows the package being examined in the result line; the summary replaces it at the
			// end.
			postMessage(uiHandler, MSG_SET_RESULT, appPkgInfo.packageName, 1, "", "", "");
  	
			boolean alarm = false;	
			int recordsAudio = 0, writesStorage=0, usesInternet=0, readsSms = 0;
			// only packages not yet recorded are checked
			if(diagDb.containsPackage(appPkgInfo.packageName) == false)
			{
		  	String[] perm = appPkgInfo.requestedPermissions;
		  	if( perm != null )
		  	{
					// The flags accumulate over all the permissions, so writesStorage and usesInternet
					// reflect the whole list.
					for(int i=0; i<perm.length; i++)
					{
						if(perm[i].equalsIgnoreCase("android.permission.RECORD_AUDIO"))
							recordsAudio = 1;
						if(perm[i].equalsIgnoreCase("android.permission.WRITE_EXTERNAL_STORAGE"))
							writesStorage = 1;
						if(perm[i].equalsIgnoreCase("android.permission.INTERNET"))
							usesInternet = 1;
						if(perm[i].equalsIgnoreCase("android.permission.RECEIVE_SMS") || perm[i].equalsIgnoreCase("android.permission.RECEIVE_MMS")
						|| perm[i].equalsIgnoreCase("android.permission.READ_SMS") || perm[i].equalsIgnoreCase("android.permission.READ_MMS") )
							readsSms = 1;
						
						// The app's own package, compared case-insensitively, never raises an
						// alarm. Because the flags accumulate, alarm becomes true once any audio
						// or SMS/MMS permission has been seen, wherever it sits in the list.
						if(appPkgInfo.packageName.equalsIgnoreCase("kr.eltaria.coder")== false)
						{
							if(recordsAudio == 1)
							{
								alarm = true;
							}
							else if(readsSms == 1)
							{
								alarm = true;
							}
						}
					}
		  	}
			}
			
			if(alarm == true)
			{
		    String label = appPkgInfo.applicationInfo.loadLabel(getPackageManager()).toString();
		    String rec="";
		    String storage="";
		    String inet="";
		    String sms="";
		    String state = "";

		    // Audio recording takes precedence in the text. In that branch SMS goes last with no
		    // trailing separator. In the SMS-only branch every item ends with ", ".
		    if(recordsAudio == 1)
		    {
		    	rec = getResources().getString(R.string.diag_rec) + ", ";
		    	if(writesStorage == 1)
		    		storage = getResources().getString(R.string.diag_sd) + ", ";
		    	if(usesInternet == 1)
		    		inet = getResources().getString(R.string.diag_int) + ", ";
		    	if(readsSms == 1)
		    		sms =getResources().getString(R.string.diag_sms);
		    	state = getResources().getString(R.string.diag_warning2)+rec+storage+inet+sms;
		    }
		    else if(readsSms ==1)
		    {
		    	sms = getResources().getString(R.string.diag_sms) + ", ";
		    	if(writesStorage == 1)
		    		storage = getResources().getString(R.string.diag_sd) + ", ";
		    	if(usesInternet == 1)
		    		inet = getResources().getString(R.string.diag_int) + ", ";
		    	
	    		state = getResources().getString(R.string.diag_warning2)+sms+storage+inet;
		    }
		    
		    // Stored with DBk_read 2, so countUnread does not count it and markAllRead leaves it
		    // as it is.
		    diagDb.insertRecord(1, label, appPkgInfo.packageName, state, 2);
		    warningCount++;
			}	
		}

	  // Lists every stored record, including those from earlier runs, oldest first.
	  Cursor recordCursor = diagDb.getRecordsByDate();
	  int count = recordCursor.getCount();
	  // The do-while reads the first row without checking, so this guard keeps an empty table from
	  // being read.
	  if(count > 0)
	  {
			SharedPreferences prefs = getSharedPreferences( "itsday", MODE_PRIVATE );
    	// If "its" was never stored, it reads as 1 and the records are listed; any other stored
    	// value only shows a toast.
    	int appnum = prefs.getInt("its", 1);   
    	if(appnum == 1)
    	{  
		  	do
		  	{
		  		long date = recordCursor.getLong(1);
		  		Date comptime = new Date(date);
		  		SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd HH:mm");
		  		String timeinf = sdf.format(comptime);
		  		// Indices follow getRecordsByDate's projection: 2 type, 3 name, 4 original
		  		// package, 5 state. The formatted date goes in the text field.
		  		postMessage(uiHandler, MSG_ADD_ITEM, timeinf, recordCursor.getInt(2), recordCursor.getString(3), recordCursor.getString(4), recordCursor.getString(5));
		    }while(recordCursor.moveToNext());
    	}
    	else
    	{
    		postMessage(uiHandler, MSG_TOAST, "", 0, "", "", "");
    	}
	  }	  
	  recordCursor.close();
		// Must come before close, which closes the database and releases the lock.
		diagDb.markAllRead();
		diagDb.close();

    // count is the number of all stored records, not this run's warningCount. For example, 120
    // entries scanned with 3 stored records reports 120 and 3.
    String result = getResources().getString(R.string.diag_total)+Integer.toString(this.scannedCount) + getResources().getString(R.string.diag_warning) +Integer.toString(count);
    postMessage(uiHandler, MSG_SET_RESULT, result, 1, "", "", "");
  }

  /**
   * Every field is wrapped in a DiagDispFmt; MSG_SET_RESULT reads only its text.
   */
  private void postMessage(Handler handler, int what, String text, int type, String name, String pkg, String state)
  {
	// Each call obtains a fresh Message, so reassigning the shared field does not alter messages
	// already queued.
	msg = Message.obtain( handler );
	msg.what = what;
	msg.obj = new DiagDispFmt(text, type, name, pkg, state);
    handler.sendMessage(msg);
  }
	
  public boolean onKeyDown(int keyCode, KeyEvent event)
  {
  	switch(event.getAction())
  	{
  		case KeyEvent.ACTION_DOWN:
  		{
  			switch(keyCode)
  			{
  				case KeyEvent.KEYCODE_BACK:
  				{
					  new AlertDialog.Builder(DiagnoseActi.this)
				    	.setTitle(getResources().getString(R.string.window_close))
				    	.setMessage(getResources().getString(R.string.window_close_msg))
				    	.setCancelable(true)
				    	.setNegativeButton(getResources().getString(R.string.window_close_no), null)
				    	.setPositiveButton(getResources().getString(R.string.window_close_yes), new DialogInterface.OnClickListener() 
				    	{public void onClick(DialogInterface dialog, int which) 
				    	{
				    			// The interstitial is skipped only when codertwo2 minus 1 equals
				    			// codertwo1 and codertwo1 exceeds codertwo3 by more than 1800. For
				    			// example, 2001, 2000 and 100 skip it, while missing values (all
				    			// 0) give -1 against 0 and try to show it. The activity finishes
				    			// either way.
				    			SharedPreferences prefs = getSharedPreferences("codertwo", MODE_PRIVATE); 
				    			int firstButtonPressTime = prefs.getInt("codertwo3", 0);
				    			int compBackPressTime = prefs.getInt("codertwo1", 0);
				    			int backPressNumber = prefs.getInt("codertwo2", 0);
				    			int conditionsatisfied = backPressNumber-1;
				    			
				    			if(conditionsatisfied == compBackPressTime && (compBackPressTime - firstButtonPressTime) > 1800 )
				    			{
				    			 
				    			}
				    			else
				    				showInterstitial();
				    				 
				    		DiagnoseActi.this.finish();
				    	}
    			}).show();
  					break;
  				}
  			}
  			break;
  		}
  	}
    // Returns false for every key, including back after the dialog has been shown.
    return false;
  }
  private void showCloseDialog()
  {
  	
  	new AlertDialog.Builder(DiagnoseActi.this)
    	.setTitle(getResources().getString(R.string.window_close))
    	.setMessage(getResources().getString(R.string.window_close_msg))
    	.setCancelable(true)
    	.setNegativeButton(getResources().getString(R.string.window_close_no), null)
    	.setPositiveButton(getResources().getString(R.string.window_close_yes), new DialogInterface.OnClickListener() 
    	{public void onClick(DialogInterface dialog, int which) 
    	{
    			// Same exit logic as the back-key dialog in onKeyDown.
    			SharedPreferences prefs = getSharedPreferences("codertwo", MODE_PRIVATE); 
    			int firstButtonPressTime = prefs.getInt("codertwo3", 0);
    			int compBackPressTime = prefs.getInt("codertwo1", 0);
    			int backPressNumber = prefs.getInt("codertwo2", 0);
    			int conditionsatisfied = backPressNumber-1;
    			if(conditionsatisfied == compBackPressTime && (compBackPressTime - firstButtonPressTime) > 1800 )
    			{
    			}
    			else
    				showInterstitial();
    				
    		DiagnoseActi.this.finish();
    	}
    }).show();
  }
  public class ThreadToProgress extends Thread
  {
  	public void run()
  	{
  		scanPackages();
  	}
  }
  
  final class MessageCallback implements Handler.Callback
  {
    public boolean handleMessage(Message msg) 
    {
      // arg1 is meaningful only for MSG_PROGRESS; the other message types carry a DiagDispFmt in
      // obj.
      int progress = msg.arg1;
      switch (msg.what) 
      {
      	case MSG_PROGRESS:
      		progressBar.setProgress(progress);
      		break;
      	case MSG_ADD_ITEM:
  				adapter.add((DiagDispFmt)msg.obj);
      		break;
      	case MSG_SET_RESULT:
    			 resultView.setText( ((DiagDispFmt)msg.obj).text );
      		break;
      	case MSG_TOAST:
      		Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannot_use_limits), Toast.LENGTH_LONG).show();
      		break;
      }
      // Returning false lets the Handler's own handleMessage run after this callback.
      return false;
    }
  }

	public void showInterstitial()
	{
		// Shows nothing unless an interstitial has been assigned and has finished loading.
		if (interstitialAd != null && interstitialAd.isLoaded()) 
		{
			interstitialAd.show();
	  	}
	}	  
    
	@Override
	protected void onResume()
	{
		super.onResume();
		if(adView != null)
			adView.resume();
	}
	  
	@Override
	protected void onPause()
	{
		// adView stays null when ads were not loaded on older API levels, hence the checks here
		// and in onResume and onDestroy.
		if(adView != null)
			adView.pause();
		super.onPause();
	}
	 
	@Override
	protected void onDestroy()
	{
		if(adView != null)
			adView.destroy();
		super.onDestroy();
	}
	
}
