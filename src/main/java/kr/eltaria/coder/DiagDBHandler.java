/*
 * Stores scan findings in the DIAG_Table SQLite table and answers queries about them. A caller
 * gets an instance through open, which takes a static lock and opens a writable database through
 * DiagDBHelper. It then runs its queries and writes, and must call close, which closes the helper
 * and releases the lock. A ReentrantLock is owned by the thread that locked it, so close has to
 * run on the thread that called open, and any other thread calling open waits until then.
 */
package kr.eltaria.coder;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.concurrent.locks.ReentrantLock;

public class DiagDBHandler
{
	
	private DiagDBHelper helper;
	private SQLiteDatabase database;
	public static final String ID_COLUMN = "_id";
	
  /////////////////////////////////////////////////////////////////
  //Constructor 	
  private static ReentrantLock LOCK = new ReentrantLock();
  private DiagDBHandler(Context c)
  {
  	helper = new DiagDBHelper(c);
  	database = helper.getWritableDatabase();  	
  }
  
  public static DiagDBHandler open(Context c) throws SQLException 
  {
  	LOCK.lock();
  	return new DiagDBHandler(c);
  }
  
  public void close() 
  {
  	try
  	{
  		// Exceptions from closing are swallowed so that the unlock below still runs.
  		helper.close();
  	}
  	catch ( Exception e )
  	{
  	}
  	LOCK.unlock();
  }
  
  //Insert records
  public long insertRecord( int mType, String mName, String mPkg, String mState, int read ) 
  {  	
		ContentValues vals = new ContentValues();
		long ms = System.currentTimeMillis();
		// Builds the lookup key: lower case with each dot turned into X, so "com.Foo.app" becomes
		// "comXfooXapp"; containsPackage applies the same steps before matching DBk_pkg.
		String tmpPkg = mPkg.toLowerCase();
		tmpPkg = tmpPkg.replace(".", "X");
  	vals.put( "DBk_date", ms );
  	vals.put( "DBk_type", 1 );
  	vals.put( "DBk_name", mName );
  	vals.put( "DBk_pkg", tmpPkg );
  	vals.put( "DBk_org_pkg", mPkg );
  	vals.put( "DBk_state", mState );
  	vals.put( "DBk_read", read );
  	  	
    // Returns the new row id from SQLiteDatabase.insert, or -1 if the insert fails.
    return database.insert( "DIAG_Table", null, vals );
  }

	public boolean containsPackage(String pkg) throws SQLException {
		boolean ret = false;
		String tmpPkg = pkg.toLowerCase();
		tmpPkg = tmpPkg.replace(".", "X");

		Cursor mCursor = database.query(
				true,
				"DIAG_Table", 
				new String[] { 
						ID_COLUMN,
						"DBk_pkg" 
						}, 
				"DBk_pkg = ?",
				new String[] { tmpPkg }, null, null, null, null );
		if (mCursor != null) {
			if(mCursor.getCount() > 0)
				ret = true;
			mCursor.close();
		}
					
		return ret;
	}
	
	/**
	 * Counts rows whose DBk_read is 1. Scan records are inserted with 2, and markAllRead turns 1
	 * into 2, so these are rows written with 1 by some other caller.
	 */
	public int countUnread() throws SQLException {
		int ret = 0;

		Cursor mCursor = database.query(
				true,
				"DIAG_Table", 
				new String[] { 
						ID_COLUMN,
						"DBk_read"
						}, 
				"DBk_read = 1",
				null, null, null, null, null );
		if (mCursor != null) {
			if(mCursor.getCount() > 0)
				ret = mCursor.getCount();
		}
		
		return ret;
	}
	
  //Return Particular record
	private Cursor queryRecord( long index ) throws SQLException 
	{
		Cursor mCursor = database.query( true, "DIAG_Table", new String[] 
			{ "_id", "DBk_date", "DBk_type", "DBk_name", "DBk_pkg", "DBk_org_pkg", "DBk_state", "DBk_read" }, "_id=" + index, null,
			null, null, null, null );
		if ( mCursor != null ) 
		{
			mCursor.moveToFirst();
		}
		return mCursor;
	}
  
	// Return All Record 
	public Cursor getRecordsByDate() throws SQLException 
	{
		// Columns come back in this order, so index 1 is the date and index 4 the original package
		// name. The cursor is already on its first row, so callers must check getCount before
		// reading.
		Cursor mCursor = database.query( true, "DIAG_Table",
			new String[] { ID_COLUMN, "DBk_date", "DBk_type", "DBk_name", "DBk_org_pkg", "DBk_state", },
			null, null, null, null, "DBk_date ASC", null );
		if ( mCursor != null ) 
		{
			mCursor.moveToFirst();
		}
		return mCursor;
	}	

	public void markAllRead() {
		long mIndex;
		String field;
		int data;
		ContentValues vals = new ContentValues();		
		Cursor mCursor = database.query( 
				true, "DIAG_Table", 
				new String[] 
					{ 
						ID_COLUMN, 
						"DBk_date",
						"DBk_type",
						"DBk_name",
						"DBk_pkg",
						"DBk_org_pkg",
						"DBk_state", 
						"DBk_read" 
						}, 
					null,
					null, null, null, null, null );
		if ( mCursor != null && mCursor.getCount() > 0) 
		{
			mCursor.moveToFirst();
			
			do
			{

			// Index 7 is DBk_read in the projection above. Only rows marked 1 are rewritten: every
			// other column is copied back unchanged and DBk_read is set to 2. The one
			// ContentValues is reused, and each put replaces the previous row's value.
			if ( mCursor.getInt( 7 ) == 1 )
			{
				mIndex = mCursor.getLong( 0 );
				
				vals.put( "DBk_date", mCursor.getLong( 1 ) );
				
				data = (int) mCursor.getInt( 2 );
				vals.put( "DBk_type", data );

				field = mCursor.getString( 3 );
				vals.put( "DBk_name", field );
				
				field = mCursor.getString( 4 );
				vals.put( "DBk_pkg", field );

				field = mCursor.getString( 5 );
				vals.put( "DBk_org_pkg", field );
				
				field = mCursor.getString( 6 );
				vals.put( "DBk_state", field );
				
				data = 2;
				vals.put( "DBk_read", data );
				
				database.update( "DIAG_Table", vals, "_id=" + mIndex, null );							
			}
				
			} while(mCursor.moveToNext());
		}
		if ( mCursor != null )
			mCursor.close();
	}
}
