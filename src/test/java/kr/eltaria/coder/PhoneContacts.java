package kr.eltaria.coder;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.List;

/** The phone's address book: the contacts provider with the names and numbers a test gives it. */
public class PhoneContacts extends ContentProvider {
	/**
	 * Static and shared by every provider instance and every Phone in the process. The list index
	 * is the contact id.
	 */
	static final List<String[]> contacts = new ArrayList<>();

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
		if (uri.equals(ContactsContract.Contacts.CONTENT_URI)) {
			MatrixCursor rows = new MatrixCursor(new String[] { ContactsContract.Contacts._ID,
					ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.HAS_PHONE_NUMBER });
			for (int i = 0; i < contacts.size(); i++)
				rows.addRow(new Object[] { String.valueOf(i), contacts.get(i)[0], "1" });
			return rows;
		}
		MatrixCursor rows = new MatrixCursor(new String[] { ContactsContract.CommonDataKinds.Phone.NUMBER });
		// Any other URI is handled as a phone lookup. The selection must end in "=<id>", or the
		// call throws.
		int id = Integer.parseInt(selection.substring(selection.indexOf('=') + 1).trim());
		rows.addRow(new Object[] { contacts.get(id)[1] });
		return rows;
	}

	@Override
	public String getType(Uri uri) {
		// The address book is read-only. The other operations change nothing.
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return 0;
	}
}
