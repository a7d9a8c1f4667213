package kr.eltaria.coder;

import android.app.PendingIntent;
import android.telephony.SmsManager;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSmsManager;

/** The phone's SMS radio: keeps every text the app sends, in order (registered in robolectric.properties). */
@Implements(SmsManager.class)
public class SentSms extends ShadowSmsManager {
	/**
	 * Static and never cleared in this class, so it holds texts from every SmsManager until a test
	 * clears it.
	 */
	static final List<String> texts = new ArrayList<>();

	@Override
	@Implementation
	protected void sendTextMessage(String destination, String scAddress, String text, PendingIntent sent,
			PendingIntent delivered) {
		texts.add(text);
		// super keeps Robolectric's own record of the last sent text.
		super.sendTextMessage(destination, scAddress, text, sent, delivered);
	}
}
