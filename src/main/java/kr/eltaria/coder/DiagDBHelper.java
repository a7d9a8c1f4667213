/*
 * Creates the diagrecord.db3 database at schema version 1 and defines DIAG_Table, whose columns
 * DiagDBHandler reads by name and by projection index.
 */
package kr.eltaria.coder;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DiagDBHelper 
extends SQLiteOpenHelper
{
	public Context context;

	public DiagDBHelper(Context c)
	{
	  super(c, "diagrecord.db3", null, 1);
	  context = c;
	}

	@Override
	public void onCreate(SQLiteDatabase db) 
	{
		String str = "";
		// Runs only when the database file does not yet exist; _id autoincrements and is the key
		// used in update filters.
		str = 	"CREATE TABLE DIAG_Table (_id"
					+" INTEGER PRIMARY KEY AUTOINCREMENT "
					+",DBk_date INTEGER "					
					+",DBk_type INTEGER "
					+",DBk_name TEXT "
					+",DBk_pkg TEXT "
					+",DBk_org_pkg TEXT "
					+",DBk_state TEXT "
					+",DBk_read INTEGER "
					+",DBk_extra TEXT);";
    db.execSQL(str);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
	{
	}
}
