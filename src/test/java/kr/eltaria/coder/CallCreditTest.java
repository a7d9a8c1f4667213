package kr.eltaria.coder;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CallCreditTest {

	@Test
	public void withNoMinutesGrantedTheCallersCallEndsWithTimeZero() throws Exception {
		Phone a = new Phone("356938035643809");
		try (PhoneProcess b = new PhoneProcess("490154203237518")) {
			int numberB = b.befriend(a);
			a.call(numberB, R.id.btn_phone);
			assertTrue(a.runUntil(30000, () -> b.has("shows", "[Acti_Rcv]")));
			b.call("click phone_btn");
			String talk = a.app.getString(R.string.encrypting_delivering_talk);
			assertTrue(a.runUntil(40000, () -> a.comments().contains(talk)));
			// With no minutes granted, the connected call ends at the caller with time_zero,
			// within 90 s.
			assertTrue(a.runUntil(90000, () -> a.comments().contains(a.app.getString(R.string.time_zero))));
			// The callee then sees network_disconnect.
			assertTrue(a.runUntil(20000, () -> b.has("comments", a.app.getString(R.string.network_disconnect))));
		}
	}
}
