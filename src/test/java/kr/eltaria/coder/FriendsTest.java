package kr.eltaria.coder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FriendsTest {

	@Test
	public void addRefusesWhatItsCodeRefusesAndEditAndDeleteWork() throws Exception {
		Phone phone = new Phone("356938035643809");
		phone.firstLaunch();
		phone.tab(1).findViewById(R.id.friend_add).performClick();
		// While the passcode is still the first one, adding a friend gives a toast and no dialog.
		assertEquals(phone.app.getString(R.string.need_pass_change), ShadowToast.getTextOfLatestToast());

		phone.changePasscode("0000", "1234");
		String numError = phone.app.getString(R.string.friend_num_error);
		// A leading zero, 65535 and the phone's own number all give the same error toast. The
		// assert message names the input that failed.
		for (String refused : new String[] { "0123", "65535", String.valueOf(cs.myNumber) }) {
			phone.addFriend(refused, "x");
			assertEquals(refused, numError, ShadowToast.getTextOfLatestToast());
		}
		phone.addFriend("2001", "Kim");
		assertEquals("Kim", ((TextView) phone.friendRow(2001).findViewById(R.id.friend_memo)).getText().toString());
		// A number already listed is refused, even with a different memo.
		phone.addFriend("2001", "Lee");
		assertEquals(phone.app.getString(R.string.friend_already_error), ShadowToast.getTextOfLatestToast());

		phone.friendRow(2001).findViewById(R.id.friend_memo).performClick();
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.friend_edit_num);
		EditText number = (EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.friend_edit_num);
		// Confirming a changed number replaces the row: the old number is gone and the new one is
		// listed.
		number.setText("2002");
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertNull(phone.friendRow(2001));
		assertNotNull(phone.friendRow(2002));

		phone.friendRow(2002).findViewById(R.id.friend_number).performClick();
		// In the number's dialog the neutral button deletes the friend.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		assertNull(phone.friendRow(2002));
	}
}
