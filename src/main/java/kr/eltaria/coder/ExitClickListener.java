/*
 * Handles the positive button of the exit dialog: it may show the activity's interstitial, then
 * always finishes the activity.
 */
package kr.eltaria.coder;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

final class ExitClickListener implements DialogInterface.OnClickListener {
	
	final ContactListActi activity;
	
	ExitClickListener(ContactListActi act)
	{
		activity=act;
	}
		
	@Override
	public void onClick(DialogInterface dialog, int which) {		
    	
		int lasttime;
		int start_asy;
		int last_asy;
		int lastpause;
		
    	SharedPreferences GetPrefs=activity.getSharedPreferences("codertwo", Context.MODE_PRIVATE);
    	start_asy=GetPrefs.getInt("codertwo3", 0);    	    	    	
    	lasttime=GetPrefs.getInt("codertwo1", 0);
    	lastpause=GetPrefs.getInt("codertwo2", 0);
    	
    	last_asy=lasttime-start_asy;
    	
		// Skips the ad only when codertwo2 equals codertwo1 plus one and codertwo1 minus codertwo3
		// exceeds 1800; missing values read as 0. Example: codertwo3 500, codertwo1 2500 and
		// codertwo2 2501 give a difference of 2000, so no ad is shown.
		if(((lastpause-1)!=lasttime)||(last_asy<=1800))
		{
        	activity.showInterstitial();
		}
        
        activity.finish();
		
	}

}
