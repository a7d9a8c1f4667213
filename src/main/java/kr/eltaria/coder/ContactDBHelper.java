/*
 * Opens contactdb.db3 at schema version 1 and, on first creation, builds CONTACT_Table. The table
 * has an autoincrement _id, an integer coder number and state, text name and phone, and three
 * spare text columns. onUpgrade does nothing.
 */
package kr.eltaria.coder;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ContactDBHelper extends SQLiteOpenHelper {

	public Context context;

	public ContactDBHelper(Context context) {

		super(context, "contactdb.db3", null, 1);
		this.context = context;
	}

	@Override
	public void onCreate(SQLiteDatabase sqldb) {		
		sqldb.execSQL("CREATE TABLE CONTACT_Table (_id INTEGER PRIMARY KEY AUTOINCREMENT "
				+ ",DBk_coderNum INTEGER "
				+ ",DBk_name TEXT "
				+ ",DBk_phoneNum TEXT "                
				+ ",DBk_state INTEGER "
				+ ",DBk_ex1 TEXT "
				+ ", DBk_ex2 TEXT "
				+ ", DBk_ex3 TEXT"   
				+ ");");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

}
