package kr.eltaria.coder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TextsTest {

	@Test
	public void textsFromAReachBAndATurnsThemDelivered() throws Exception {
		Phone a = new Phone("356938035643809");
		try (PhoneProcess b = new PhoneProcess("490154203237518")) {
			int numberB = b.befriend(a);

			a.sendTexts(numberB, "hello", "second", "third");
			// Waits until A shows all three texts, in order, with prefix 21.
			assertTrue(a.runUntil(60000, () -> a.texts(numberB).equals(Arrays.asList("21:hello", "21:second", "21:third"))));
			assertEquals("10:hello|10:second|10:third", b.call("texts " + cs.myNumber));
			// Three unread texts from A.
			assertEquals("3", b.call("badge " + cs.myNumber));
		}
	}
}
