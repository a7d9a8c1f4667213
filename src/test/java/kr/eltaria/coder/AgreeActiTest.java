package kr.eltaria.coder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AgreeActiTest {

	/**
	 * Both buttons finish with RESULT_OK; the choice is carried only in the "result" extra, 1 for
	 * agree and 0 for cancel.
	 */
	private AgreeActi press(int buttonId) {
		ActivityController<AgreeActi> controller = Robolectric.buildActivity(AgreeActi.class).setup();
		AgreeActi acti = controller.get();
		// The agreement text must be loaded before any button is pressed.
		assertTrue(((TextView) acti.findViewById(R.id.agreemanual)).getText().toString().startsWith("Coder"));
		acti.findViewById(buttonId).performClick();
		assertTrue(acti.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(acti).getResultCode());
		return acti;
	}

	@Test
	public void agreeReturnsOneAndCancelReturnsZero() {
		// -1 as the default shows when the extra is missing.
		assertEquals(1, shadowOf(press(R.id.agreebtn)).getResultIntent().getIntExtra("result", -1));
		assertEquals(0, shadowOf(press(R.id.agree_cancel)).getResultIntent().getIntExtra("result", -1));
	}
}
