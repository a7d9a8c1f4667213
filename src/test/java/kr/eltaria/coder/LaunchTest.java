package kr.eltaria.coder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	@Test
	public void launchGoesThroughAgreementAndPasscodeToTabmainWithTheAssignedNumber() throws Exception {
		Phone phone = new Phone("356938035643809");
		phone.launch(new Intent(phone.app, Splash.class));
		assertTrue(phone.runUntil(30000, () -> phone.top() instanceof AgreeActi));
		// Cancelling the agreement finishes every screen, so the stack ends up empty.
		phone.top().findViewById(R.id.agree_cancel).performClick();
		assertTrue(phone.runUntil(5000, () -> phone.stack.isEmpty()));

		// Cleared so that the list checked at 229 covers only this launch.
		phone.screens.clear();
		phone.launch(new Intent(phone.app, Splash.class));
		assertTrue(phone.runUntil(30000, () -> phone.top() instanceof AgreeActi));
		phone.top().findViewById(R.id.agreebtn).performClick();
		assertTrue(phone.runUntil(10000, () -> phone.top() instanceof SplashPassActi));
		((EditText) phone.top().findViewById(R.id.password)).setText("0000");
		assertTrue(phone.runUntil(20000, () -> phone.top() instanceof Tabmain));
		assertTrue(cs.myNumber > 1000);
		// The title has two spaces before the number.
		assertEquals("My Coder number  " + cs.myNumber, phone.top().getTitle().toString());
		assertEquals(Arrays.asList("Splash", "AgreeActi", "SplashPassActi", "Tabmain"), phone.screens);

		// Once agreed and with a new passcode, a relaunch skips the agreement and asks for the new
		// passcode, as the list at 240 shows.
		phone.changePasscode("0000", "2468");
		phone.top().finish();
		assertTrue(phone.runUntil(5000, () -> phone.stack.isEmpty()));
		phone.screens.clear();
		phone.launch(new Intent(phone.app, Splash.class));
		assertTrue(phone.runUntil(30000, () -> phone.top() instanceof SplashPassActi));
		((EditText) phone.top().findViewById(R.id.password)).setText("2468");
		assertTrue(phone.runUntil(20000, () -> phone.top() instanceof Tabmain));
		assertEquals("My Coder number  " + cs.myNumber, phone.top().getTitle().toString());
		assertEquals(Arrays.asList("Splash", "SplashPassActi", "Tabmain"), phone.screens);
	}
}
