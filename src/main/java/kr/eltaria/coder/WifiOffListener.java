/*
 * Positive-button listener of showGoTo3g4gDialog. It uses the activity's package-visible
 * wifiDialog, wifiHandler and dismissWifiRunnable, which onCreate creates before that dialog can
 * appear.
 */
package kr.eltaria.coder;

import android.content.Context;
import android.content.DialogInterface;
import android.net.wifi.WifiManager;

final class WifiOffListener implements DialogInterface.OnClickListener {
	final ChatActi activity;
	
	WifiOffListener( ChatActi activity) {
		this.activity = activity;
	}
	@Override
	public void onClick( DialogInterface dialog, int which) {
		WifiManager wifiManager = ( WifiManager)activity.getSystemService( Context.WIFI_SERVICE);
		wifiManager.setWifiEnabled( false);
		//  와이파이를 끄고 10초 동안 진행창을 보여준다
		activity.wifiDialog.show();
		activity.wifiHandler.postDelayed( activity.dismissWifiRunnable, 10000);
	}
}
