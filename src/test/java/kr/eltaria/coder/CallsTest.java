package kr.eltaria.coder;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CallsTest {

	@Test
	public void anAcceptedCallConnectsBothAndTheCallersHangUpEndsTheOther() throws Exception {
		Phone a = new Phone("356938035643809");
		try (PhoneProcess b = new PhoneProcess("490154203237518")) {
			int numberB = b.befriend(a);
			a.call(numberB, R.id.btn_phone);
			assertTrue(a.runUntil(30000, () -> b.has("shows", "[Acti_Rcv]")));
			// b's incoming screen shows the caller's number followed by "A".
			assertTrue(b.call("shows").matches(".*\\b" + cs.myNumber + "\\s+A\\b.*"));
			b.call("click phone_btn");

			String talk = a.app.getString(R.string.encrypting_delivering_talk);
			assertTrue(a.runUntil(40000, () -> a.comments().contains(talk) && b.has("comments", talk)));
			// Eight seconds of talk must pass without the callee's call ending.
			a.runUntil(8000, () -> false);
			String ended = a.app.getString(R.string.network_disconnect);
			assertFalse(b.call("comments").contains(ended));

			// The caller's hang-up must end the call at the callee too.
			a.click("chat_phone_btn");
			assertTrue(a.runUntil(20000, () -> b.has("comments", ended)));
		}
	}
}
