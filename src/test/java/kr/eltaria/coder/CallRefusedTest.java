package kr.eltaria.coder;

import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CallRefusedTest {

	@Test
	public void aRefusedCallAndAnUnansweredOneEndAtTheCaller() throws Exception {
		Phone a = new Phone("356938035643809");
		try (PhoneProcess b = new PhoneProcess("490154203237518")) {
			int numberB = b.befriend(a);
			// The caller's comment is the callee's number followed by dont_receive.
			String refused = numberB + a.app.getString(R.string.dont_receive);
			a.call(numberB, R.id.btn_phone);
			assertTrue(a.runUntil(30000, () -> b.has("shows", "[Acti_Rcv]")));
			b.call("click refuse_btn");
			assertTrue(a.runUntil(20000, () -> a.comments().contains(refused)));

			a.click("chat_phone_btn");
			assertTrue(a.runUntil(30000, () -> b.has("shows", "[Acti_Rcv]")));
			// The second call is never answered and must end with the same comment, so the count
			// reaches 2.
			assertTrue(a.runUntil(45000, () -> Collections.frequency(a.comments(), refused) == 2));
		}
	}
}
