/*
 * Displays the daily maintenance window of 16:00 to 17:00 as two lines of text, in Korean when the
 * device language is Korean and in English otherwise.
 */
package kr.eltaria.coder;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class SystemActi extends Activity{
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.system_acti);
		// Both values are today's date with the hour and minute overwritten. The leftover seconds
		// do not show, because the pattern prints only HH:mm.
		Date startTime= new Date();
		Date endTime= new Date();
		startTime.setHours(16);
		endTime.setHours(17);
		startTime.setMinutes(0);
		endTime.setMinutes(0);
		SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
		String formattedTime1 = timeFormat.format(startTime);
		String formattedTime2 = timeFormat.format(endTime);
		String strTitle,strTitle2;
		// Locale.KOREAN.toString() is "ko", which is compared with the configured locale's
		// language code.
		if(getResources().getConfiguration().locale.getLanguage().equals(Locale.KOREAN.toString())){
			strTitle = "매일 "+formattedTime1+" ~ "+formattedTime2+"시는 코더 시스템 정비시간입니다.";
			strTitle2 = "이 시간중에는 코더 이용이 순간적으로 불가할 수 있습니다.";
		}
		else{
			strTitle = "We will check CODER system at"+formattedTime1+" to"+formattedTime2+" everyday.";
			strTitle2 = "So, maybe, sometimes, you cannot use CODER at this time.";
		}
		
		TextView titleView = (TextView) findViewById(R.id.system_acti1);
		TextView noteView = (TextView) findViewById(R.id.system_acti2);
		
		titleView.setText(strTitle);
		noteView.setText(strTitle2);
	}
}
