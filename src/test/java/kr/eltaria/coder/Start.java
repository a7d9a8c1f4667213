package kr.eltaria.coder;

import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: Robolectric is the phone, the relay server stand-in the server. It launches Splash
 * and lets the app run as written, agreeing and typing the first passcode 0000 where the app asks,
 * and prints each screen it reaches. Run by the README's start command, not by the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		Phone phone = new Phone("356938035643809");
		// Each screen reached is printed.
		phone.printScreens = true;
		phone.launch(new Intent(phone.app, Splash.class));
		// Each step waits for its screen before acting on it.
		phone.runUntil(30000, () -> phone.top() instanceof AgreeActi);
		phone.top().findViewById(R.id.agreebtn).performClick();
		phone.runUntil(10000, () -> phone.top() instanceof SplashPassActi);
		((EditText) phone.top().findViewById(R.id.password)).setText("0000");
		// Ready once the main tabs show cs.myNumber in the title.
		phone.runUntil(20000, () -> phone.top() instanceof Tabmain && phone.top().getTitle().toString().contains(" " + cs.myNumber));
		phone.screen();
	}
}
