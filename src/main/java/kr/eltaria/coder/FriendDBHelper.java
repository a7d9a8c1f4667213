/*
 * Creates friend.db3 at schema version 1 holding FRIEND_Table; onCreate runs only when the
 * database file does not yet exist.
 */
package kr.eltaria.coder;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class FriendDBHelper 
extends SQLiteOpenHelper
{
	public Context context;

	public FriendDBHelper(Context c)
	{
	  super(c, "friend.db3", null, 1);
	  context = c;
	}

	@Override
	public void onCreate(SQLiteDatabase db) 
	{
		String str = "";
		str = 	"CREATE TABLE FRIEND_Table (_id"
					+" INTEGER PRIMARY KEY AUTOINCREMENT "
					+",DBk_number INTEGER NOT NULL "
					+",DBk_memo TEXT "
					+",DBk_recent TEXT "
					+",DBk_public BLOB "
					+",DBk_ex TEXT);";
    db.execSQL(str);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
	{
	}
}
