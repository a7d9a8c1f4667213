/*
 * Gives access to the MSG_Table SQLite table that MsgDBHelper creates, with insert, update,
 * read-mark, delete, count and query methods. Handlers come only from open, which takes a static
 * lock before opening a writable database; close releases the helper and that lock. Callers must
 * therefore pair open with close on the same thread, and other threads block in open in the
 * meantime. Rows hold an encoding, a time in seconds stored as an int, a peer number, a whoread
 * code and two text fields. The queries select whoread 10 for outgoing messages, 20 for incoming
 * ones, 21 after markAsRead and 35 for the special kind.
 */
package kr.eltaria.coder;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantLock;

public class MsgDBHandler {

    public static final String idColumn = "_id";

    /**
     * A single static lock is shared by every handler. It is held from open until close.
     */
    private static ReentrantLock lock = new ReentrantLock();

    private SQLiteDatabase database;
    private MsgDBHelper helper;

    private MsgDBHandler(Context context) {
        helper = new MsgDBHelper(context);
        database = helper.getWritableDatabase();
    }

    /**
     * The lock is reentrant, so the same thread may open again without blocking, but every open
     * needs its own close.
     */
    public static MsgDBHandler open(Context context) throws SQLException {
        lock.lock();
        MsgDBHandler dbHandler = new MsgDBHandler(context);
        return dbHandler;
    }

    /**
     * ReentrantLock.unlock throws IllegalMonitorStateException when the calling thread does not
     * hold the lock, e.g. on a second close or a close from another thread.
     */
    public final void close() {
        helper.close();
        lock.unlock();
    }

    public final long insertMessage(int encoding, int number, int whoRead, String msg, String txt) {
        ContentValues initialValues = new ContentValues();
        // longToBytes puts the most significant byte first and drops leading zero bytes. Reading
        // indices 0 to 3 therefore needs the seconds value to be at least 2^24, so that it spans
        // four bytes.
        byte[] longtype = longToBytes((System.currentTimeMillis() / 1000L));
        int dateTime = cs.bytesToInt(longtype[0], longtype[1], longtype[2], longtype[3]);
        initialValues.put("DBk_enc", encoding);
        initialValues.put("DBk_DateTime", dateTime);
        initialValues.put("DBk_number", number);
        initialValues.put("DBk_whoread", whoRead);
        initialValues.put("DBk_msg", msg);
        initialValues.put("DBk_txt", txt);
        return database.insert("MSG_Table", null, initialValues);
    }

    /**
     * The whoread column is always 10 whatever whoRead is passed, and the time comes from the
     * caller, not the clock.
     */
    public final long insertSentMessage(int dateTime, int encoding, int number, int whoRead, String msg, String txt) {
        ContentValues initialValues = new ContentValues();
        initialValues.put("DBk_enc", encoding);
        initialValues.put("DBk_DateTime", dateTime);
        initialValues.put("DBk_number", number);
        initialValues.put("DBk_whoread", 10);
        initialValues.put("DBk_msg", msg);
        initialValues.put("DBk_txt", txt);
        return database.insert("MSG_Table", null, initialValues);
    }

    /**
     * Rewrites all six columns of the row with this _id. The result is true when at least one row
     * changed, and false for an unknown id.
     */
    public final boolean updateMessage(long rowId, int encoding, int dateTime, int number, int whoRead, String msg, String txt) {
        ContentValues args = new ContentValues();
        args.put("DBk_enc", encoding);
        args.put("DBk_DateTime", dateTime);
        args.put("DBk_number", number);
        args.put("DBk_whoread", whoRead);
        args.put("DBk_msg", msg);
        args.put("DBk_txt", txt);
        return database.update("MSG_Table", args, "_id=" + rowId, null) > 0;
    }

    /**
     * Only the first incoming row (whoread 20) with this number and time is rewritten, copying its
     * other columns and setting whoread to 21. A second call for the same message finds no match
     * and returns false.
     */
    public final boolean markAsRead(int dateTime, int number) {
        ContentValues args = new ContentValues();
        Cursor c = database.query(true, "MSG_Table", new String[]{"_id", "DBk_enc", "DBk_DateTime", "DBk_number", "DBk_whoread", "DBk_msg", "DBk_txt"},
                " DBk_number = " + number + " and DBk_DateTime = " + dateTime + " and DBk_whoread = 20", null, null, null, null, null);
        if (c == null) {
            return false;
        }
        if (c.getCount() > 0) {
            c.moveToFirst();
            long rowId = c.getLong(0);
            args.put("DBk_enc", c.getInt(1));
            args.put("DBk_DateTime", c.getInt(2));
            args.put("DBk_number", c.getInt(3));
            args.put("DBk_whoread", 21);
            args.put("DBk_msg", c.getString(5));
            args.put("DBk_txt", c.getString(6));
            c.close();
            return database.update("MSG_Table", args, "_id=" + rowId, null) > 0;
        }
        c.close();
        return false;
    }

    public final void deleteAllMessages() {
        database.execSQL("delete from MSG_Table;");
    }

    public final void deleteMessagesOlderThan(int days) {
        int now = (int) (System.currentTimeMillis() / 1000L);
        // The cutoff is in seconds, e.g. days 7 gives now minus 604800. Days 0 removes every row
        // stamped before the current second.
        int deleteBefore = now - (days * 24 * 60 * 60);
        Cursor c = database.query(true, "MSG_Table", new String[]{"_id", "DBk_DateTime"},
                "DBk_DateTime < " + deleteBefore, null, null, null, null, null);
        // The count check keeps the do-while from reading an empty cursor. Each matching row is
        // then deleted by its _id.
        if (c != null && c.getCount() > 0) {
            c.moveToFirst();
            do {
                long rowId = c.getLong(0);
                database.delete("MSG_Table", "_id=" + rowId, null);
            } while (c.moveToNext());
        }
        if (c != null)
            c.close();
    }

    public final boolean deleteMessage(long rowId) {
        return database.delete("MSG_Table", "_id=" + rowId, null) > 0;
    }

    /**
     * When no row matches, moveToFirst fails and the cursor stays before the first row, so callers
     * must check its count.
     */
    private Cursor getMessageById(long rowId) throws SQLException {
        Cursor c = database.query(true, "MSG_Table", new String[]{"_id", "DBk_enc", "DBk_DateTime", "DBk_number", "DBk_whoread", "DBk_msg", "DBk_txt"},
                "_id=" + rowId, null, null, null, null, null);
        if (c != null) {
            c.moveToFirst();
        }
        return c;
    }

    /**
     * Returns every message for this number, oldest first. The caller owns the cursor and must
     * close it.
     */
    public final Cursor getMessagesByNumber(int number) throws SQLException {
        Cursor c = database.query(true, "MSG_Table", new String[]{"_id", "DBk_enc", "DBk_DateTime", "DBk_number", "DBk_whoread", "DBk_msg", "DBk_txt"},
                "DBk_number = " + number, null, null, null, "DBk_DateTime ASC", null);
        if (c != null) {
            c.moveToFirst();
        }
        return c;
    }

    /**
     * Only whoread 20 is selected, so rows already marked 21 by markAsRead are left out.
     */
    public final Cursor getIncomingMessagesByNumber(int number) throws SQLException {
        Cursor c = database.query(true, "MSG_Table", new String[]{"_id", "DBk_enc", "DBk_DateTime", "DBk_number", "DBk_whoread", "DBk_msg", "DBk_txt"},
                "DBk_number = " + number + " and DBk_whoread = 20", null, null, null, "DBk_DateTime ASC", null);
        if (c != null) {
            c.moveToFirst();
        }
        return c;
    }

    /**
     * Covers all numbers, filtering only on encoding 3, oldest first.
     */
    public final Cursor getEncodingThreeMessages() throws SQLException {
        Cursor c = database.query(true, "MSG_Table", new String[]{"_id", "DBk_enc", "DBk_DateTime", "DBk_number", "DBk_whoread", "DBk_msg", "DBk_txt"},
                " DBk_enc = 3", null, null, null, "DBk_DateTime ASC", null);
        if (c != null) {
            c.moveToFirst();
        }
        return c;
    }

    /**
     * There is no ORDER BY here, so the row order is left to SQLite.
     */
    public final Cursor getOutgoingMessagesByNumber(int number) throws SQLException {
        Cursor c = database.query(true, "MSG_Table", new String[]{"_id", "DBk_enc", "DBk_DateTime", "DBk_number", "DBk_whoread", "DBk_msg", "DBk_txt"},
                "DBk_number = " + number + " and DBk_whoread = 10", null, null, null, null, null);
        if (c != null) {
            c.moveToFirst();
        }
        return c;
    }

    public final Cursor getSpecialMessagesByNumber(int number) throws SQLException {
        Cursor c = database.query(true, "MSG_Table", new String[]{"_id", "DBk_enc", "DBk_DateTime", "DBk_number", "DBk_whoread", "DBk_msg", "DBk_txt"},
                "DBk_number = " + number + " and DBk_whoread = 35", null, null, null, null, null);
        if (c != null) {
            c.moveToFirst();
        }
        return c;
    }

    /**
     * Counts whoread 10 rows across all numbers. The result is 0 when there are none or the cursor
     * is null.
     */
    public final int countOutgoingMessages() throws SQLException {
        int index = 0;
        Cursor c = database.query(true, "MSG_Table", new String[]{"DBk_whoread"}, "DBk_whoread = 10", null, null, null, null, null);
        if (c != null) {
            c.moveToFirst();
            if (c.getCount() > 0) {
                index = c.getCount();
            }
            c.close();
        }
        return index;
    }

    private Cursor getAllMessages() throws SQLException {
        Cursor c = database.query(true, "MSG_Table", null, null, null, null, null, null, null);
        if (c != null) {
            c.moveToFirst();
        }
        return c;
    }

    /**
     * Returns 1 if any row with this number and time exists, whatever its whoread, and 0
     * otherwise.
     */
    public final int hasMessage(int number, int dateTime) throws SQLException {
        int index = 0;
        Cursor c = database.query(true, "MSG_Table", new String[]{"_id", "DBk_number", "DBk_DateTime"}, "DBk_number = " + number + " and DBk_DateTime = " + dateTime, null, null, null, null, null);
        if (c != null) {
            index = (c.getCount() > 0) ? 1 : 0;
        }
        return index;
    }

    /**
     * Each byte is shifted in as a signed value, e.g. {1, 2} gives (1 << 8) + 2 = 258.
     */
    private static long bytesToLong(byte[] x) {
        long value = 0;
        for (int i = 0; i < x.length; i++) {
            value = (value << 8) + x[i];
        }
        return value;
    }

    /**
     * For example, 0x01020304 collects [4, 3, 2, 1] from the low end, and the loop below reverses
     * it to [1, 2, 3, 4]. Zero yields an empty array.
     */
    private static byte[] longToBytes(long x) {
        ArrayList<Byte> temp = new ArrayList<Byte>();
        while (x != 0) {
            temp.add((byte) (x % 256));
            x >>= 8;
        }
        byte[] result = new byte[temp.size()];
        for (int i = temp.size() - 1, j = 0; i >= 0; i--, j++) {
            result[j] = temp.get(i);
        }
        return result;
    }
}
