/*
 * Reads and writes contact rows in CONTACT_Table, a table in the SQLite database that
 * ContactDBHelper opens. open takes a static lock before creating a handler, and close releases
 * it, so each open must be paired with close on the same thread; other threads block in open until
 * then. Before a phone number is stored or matched, every '-' and '.' is removed. The state column
 * sorts contacts: queries treat 2, 3 and 4 as active and count 3 as pending. The by-phone methods
 * rewrite the first matching row, copying every column except the ones they change.
 */
package kr.eltaria.coder;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.concurrent.locks.ReentrantLock;

public class ContactDBHandler{
	private SQLiteDatabase database;
	private ContactDBHelper helper;

	public static final String COLUMN_ID = "_id"; //Auto increment identifier for row
	
	/**
	 * The lock is static, so it serializes all handlers. Because it is reentrant, a thread may
	 * open again while holding it, but it must then call close as many times.
	 */
	private static ReentrantLock lock = new ReentrantLock();
	
	public static ContactDBHandler open(Context context) throws SQLException {
		lock.lock();
		return new ContactDBHandler(context);
	}
	
	private ContactDBHandler(Context context) {
		helper = new ContactDBHelper(context);
		// On first use, getWritableDatabase creates the table through ContactDBHelper.onCreate.
		database = helper.getWritableDatabase();
	}
	
	public final void close() {
		helper.close();
		// Calling close on a thread that does not hold the lock makes unlock throw
		// IllegalMonitorStateException.
		lock.unlock();
	}
		
	public final long insert(int coderNum, String name, String phoneNum, int state) {
		ContentValues values = new ContentValues();
				
		// For example "010-1234.5678" becomes "01012345678"; spaces and other separators are kept,
		// so later lookups must format numbers the same way.
		phoneNum = phoneNum.replace("-", "");
		phoneNum = phoneNum.replace(".", "");

		values.put("DBk_coderNum", coderNum);
		values.put("DBk_name", name);
		values.put("DBk_phoneNum", phoneNum);
		values.put("DBk_state", state);
		
		values.put("DBk_ex1", "1");
		values.put("DBk_ex2", "1");
		values.put("DBk_ex3", "1");
				
		// Returns the new row's _id, or -1 if the insert fails.
		return database.insert("CONTACT_Table", null, values);
	}

	/**
	 * Stores phoneNum exactly as given, without the '-' and '.' stripping that insert does.
	 */
	private boolean update(long rowId, int coderNum, String name, String phoneNum, int state) {
		ContentValues values = new ContentValues();
		values.put("DBk_coderNum", coderNum);
		values.put("DBk_name", name);
		values.put("DBk_phoneNum", phoneNum);
		values.put("DBk_state", state);
		
		values.put("DBk_ex1", "1");
		values.put("DBk_ex2", "1");
		values.put("DBk_ex3", "1");

		// True when at least one row has the given _id.
		return database.update("CONTACT_Table", values, COLUMN_ID + "=" + rowId, null) > 0;
	}

	private boolean delete(long rowId) {
		return database.delete("CONTACT_Table", COLUMN_ID + "=" + rowId, null) > 0;
	}

	private Cursor queryById(long rowId) throws SQLException {  
		Cursor cursor = database.query(true, "CONTACT_Table", new String[] { COLUMN_ID ,  
				"DBk_coderNum" , "DBk_name", "DBk_phoneNum" , "DBk_state" , "DBk_ex1" , "DBk_ex2" , "DBk_ex3" , }, COLUMN_ID + "=" + rowId, null,  
                              null, null, null, null); 
		
		
		// On an empty result moveToFirst leaves the cursor before the first row, and its result is
		// discarded here, so callers should check getCount before reading.
		if (cursor != null) {
			cursor.moveToFirst();
		}
		return cursor;
	}
	
	public final Cursor queryActiveContacts() throws SQLException {  
		// Active rows are those with state 2, 3 or 4, sorted by name.
		Cursor cursor = database.query(true, "CONTACT_Table", new String[] { COLUMN_ID ,  
				"DBk_coderNum" , "DBk_name", "DBk_phoneNum" , "DBk_state" , "DBk_ex1" , "DBk_ex2" , "DBk_ex3" , }, 
				"DBk_state = ? or DBk_state = ? or DBk_state = ? " , new String[] { Integer.toString(2), Integer.toString(3), Integer.toString(4)}, 
				null, null, "DBk_name ASC", null);
		
		
		if (cursor != null) {
			cursor.moveToFirst();
		}
		return cursor;
	}	
	public final Cursor queryInactiveContacts() throws SQLException {  
		// Inactive rows have a state below 2 or above 4, for example 0, 1 or 5; a NULL state fails
		// both comparisons and so appears in neither this list nor the active one.
		Cursor cursor = database.query(true, "CONTACT_Table", new String[] { COLUMN_ID ,  
				"DBk_coderNum" , "DBk_name", "DBk_phoneNum" , "DBk_state" , "DBk_ex1" , "DBk_ex2" , "DBk_ex3" , }, 
				"DBk_state < ? or DBk_state > ? " , new String[] { Integer.toString(2), Integer.toString(4)}, 
				null, null, "DBk_name ASC", null);
		
		
		if (cursor != null) {
			cursor.moveToFirst();
		}
		return cursor;
	}
	
	public final int countPending()throws SQLException {
		// Pending means state 3; only the number of matching rows is returned.
		Cursor cursor = database.query(true, "CONTACT_Table", new String[] { COLUMN_ID ,"DBk_state" }, 
				"DBk_state = "+ Integer.toString(3), null, null, null, null, null);
		if(cursor != null)
        {
        	int i = cursor.getCount();
        	cursor.close();
        	return i;          	
		}
		return 0;
	}	
		
	private Cursor queryAll() throws SQLException {  
		Cursor cursor = database.query(true, "CONTACT_Table", new String[] { COLUMN_ID ,  
				"DBk_coderNum" , "DBk_name", "DBk_phoneNum" , "DBk_state" , "DBk_ex1" , "DBk_ex2" , "DBk_ex3" , }, 
				null, null, null, null, "DBk_name ASC", null); 
		
		
		if (cursor != null) {
			cursor.moveToFirst();
		}
		return cursor;
	}
	
	/**
	 * Sets coderNum on the first row matching the phone number and forces its state to 4; returns
	 * that row's name, or an empty string when no row matches.
	 */
	public final String updateCoderNumByPhone(int coderNum, String phoneNum) throws SQLException {
		phoneNum = phoneNum.replace("-", "");
		phoneNum = phoneNum.replace(".", "");
		
		ContentValues values = new ContentValues();
				
		Cursor cursor = database.query(true, "CONTACT_Table", new String[] { COLUMN_ID ,  
				"DBk_coderNum" , "DBk_name", "DBk_phoneNum" , "DBk_state" , "DBk_ex1" , "DBk_ex2" , "DBk_ex3" , }, 
				"DBk_phoneNum = ?", new String[] { phoneNum }, null, null, null, null);
		String contactName = "";
		
		if(cursor != null)
        {
        	int i = cursor.getCount();
        	if(i>0 )
			{
				// If several rows share the number, only the first one in result order is changed.
				cursor.moveToFirst();
				
				long rowId = cursor.getLong(0); 
				
				values.put("DBk_coderNum", coderNum);
				values.put("DBk_name", cursor.getString(2));
				values.put("DBk_phoneNum", cursor.getString(3));
				values.put("DBk_state", 4);
				
				values.put("DBk_ex1", cursor.getString(5));
				values.put("DBk_ex2", cursor.getString(6));
				values.put("DBk_ex3", cursor.getString(7));

				database.update("CONTACT_Table", values, COLUMN_ID + "=" + rowId, null) ;
				
				contactName = cursor.getString(2);
        	}         	
			cursor.close();
		}
		
		return contactName;	
	}
	
	/**
	 * Sets only the state of the first row matching the phone number and keeps its coderNum; does
	 * nothing when no row matches.
	 */
	public final void setStateByPhone(String phoneNum, int dbkstate) throws SQLException {
		phoneNum = phoneNum.replace("-", "");
		phoneNum = phoneNum.replace(".", "");
				
		ContentValues values = new ContentValues();
				
		Cursor cursor = database.query(true, "CONTACT_Table", new String[] { COLUMN_ID ,  
				"DBk_coderNum" , "DBk_name", "DBk_phoneNum" , "DBk_state" , "DBk_ex1" , "DBk_ex2" , "DBk_ex3" , }, 
				"DBk_phoneNum = ?", new String[] { phoneNum }, null, null, null, null);
		if(cursor != null)
        {
        	int i = cursor.getCount();
        	if(i>0 )
			{
				cursor.moveToFirst();
				
				long rowId = cursor.getLong(0); 
				
				values.put("DBk_coderNum", cursor.getInt(1));
				values.put("DBk_name", cursor.getString(2));
				values.put("DBk_phoneNum", cursor.getString(3));
				values.put("DBk_state", dbkstate);
				
				values.put("DBk_ex1", cursor.getString(5));
				values.put("DBk_ex2", cursor.getString(6));
				values.put("DBk_ex3", cursor.getString(7));

				database.update("CONTACT_Table", values, COLUMN_ID + "=" + rowId, null)  ;
        	}         	
			cursor.close();
		}		
		
	}
	
	public final int cycleStateByPhone(int coderNum, String phoneNum) throws SQLException {
		phoneNum = phoneNum.replace("-", "");
		phoneNum = phoneNum.replace(".", "");
		
		int state=0;
		
		ContentValues values = new ContentValues();
				
		Cursor cursor = database.query(true, "CONTACT_Table", new String[] { COLUMN_ID ,  
				"DBk_coderNum" , "DBk_name", "DBk_phoneNum" , "DBk_state" , "DBk_ex1" , "DBk_ex2" , "DBk_ex3" , }, 
				"DBk_phoneNum = ?", new String[] { phoneNum }, null, null, null, null);
		if(cursor != null)
        {
        	int i = cursor.getCount();
        	if(i>0 )
			{
				cursor.moveToFirst();
				
				long rowId = cursor.getLong(0); 
				
				// Unlike setStateByPhone, this always overwrites coderNum with the argument.
				values.put("DBk_coderNum", coderNum);
				values.put("DBk_name", cursor.getString(2));
				values.put("DBk_phoneNum", cursor.getString(3));
				state = cursor.getInt(4);
				// Transitions: 1 becomes 3, 2 becomes 4, 3 and 4 stay as they are, and any other
				// value (say 0 or 5) becomes 1. The method returns the old state, and returns 0
				// when no row matches.
				if(state == 1){
					values.put("DBk_state", 3);
				}else if(state == 2){
					values.put("DBk_state", 4);
				}else if(state == 3){
					values.put("DBk_state", 3);
				}else if(state == 4){
					values.put("DBk_state", 4);
				}else{
					values.put("DBk_state", 1);
				}
				
				values.put("DBk_ex1", cursor.getString(5));
				values.put("DBk_ex2", cursor.getString(6));
				values.put("DBk_ex3", cursor.getString(7));

				database.update("CONTACT_Table", values, COLUMN_ID + "=" + rowId, null) ;
				
        	}         	
			cursor.close();
		}	
		
		return state;
	}
			 	
	/**
	 * Returns the state of the first row matching the phone number, read from projection index 2,
	 * or 0 when none match.
	 */
	private int getStateByPhone(String phoneNum)throws SQLException {
		phoneNum = phoneNum.replace("-", "");
		phoneNum = phoneNum.replace(".", "");
		Cursor cursor = database.query(true, "CONTACT_Table", new String[] { COLUMN_ID ,"DBk_phoneNum","DBk_state" }, 
				"DBk_phoneNum = ?", new String[] { phoneNum }, null, null, null, null);
		if(cursor != null)
        {
        	int i = cursor.getCount();
        	if(i>0 )
			{
				cursor.moveToFirst();
				int state = cursor.getInt(2);
				return state;
        	}         	
		}						
		return 0;
	}		
	
	/**
	 * True when any row holds the normalized number; an exception from getCount is swallowed and
	 * yields false.
	 */
	public final boolean existsByPhone(String phoneNum) throws SQLException{
		phoneNum = phoneNum.replace("-", "");
		phoneNum = phoneNum.replace(".", "");
		
		Cursor cursor = database.query(true, "CONTACT_Table", new String[] { COLUMN_ID ,"DBk_phoneNum" }, 
				"DBk_phoneNum = ?", new String[] { phoneNum }, null, null, null, null);
		if(cursor != null)
        {
        	try{
				int i = cursor.getCount();
				cursor.close();
				if(i>0 )
				{
					return true;
				}
        	}catch (Exception e){
        	}
		}				
		return false;		
	}	
}
