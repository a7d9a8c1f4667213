package kr.eltaria.coder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CallTimeTest {

	@Test
	public void theCallTimeScreenShowsTheNumberAndOnlyGrantedMinutes() throws Exception {
		Phone phone = new Phone("356938035643809");
		phone.firstLaunch();
		phone.menu(4);
		// The condition is always false, so this only runs the looper for 1 s.
		phone.runUntil(1000, () -> false);
		assertEquals(phone.app.getString(R.string.my_coder_num) + "  " + cs.myNumber,
				((TextView) phone.top().findViewById(R.id.audi_number)).getText().toString());
		((EditText) phone.top().findViewById(R.id.audi_code)).setText("RECHARGE-1234");
		phone.click("audi_send");
		phone.runUntil(2000, () -> false);
		// A code sent with no minutes granted leaves the minutes view empty.
		assertEquals("", ((TextView) phone.top().findViewById(R.id.audi_minutes)).getText().toString());

		Phone.server.grantMinutes(cs.myNumber, 30);
		assertTrue(phone.runUntil(5000, () -> ((TextView) phone.top().findViewById(R.id.audi_minutes)).getText()
				.toString().equals(phone.app.getString(R.string.time_minutes) + " 30")));
		// Minutes are stored as seconds: 30 minutes gives 30 * 60 = 1800 under "codertwo1".
		assertEquals(30 * 60, phone.app.getSharedPreferences("codertwo", 0).getInt("codertwo1", 0));
	}
}
