package kr.eltaria.coder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** In a class of its own: each test class runs in a JVM of its own, each phone with its own service. */
@RunWith(RobolectricTestRunner.class)
public class TextsOverTcpTest {

	@Test
	public void whenTheSessionCannotBeMadeTheTcpPathDeliversTheTexts() throws Exception {
		Phone a = new Phone("356938035643809");
		try (PhoneProcess b = new PhoneProcess("490154203237518")) {
			int numberB = b.befriend(a);
			// B's weak signal keeps the session from being made, so the texts must go over TCP.
			b.call("rssi -80");

			a.sendTexts(numberB, "over tcp");
			// A's copy carries prefix 21, B's copy prefix 10.
			assertTrue(a.runUntil(60000, () -> a.texts(numberB).equals(Arrays.asList("21:over tcp"))));
			assertEquals("10:over tcp", b.call("texts " + cs.myNumber));
		}
	}
}
