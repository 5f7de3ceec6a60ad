/*
 * Wraps a local SQLite database holding two tables: operator names keyed by a unique code, and a
 * cache mapping each unique phone number to an operator code with a timestamp in seconds. The
 * constructor opens a writable database through the inner open helper, which creates both tables
 * and recreates them from scratch on a version change. Every query and write method then uses that
 * one shared handle until cleanup closes it. Rows are exchanged as the plain OperatorName and
 * NumberOperator holder classes, filled column by column in the order of the column arrays.
 */
package net.ralsatia.android.calldirection.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DBHelper {

	public static final String TAG = "CallDir";
	
	private static final String CLASSNAME = "DBHelper";
	
	public static final String DB_NAME = "m_opers";
	/**
	 * Changing this number triggers onUpgrade, which drops both tables, so all stored operator
	 * names and cached numbers are lost.
	 */
	public static final int DB_VERSION = 4;
	
	public 		 static final String DB_TABLE_OPERATOR_NAME  = "operator_name";
	/**
	 * Read methods take columns by index, so the order here must stay _id, code, name.
	 */
	private static final String[] COLS_OPERATOR_NAME = new String[] { "_id", "code", "name" };
	public static final String DEVICE_ALERT_ENABLED_ZIP = "DAEZ99";

	public 		 static final String DB_TABLE_NUMBER_OPERATOR = "number_operator";
	/**
	 * Read methods take columns by index 0 to 3 in this order.
	 */
	private static final String[] COLS_NUMBER_OPERATOR = new String[] { "_id", "number", "code", "ts" };
	
	private final DBOpenHelper dbOpenHelper;
	/**
	 * Opened once in the constructor and set to null by cleanup; nothing in this class reopens it,
	 * so calls after cleanup have no database to use.
	 */
	private SQLiteDatabase db;
	
	
	public DBHelper(Context context) {
		dbOpenHelper = new DBOpenHelper(context);
		establishDb();
	}

	
	/* ---------------------------------------------------------------------- */
	/*
	 * inner classes
	 */
	// -------------------------------------------------------------- SUB-CLASS
	private static class DBOpenHelper extends SQLiteOpenHelper {

	    private static final String DB_CREATE_OPERATOR_NAME = 
	    		"CREATE TABLE " + DB_TABLE_OPERATOR_NAME + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
	    		"code TEXT UNIQUE NOT NULL, " +
	    		"name TEXT);";

	    private static final String DB_CREATE_NUMBER_OPERATOR = 
	    	
	    		"CREATE TABLE " + DB_TABLE_NUMBER_OPERATOR + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
	    		"number TEXT UNIQUE NOT NULL, " +
	    		"code TEXT, " +
	    		"TS INTEGER);";
	    
	    public DBOpenHelper(Context context) {
	      super(context, DB_NAME, null, DB_VERSION);
	    }
	    
	    @Override
	    public void onCreate(SQLiteDatabase db) {
	    	Log.i(TAG, "DBOpenHelper.onUpgrade(" + db + ")");
		    // Failures while creating tables are only logged, and the database then opens without
		    // the missing table.
		    try {
		    	db.execSQL(DB_CREATE_OPERATOR_NAME);
		    	db.execSQL(DB_CREATE_NUMBER_OPERATOR);
		    } catch (SQLException e) {
		    	Log.d(TAG, CLASSNAME, e);
		    }
	    }

	    @Override
	    public void onOpen(SQLiteDatabase db){
	    		super.onOpen(db);
	    }

	    @Override
	    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	    	Log.i(TAG, "DBOpenHelper.onUpgrade(" + db + ", " + oldVersion + ", " + newVersion + ")");
	    	// Both tables are dropped before recreation whatever the old and new version numbers
	    	// are.
	    	db.execSQL("DROP TABLE IF EXISTS " + DB_TABLE_OPERATOR_NAME);
	    	db.execSQL("DROP TABLE IF EXISTS " + DB_TABLE_NUMBER_OPERATOR);
	    	onCreate(db);
	    }
	  }

	private void establishDb() {
		if (db == null) {
		      db = dbOpenHelper.getWritableDatabase();
		}
	}

	public void cleanup() {
		if (db != null) {
			// Setting the handle to null after closing makes a second cleanup call do nothing.
			db.close();
			db = null;
		}
	}
	
	public static class OperatorName {

		public long   id;
		public String region;
		public String code;
		public String name;
		
		public OperatorName() {
		}
		
		public OperatorName(long id, String code, String name) {
			this.id = id;
			this.code = code;
			this.name = name;
		}
		
		@Override 
		public String toString() {
			return code + " " + name;
		}
	}

	/**
	 * insertOperatorName
	 * 
	 * @param ops
	 */
	public void insertOperatorName(OperatorName ops) {
		ContentValues cv = new ContentValues();
		cv.put("code", ops.code);
		cv.put("name", ops.name);
		// The code column is UNIQUE NOT NULL, so inserting an existing or null code fails; insert
		// reports that by returning -1, which this method discards.
		db.insert(DB_TABLE_OPERATOR_NAME, null, cv);
		return;
	}

	/**
	 * updateOperatorName
	 * 
	 * @param ops
	 */
	public void updateOperatorName(OperatorName ops) {
		ContentValues cv = new ContentValues();
		cv.put("code", ops.code);
		cv.put("name", ops.name);
		db.update(DB_TABLE_OPERATOR_NAME, cv, "_id=" + ops.id, null);
		return;
	}

	/**
	 * deleteOperatorName 
	 *    removes the operator name record by ID
	 * 
	 * @param id
	 */
	public void deleteOperatorName(long id) {
		db.delete(DB_TABLE_OPERATOR_NAME, "_id=" + id, null);
		return;
	}

	/**
	 * deleteOperatorCode 
	 *    removes the operator name records by CODE
	 *  
	 * @param code
	 */
	public void deleteOperatorCode(String code) {
		// String.valueOf turns a null code into the text "null", which is what is then matched.
		db.delete(DB_TABLE_OPERATOR_NAME, "code=?", new String[] { String.valueOf(code) });
		return;
	}

	/**
	 * getOperatorName
	 * 
	 * returns Operator Name for the input code
	 * 
	 * @param code
	 * @return
	 */
	public OperatorName getOperatorName(String code) {

		OperatorName ops = null;

		Cursor c = null;
		try {
			c = db.query(true, DB_TABLE_OPERATOR_NAME, COLS_OPERATOR_NAME,
					"code = ?", new String[] { String.valueOf(code) }, null, null, null, null);
			// Because code is unique there is at most one match; with none, or on SQLException,
			// the method returns null.
			if (c.getCount() > 0) {
				c.moveToFirst();
				ops = new OperatorName();
				ops.id  = c.getLong(0);
				ops.code = c.getString(1);
				ops.name = c.getString(2);
			}

		} catch (SQLException e) {
			Log.d(TAG, CLASSNAME, e);
		} finally {
			if (c != null && !c.isClosed()) {
				c.close();
			}
		}

		return ops;
	}

	/**
	 * getAllOperatorNames 
	 * 
	 * @return
	 */
	public List<OperatorName> getAllOperatorNames() {

		ArrayList<OperatorName> list = new ArrayList<>();

		Cursor c = null;
		try {
			c = db.query(DB_TABLE_OPERATOR_NAME, COLS_OPERATOR_NAME, null, null,
					null, null, null);

			int numRows = c.getCount();
			// On an empty table numRows is 0, so the loop never reads the cursor and an empty list
			// comes back; on SQLException the rows collected so far are returned.
			c.moveToFirst();
			for (int i = 0; i < numRows; i++) {
				OperatorName ops = new OperatorName();
				ops.id  = c.getLong(0);
				ops.code = c.getString(1);
				ops.name = c.getString(2);
				list.add(ops);
				c.moveToNext();
			}

		} catch (SQLException e) {
			Log.d(TAG, CLASSNAME, e);
		} finally {
			if (c != null && !c.isClosed()) {
				c.close();
			}
		}

		return list;
	}

	
	// ----------------------------------------------------------------------------
	/**
	 * Local cache of numbers and their telecom operator
	 *
	 */
	public static class NumberOperator {

		public long  id;
		public String number;
		public String code;
		/**
		 * The insert and update methods overwrite this with seconds, millis / 1000, before writing
		 * it.
		 */
		public long  ts;
		public long  millis;
		
		public NumberOperator() {
		}
		
		public NumberOperator(long id, String number, String code) {
			this.id     = id;
			this.number = number;
			this.code   = code;
			this.ts     = new Date().getTime();
		}
		@Override
		public String toString()
		{
			// Treats ts as seconds and scales it back to milliseconds for the readable date.
			long ms = ts * 1000;
			return "{" + 
					"number=" + number + 
					", code=" + code + 
					", millis=" + ms + 
					", ts=" + ts + 
					"|" + new Date(ms).toString() + 
				    "}";
		}
	}
	
	/**
	 * insertNumberOperator
	 * 
	 * Creates a cache record for the number and its operator code
	 * 
	 * @param op
	 * @return                the row ID of the newly inserted record, or -1 if an error occurred
	 */
	public long insertNumberOperator(NumberOperator op) {
		ContentValues cv = new ContentValues();
		cv.put("number", op.number);
		cv.put("code", op.code);
		// The timestamp is taken at write time: for example 12,345,678 ms becomes ts 12,345 after
		// integer division. The object passed in is updated too, so the caller sees the stored
		// value.
		op.millis = new Date().getTime();
		op.ts = op.millis / 1000L;

		Log.d(TAG, "DBHelper.insertNumberOperator; op = " + op);		
		cv.put("ts", op.ts);
		// Because number is UNIQUE, inserting a number already cached fails with -1; DSDelegate
		// avoids this by trying an update first.
		return db.insert(DB_TABLE_NUMBER_OPERATOR, null, cv);
	}

	/**
	 * updateNumberOperatorById
	 * 
	 * Updates the code by row ID.
	 * 
	 * @param op
	 * @return    the number of rows affected 
	 */
	public int updateNumberOperatorById(NumberOperator op) {
		ContentValues cv = new ContentValues();
		cv.put("number", op.number);
		cv.put("code", op.code);
		op.millis = new Date().getTime();
		op.ts = op.millis / 1000L;

		Log.i(TAG, "DBHelper.updateNumberOperatorById; op = " + op);
		cv.put("ts", op.ts);
		// Matches by row id, so op.id must be a real row id; an id of 0 from the three-argument
		// constructor matches no row, since AUTOINCREMENT ids start at 1.
		return db.update(DB_TABLE_NUMBER_OPERATOR, cv, "_id=" + op.id, null);
	}

	/**
	 * updateNumberOperatorByNumber
	 * 
	 * Updates the cache record for the number with the new operator code
	 * 
	 * @param op
	 * @return    the number of rows affected 
	 */
	public int updateNumberOperatorByNumber(NumberOperator op) {
		ContentValues cv = new ContentValues();
		cv.put("number", op.number);
		cv.put("code", op.code);
		op.millis = new Date().getTime();
		op.ts = op.millis / 1000L;
		Log.i(TAG, "DBHelper.updateNumberOperatorByNumber; op = " + op);
		cv.put("ts", op.ts);
		// Matching on number rather than id lets callers refresh a cache entry without knowing its
		// row id; a return of 0 means the number is not cached yet.
		return db.update(DB_TABLE_NUMBER_OPERATOR, cv, 
				"number=?", new String[] { String.valueOf(op.number) });
	}

	
	/**
	 * deleteNumberOperator 
	 *    IMPORTANT - all local cache is removed by record id
	 * 
	 * @param id
	 */
	public void deleteNumberOperator(long id) {
		db.delete(DB_TABLE_NUMBER_OPERATOR, "_id=" + id, null);
	}

	/**
	 * deleteNumberOperator 
	 *    removes the local cache records whose code matches the argument
	 *  
	 * @param number
	 */
	public void deleteNumberOperator(String number) {
		// The argument is compared against the code column, so every cached number mapped to that
		// operator code is removed.
		db.delete(DB_TABLE_NUMBER_OPERATOR, "code=?", new String[] { String.valueOf(number) });
	}

	/**
	 * getNumberOperator
	 * 
	 * returns Operator for an input number
	 * 
	 * @param number
	 * @return
	 */
	public NumberOperator getNumberOperator(String number) {

		NumberOperator op = null;
		Cursor c = null;
		try {
			c = db.query(true, DB_TABLE_NUMBER_OPERATOR, COLS_NUMBER_OPERATOR,
					"number = ?", new String[] { String.valueOf(number) }, null, null, null, null);
			// number is unique, so there is at most one row; no row, or an SQLException, leaves
			// the result null.
			if (c.getCount() > 0) {
				c.moveToFirst();
		
				op = new NumberOperator();
				op.id = c.getLong(0);
				op.number = c.getString(1);
				op.code = c.getString(2);
				// The column holds seconds, and millis is rebuilt from it by multiplying by 1000,
				// so 12,345 becomes 12,345,000.
				op.ts = c.getInt(3); // (Timestamp)
				op.millis = op.ts * 1000L;

				Log.i(TAG, "DBHelper.getNumberOperator; op = " + op);
			}
		} catch (SQLException e) {
			Log.e(TAG, "DBHelper.getNumberOperator; exception ", e);
		} finally {
			if (c != null && !c.isClosed()) {
				c.close();
			}
		}
		return op;
	}

	/**
	 * getAllNumberOperators 
	 * 
	 * @return
	 */
	public List<NumberOperator> getAllNumberOperators() {
		ArrayList<NumberOperator> list = new ArrayList<>();

		Cursor c = null;
		try {
			c = db.query(DB_TABLE_NUMBER_OPERATOR, COLS_NUMBER_OPERATOR, null, null, null, null, null);
			int numRows = c.getCount();
			c.moveToFirst();
			for (int i = 0; i < numRows; i++) {
				NumberOperator op = new NumberOperator();
				op.id  = c.getLong(0);
				op.number     = c.getString(1);
				op.code  = c.getString(2);
				// Unlike getNumberOperator, millis is not filled here and stays 0.
				op.ts      = c.getInt(3);

				list.add(op);
				c.moveToNext();
			}
		} catch (SQLException e) {
			Log.e(TAG, "DBHelper.getAllNumberOperators; exception ", e);
		} finally {
			if (c != null && !c.isClosed()) {
				c.close();
			}
		}
		return list;
	}
	
}
