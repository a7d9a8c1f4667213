/*
 * Opens or creates the SQLite file msg.db3 at schema version 1 for MsgDBHandler, defining
 * MSG_Table on first creation.
 */
package kr.eltaria.coder;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class MsgDBHelper extends SQLiteOpenHelper {

    private static final String databaseName = "msg.db3";
    public Context context;
    private static final int databaseVersion = 1;

    public MsgDBHelper(Context context) {
        super(context, databaseName, null, databaseVersion);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The four integer columns are NOT NULL, so every insert must supply encoding, time,
        // number and whoread. The two text columns may be null.
        String createquery = "CREATE TABLE MSG_Table (_id INTEGER PRIMARY KEY AUTOINCREMENT "
                + ",DBk_enc INTEGER NOT NULL ,DBk_DateTime INTEGER NOT NULL "
                + ",DBk_number INTEGER NOT NULL ,DBk_whoread INTEGER NOT NULL "
                + ",DBk_msg TEXT ,DBk_txt TEXT" + ");";
        db.execSQL(createquery);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // unused
    }
}
