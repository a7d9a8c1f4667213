package kr.eltaria.coder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {

	@Test
	public void eachItemOpensWhatItsCodeOpensAndBackClosesTheMenu() throws Exception {
		Phone phone = new Phone("356938035643809");
		phone.firstLaunch();
		// The index is the grid position. Positions 5 and 7 start no screen of the app, so they
		// are checked after the loop.
		Class<?>[] screens = { CustomViewActi.class, TextTestActi.class, PrefActi.class, Manual.class, AudiActi.class,
				null, SystemActi.class, null, License.class };
		for (int position = 0; position < screens.length; position++) {
			if (screens[position] == null)
				continue;
			phone.menu(position);
			assertEquals(screens[position], phone.top().getClass());
			phone.top().finish();
			// Runs the phone briefly so that the finish is handled and the menu is on top before
			// the next tap.
			phone.runUntil(300, () -> false);
		}

		phone.menu(5);
		Intent mail = phone.started.get(phone.started.size() - 1);
		assertEquals(Intent.ACTION_CHOOSER, mail.getAction());
		assertTrue(((Intent) mail.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_SUBJECT)
				.contains(String.valueOf(cs.myNumber)));
		phone.menu(7);
		assertEquals("market://details?id=kr.eltaria.coder", phone.started.get(phone.started.size() - 1).getDataString());
		// With this preference at 0, the mail item shows the network error toast instead of a
		// chooser.
		phone.app.getSharedPreferences("coder1", 0).edit().putInt("coder1", 0).commit();
		phone.menu(5);
		assertEquals(phone.app.getString(R.string.err_networkerror), ShadowToast.getTextOfLatestToast());

		Activity grid = phone.tab(3);
		// Back on the menu tab asks first. Only the positive button finishes the activity.
		grid.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		phone.runUntil(300, () -> false);
		assertTrue(grid.isFinishing());
	}
}
