/*
 * Builds the SQLite open helper behind AppDatabase and hands out its two DAOs. createOpenHelper
 * wraps a RoomOpenHelper delegate that creates or drops the phone_number and parameter tables and
 * checks their schema after a migration. On open, the delegate stores the database and starts the
 * invalidation tracker before it runs the registered callbacks. The tracker watches both tables,
 * so a write to either one can re-run the LiveData queries that observe it. clearAllTables empties
 * both tables in one transaction, and the DAO getters build each DAO at most once, sharing this
 * database instance.
 */
package net.ralsatia.android.calldirection.roomdb;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.db.SupportSQLiteOpenHelper;
import android.arch.persistence.room.DatabaseConfiguration;
import android.arch.persistence.room.InvalidationTracker;
import android.arch.persistence.room.RoomOpenHelper;
import android.arch.persistence.room.util.TableInfo;

import java.util.HashMap;
import java.util.HashSet;

/**
 * The database class that Room.databaseBuilder loads for AppDatabase: the two entities' tables,
 * their DAOs and the invalidation tracker that wakes the DAOs' LiveData.
 */
@SuppressWarnings("unchecked")
public class AppDatabase_Impl extends AppDatabase {
  /**
   * Passed to RoomOpenHelper with schema version 1 and written into room_master_table on create,
   * so an existing file's stored hash can be compared with this one when it is opened.
   */
  private static final String IDENTITY_HASH = "c1a1d1e3c0115d1f2f6b6b3d0e7a9c41";

  /**
   * Volatile so that the unlocked null check in phoneNumberDao sees a DAO fully built by another
   * thread; it is assigned once, under the lock.
   */
  private volatile PhoneNumberDao _phoneNumberDao;

  /**
   * Lazily filled once by parameterDao, with the same locking as _phoneNumberDao.
   */
  private volatile ParameterDao _parameterDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The delegate's 1 is the schema version. createAllTables serves a new file and
    // validateMigration runs after migrations, so the columns declared in both places must stay in
    // step.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // msisdn is the primary key, so each number has at most one row, and date is stored as an
        // INTEGER.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `phone_number` (`msisdn` TEXT NOT NULL, `operator` TEXT NOT NULL, `date` INTEGER NOT NULL, PRIMARY KEY(`msisdn`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `parameter` (`key` TEXT NOT NULL, `value` TEXT, `type` INTEGER NOT NULL, PRIMARY KEY(`key`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // INSERT OR REPLACE on a fixed id keeps exactly one row in room_master_table, however
        // often this runs.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(?, ?)", new Object[] {42, IDENTITY_HASH});
      }

      // Drops only the two entity tables; room_master_table is left in place.
      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `phone_number`");
        _db.execSQL("DROP TABLE IF EXISTS `parameter`");
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        // mCallbacks holds the callbacks added through the builder and is null when none were
        // added, hence the check.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // Set first, so that the tracker setup and every callback work against the database that
        // was just opened.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      // Rebuilds the expected shape of each table. In each Column, the boolean is NOT NULL and the
      // last number is the position in the primary key, 1 for the key column and 0 otherwise.
      // parameter.value is the only nullable column in either table.
      @Override
      protected void validateMigration(SupportSQLiteDatabase _db) {
        final HashMap<String, TableInfo.Column> _columnsPhoneNumber = new HashMap<String, TableInfo.Column>(3);
        _columnsPhoneNumber.put("msisdn", new TableInfo.Column("msisdn", "TEXT", true, 1));
        _columnsPhoneNumber.put("operator", new TableInfo.Column("operator", "TEXT", true, 0));
        _columnsPhoneNumber.put("date", new TableInfo.Column("date", "INTEGER", true, 0));
        checkTable(_db, new TableInfo("phone_number", _columnsPhoneNumber, new HashSet<TableInfo.ForeignKey>(0), new HashSet<TableInfo.Index>(0)));
        final HashMap<String, TableInfo.Column> _columnsParameter = new HashMap<String, TableInfo.Column>(3);
        _columnsParameter.put("key", new TableInfo.Column("key", "TEXT", true, 1));
        _columnsParameter.put("value", new TableInfo.Column("value", "TEXT", false, 0));
        _columnsParameter.put("type", new TableInfo.Column("type", "INTEGER", true, 0));
        checkTable(_db, new TableInfo("parameter", _columnsParameter, new HashSet<TableInfo.ForeignKey>(0), new HashSet<TableInfo.Index>(0)));
      }

      // Reads the table's actual layout back from the file; any difference from the expected
      // TableInfo aborts the open, with both descriptions in the message.
      private void checkTable(SupportSQLiteDatabase _db, TableInfo _expected) {
        final TableInfo _existing = TableInfo.read(_db, _expected.name);
        if (!_expected.equals(_existing)) {
          throw new IllegalStateException("Migration didn't properly handle " + _expected.name + ".\n"
                  + " Expected:\n" + _expected + "\n"
                  + " Found:\n" + _existing);
        }
      }
    }, IDENTITY_HASH);
    // The helper opens the file named in the configuration with that configuration's context, and
    // the Room callback above handles create, open and migration.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Only these two tables are tracked, and ParameterDao_Impl's LiveData observers register for
    // parameter to be told of writes to it.
    return new InvalidationTracker(this, "phone_number","parameter");
  }

  @Override
  public void clearAllTables() {
    // Throws when called on the main thread, unless the database was built to allow it.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // Both deletes share one transaction, so either both tables are emptied or neither is.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `phone_number`");
      _db.execSQL("DELETE FROM `parameter`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // Runs in finally, so it also runs after a failed delete. The full WAL checkpoint moves
      // logged pages into the main file, and VACUUM runs only when no outer transaction is still
      // open, since SQLite refuses VACUUM inside one.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public PhoneNumberDao phoneNumberDao() {
    // Double-checked locking: the fast path skips the lock once the DAO exists, and the second
    // check under the lock stops two threads from each building one.
    if (_phoneNumberDao != null) {
      return _phoneNumberDao;
    } else {
      synchronized(this) {
        if(_phoneNumberDao == null) {
          _phoneNumberDao = new PhoneNumberDao_Impl(this);
        }
        return _phoneNumberDao;
      }
    }
  }

  @Override
  public ParameterDao parameterDao() {
    if (_parameterDao != null) {
      return _parameterDao;
    } else {
      synchronized(this) {
        if(_parameterDao == null) {
          _parameterDao = new ParameterDao_Impl(this);
        }
        return _parameterDao;
      }
    }
  }
}
