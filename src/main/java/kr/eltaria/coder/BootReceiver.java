package kr.eltaria.coder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

/**
 * Starts cs with the START action once boot has completed.
 */
public class BootReceiver extends BroadcastReceiver{
	@Override
	public void onReceive(Context context, Intent intent) {
		PowerManager manager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		// Created on every broadcast but only acquired for the boot action.
		PowerManager.WakeLock wakeLock = manager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "My_BootRevertag");  
			
		// 부팅 완료시 발생하는 브로드캐스트 메시지 확인  
		if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) 
		{
			// Wake Lock 활성화(매개변수로 얼마나 켜놓을 것인지를 밀리세컨드 단위로 지정) 
			wakeLock.acquire(20000);
			
			// One-second pause before starting the service, kept inside the 20-second wake lock so
			// the device stays awake throughout.
			try {
				   Thread.sleep(1000);
				  } catch (InterruptedException e) {

				  }
			
			Intent serviceIntent = new Intent(context, cs.class);
			serviceIntent.setAction(cs.ACTION_START);
			context.startService(serviceIntent);
		}
	}
}
