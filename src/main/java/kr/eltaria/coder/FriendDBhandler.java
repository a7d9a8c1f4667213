/*
 * Wraps a SQLite table of friends, keyed by _id and looked up by number, behind a single
 * process-wide lock. A caller gets an instance from open, which takes the static lock and opens a
 * writable database, and must call close on the same thread to release the lock. Every read and
 * write in between goes through the shared database field. Writes stamp DBk_recent with the
 * current time in milliseconds as text. The update methods reread a row first so that the columns
 * they do not change, chiefly the DBk_public blob, are written back as they were. Query methods
 * return cursors already moved to their first row.
 */
package kr.eltaria.coder;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.concurrent.locks.ReentrantLock;

public class FriendDBhandler 
{
    /**
     * Name of the primary key column, the same literal the queries use in their where clauses.
     */
    public static final String idColumn="_id";
    private FriendDBHelper helper;
    private SQLiteDatabase database;
    // Create a ReentrantLock
    private static ReentrantLock dbLock=new ReentrantLock();
    
    private FriendDBhandler(Context context)
    {
        this.helper=new FriendDBHelper(context);
        this.database=this.helper.getWritableDatabase();
    }
    
    /**
     * Blocks until no other thread holds an open handler, then builds one with a writable
     * database.
     */
    public static FriendDBhandler open(Context context)
            throws SQLException
    {
    	dbLock.lock();// lock at open, unlock at close
        return new FriendDBhandler(context);
    }

    /**
     * The helper is closed before the lock is released, so the next opener cannot start until this
     * close has finished.
     */
    public final void close()
    {
        this.helper.close();
        dbLock.unlock();// lock at open, unlock at close
    }

    /**
     * Returns the new row id from SQLiteDatabase.insert, which is -1 on failure. A new friend
     * starts with an empty public key blob.
     */
    public final long insertFriend(int number, String memo, String ex)
    {
        ContentValues values=new ContentValues();
        // Stored as decimal text, so the sort in queryAllSortedByRecent compares strings rather
        // than numbers.
        String recent=Long.toString(System.currentTimeMillis());
        byte[] pubkey=new byte[]{};
        
        values.put("DBk_number", number);
        values.put("DBk_memo", memo);
        values.put("DBk_recent", recent);
        values.put("DBk_public", pubkey);
        values.put("DBk_ex", ex);
        return this.database.insert("FRIEND_Table", null, values);
    }

    /**
     * Rewrites every column of the row with this _id but carries over its stored DBk_public. If no
     * such row exists, the key stays empty, zero rows match, and the result is false.
     */
    public final boolean updateFriend(long rowIndex, int number, String memo, String ex)
    {
        ContentValues values=new ContentValues();
        String recent=Long.toString(System.currentTimeMillis());
        Cursor dset=this.database.query(true, "FRIEND_Table", new String[]{"_id","DBk_public"}, "_id"+"="+rowIndex, null, null, null, null, null);
        // keep the stored public key
        byte[] pubkey=new byte[]{};
        if((dset!=null)&&(dset.getCount()>0))
        {
        	dset.moveToFirst();
        	// Index 1 because the projection is {_id, DBk_public}.
        	pubkey=dset.getBlob(1);
        }
        if(dset!=null)
        	dset.close();

        values.put("DBk_number", number);
        values.put("DBk_memo", memo);
        values.put("DBk_recent", recent);
        values.put("DBk_public", pubkey);
        values.put("DBk_ex", ex);
        return this.database.update("FRIEND_Table", values, "_id"+"="+rowIndex, null) > 0;
    }

    /**
     * Touches only the first row whose DBk_number matches: all its other columns are copied back
     * and DBk_recent is replaced with now. Returns false when nothing matches.
     */
    public final boolean refreshByNumber(int number)
    {
    	ContentValues values=new ContentValues();
    	String recent=Long.toString(System.currentTimeMillis());
    	
    	Cursor dset=database.query(true, "FRIEND_Table", new String[]{"_id", "DBk_number", "DBk_memo", "DBk_recent", "DBk_public", "DBk_ex"}, "DBk_number = "+number, null, null, null, null, null);
    	if (dset != null)
    	{
    		int count = dset.getCount();
    		
    		if (count > 0)
    		{
    			dset.moveToFirst();
    			// The update below targets this _id, so any further rows with the same number are
    			// left unchanged.
    			long rid = dset.getLong(0);
    			values.put("DBk_number", dset.getInt(1));
    			values.put("DBk_memo", dset.getString(2));
    			values.put("DBk_recent", recent);
    			values.put("DBk_public", dset.getBlob(4));
    			values.put("DBk_ex", dset.getString(5));
    			dset.close();
    			
    			return database.update("FRIEND_Table", values, "_id"+"="+rid, null) > 0;
    		}
    		else
    		{
    			dset.close();
    			return false;
    		}
    	}
    	else
    	{
    		return false;
    	}
    }
    
    /**
     * Same lookup as refreshByNumber, but stores the given key and also moves DBk_recent to now.
     */
    public final boolean updatePublicByNumber(int number, byte[] pubkey)
    {
    	ContentValues values=new ContentValues();
    	String recent=Long.toString(System.currentTimeMillis());
    	
    	Cursor dset=database.query(true, "FRIEND_Table", new String[]{"_id", "DBk_number", "DBk_memo", "DBk_recent", "DBk_public", "DBk_ex"}, "DBk_number = "+number, null, null, null, null, null);
    	if (dset != null)
    	{
    		int count = dset.getCount();
    		
    		if (count > 0)
    		{
    			dset.moveToFirst();
    			long rid = dset.getLong(0);
    			values.put("DBk_number", dset.getInt(1));
    			values.put("DBk_memo", dset.getString(2));
    			values.put("DBk_recent", recent);
    			values.put("DBk_public", pubkey);
    			values.put("DBk_ex", dset.getString(5));
    			dset.close();
    			
    			return database.update("FRIEND_Table", values, "_id"+"="+rid, null) > 0;
    		}
    		else
    		{
    			dset.close();
    			return false;
    		}
    	}
    	else
    	{
    		return false;
    	}
    }
    
    /**
     * Walks every row and writes an empty string into DBk_public, keeping the other columns,
     * DBk_recent included, as read.
     */
    public final void clearAllPublic()
    {
    	// One ContentValues serves all rows. Each pass puts the same five keys, so no value from
    	// an earlier row carries over.
    	ContentValues values=new ContentValues();

    	Cursor dset=database.query(true, "FRIEND_Table", new String[]{"_id", "DBk_number", "DBk_memo", "DBk_recent", "DBk_public", "DBk_ex"}, null, null, null, null, null, null);
    	if (dset != null)
    	{
    		int count = dset.getCount();
    		
    		if (count > 0)
    		{
    			dset.moveToFirst();
    	    	do
    	    	{
	    			long rid = dset.getLong(0);
	    			values.put("DBk_number", dset.getInt(1));
	    			values.put("DBk_memo", dset.getString(2));
	    			values.put("DBk_recent", dset.getString(3));
	    			// Empty text here, whereas insertFriend stores an empty byte array.
	    			values.put("DBk_public", "");
	    			values.put("DBk_ex", dset.getString(5));
	    			
	    			database.update("FRIEND_Table", values, "_id"+"="+rid, null);
    	    	} while(dset.moveToNext());
    		}
    	}
    }
    
    /**
     * Returns the key of the first row with this number, or an empty array when no row matches.
     */
    public final byte[] getPublicByNumber(int number)
    {
    	Cursor dset=database.query(true, "FRIEND_Table", new String[]{"_id", "DBk_number",  "DBk_public"}, "DBk_number = "+number, null, null, null, null, null);
    	byte[] pubkey=new byte[]{};
    	if (dset != null)
    	{
    		int count = dset.getCount();

    		if (count > 0)
    		{
    			dset.moveToFirst();
    			// Index 2 of the projection {_id, DBk_number, DBk_public}.
    			pubkey = dset.getBlob(2);
    		}
    	}
    	return pubkey;
    }
    
    /**
     * True when at least one row with this _id was removed.
     */
    public final boolean deleteFriend(long rowIndex)
    {
        return this.database.delete("FRIEND_Table", "_id"+"="+rowIndex, null) > 0;
    }

    /**
     * Returns all six columns of one row. The cursor is moved to first, so a caller must check the
     * count before reading.
     */
    private Cursor queryById(long rowIndex)
            throws SQLException
    {
    	Cursor dbCur=this.database.query(true, "FRIEND_Table", new String[]{"_id", "DBk_number", "DBk_memo", "DBk_recent", "DBk_public", "DBk_ex"}, "_id"+"="+rowIndex, null, null, null, null, null);
        if (dbCur != null)
        {
            dbCur.moveToFirst();
        }
        return dbCur;
    }

    /**
     * The projection leaves out DBk_public and DBk_ex.
     */
    public final Cursor queryByNumber(int number)
    	throws SQLException
    {
    	Cursor dbCur=database.query(true, "FRIEND_Table", new String[]{"_id", "DBk_number", "DBk_memo", "DBk_recent"}, "DBk_number = "+number, null, null, null, null, null);
    	if (dbCur != null)
    	{
    		dbCur.moveToFirst();
    	}
    	return dbCur;
    }
    
    /**
     * Cursor over every row in ascending memo order, without the public key column.
     */
    public final Cursor queryAllSortedByMemo()
        throws SQLException
    {
    	Cursor dset=database.query(true, "FRIEND_Table", new String[]{"_id", "DBk_number", "DBk_memo", "DBk_recent", "DBk_ex"}, null, null, null, null, "DBk_memo ASC", null);
    	if (dset != null)
    	{
    		dset.moveToFirst();
    	}
    	return dset;
    }
    /**
     * Newest first by the text order of DBk_recent. This matches numeric order only while the
     * stored values all have the same number of digits.
     */
    public final Cursor queryAllSortedByRecent()
    	    throws SQLException
    {
    	Cursor dset=database.query(true, "FRIEND_Table", new String[]{"_id", "DBk_number", "DBk_memo", "DBk_recent", "DBk_ex"}, null, null, null, null, "DBk_recent DESC", null);
    	if (dset != null)
		{
			dset.moveToFirst();
		}
		return dset;
    }
    
    public final Cursor queryAll()
    	throws SQLException
    {
    	// A null projection returns every column.
    	Cursor dbCur=this.database.query(true, "FRIEND_Table", null, null, null, null, null, null, null);
        if (dbCur != null)
        {
            dbCur.moveToFirst();
        }
        return dbCur;
    }
}
