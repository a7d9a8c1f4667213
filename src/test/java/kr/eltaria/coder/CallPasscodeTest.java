package kr.eltaria.coder;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CallPasscodeTest {

	@Test
	public void withThePasscodeBeforeAnsweringSetAnsweringAsksForItFirst() throws Exception {
		Phone a = new Phone("356938035643809");
		try (PhoneProcess b = new PhoneProcess("490154203237518")) {
			int numberB = b.befriend(a);
			// Makes b ask for its passcode before it answers a call.
			b.call("pref voice_call_pref 1");
			a.call(numberB, R.id.btn_phone);
			assertTrue(a.runUntil(30000, () -> b.has("shows", "[Acti_Rcv]")));
			b.call("click phone_btn");
			// Answering first opens the passcode screen instead of starting the talk.
			assertTrue(a.runUntil(10000, () -> b.has("shows", "[SplashPassActi]")));
			b.call("type password 1234");
			String talk = a.app.getString(R.string.encrypting_delivering_talk);
			// The talk starts only after the passcode has been typed.
			assertTrue(a.runUntil(40000, () -> a.comments().contains(talk)));
		}
	}
}
