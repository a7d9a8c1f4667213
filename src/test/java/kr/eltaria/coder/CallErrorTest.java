package kr.eltaria.coder;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CallErrorTest {

	@Test
	public void callingANumberTheServerDoesNotKnowShowsNotACoderNumber() throws Exception {
		Phone a = new Phone("356938035643809");
		a.firstLaunch();
		a.changePasscode("0000", "1234");
		a.addFriend("3999", "nobody");
		a.call(3999, R.id.btn_phone);
		// The server's answer for an unknown number is shown as not_coder_num.
		assertTrue(a.runUntil(30000, () -> a.comments().contains(a.app.getString(R.string.not_coder_num))));
		// the answer ends the caller's retries
		java.lang.reflect.Field retryField = TcpThreads.class.getDeclaredField("retryThread");
		retryField.setAccessible(true);
		Thread retries = (Thread) retryField.get(null);
		// The retries must stop within 1 s of that answer.
		assertTrue(a.runUntil(1000, () -> !retries.isAlive()));
	}
}
