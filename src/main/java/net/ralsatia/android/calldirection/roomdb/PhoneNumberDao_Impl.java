/*
 * Stores and reads phone number records (msisdn, operator, date) in the phone_number table through
 * a Room database. Writes go through an insertion adapter, an update adapter and two reusable
 * delete statements, and each runs in its own transaction that commits only if the statement
 * finishes without throwing. Reads map each cursor row to a PhoneNumber, and one shared
 * DateConverter turns the date column between a nullable Long and a Date. The LiveData readers
 * register a table observer on their first compute, so any later write to phone_number makes them
 * query again, while the Sync readers query once on the calling thread.
 */
package net.ralsatia.android.calldirection.roomdb;

import android.arch.lifecycle.ComputableLiveData;
import android.arch.lifecycle.LiveData;
import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityDeletionOrUpdateAdapter;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.InvalidationTracker;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.persistence.room.SharedSQLiteStatement;
import android.database.Cursor;
import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

@SuppressWarnings("unchecked")
public class PhoneNumberDao_Impl implements PhoneNumberDao {
  /**
   * Database that supplies the transactions, the queries and the invalidation tracker used by the
   * LiveData readers.
   */
  private final RoomDatabase __db;

  private final EntityInsertionAdapter __insertionAdapterOfPhoneNumber;

  private final EntityDeletionOrUpdateAdapter __updateAdapterOfPhoneNumber;

  /**
   * One converter is shared by both write adapters and all four readers, so a Date that is written
   * and read back passes through the same mapping.
   */
  private final DateConverter __dateConverter = new DateConverter();

  /**
   * Held for the DAO's whole life so that acquire and release can reuse one compiled statement
   * instead of compiling the delete on every call.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteOne;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public PhoneNumberDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    // INSERT OR REPLACE means that a row clashing with a uniqueness constraint is replaced rather
    // than raising an error.
    this.__insertionAdapterOfPhoneNumber = new EntityInsertionAdapter<PhoneNumber>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `phone_number`(`msisdn`,`operator`,`date`) VALUES (?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, PhoneNumber value) {
        // Placeholders are 1-based and follow the column order in the query: 1 is msisdn, 2 is
        // operator and 3 is date. Nulls must be bound explicitly with bindNull.
        if (value.getMsisdn() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getMsisdn());
        }
        if (value.getOperator() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getOperator());
        }
        final Long _tmp;
        // A null Long from the converter is stored as SQL NULL. Otherwise the long goes into the
        // date column.
        _tmp = __dateConverter.dateToTimestamp(value.getDate());
        if (_tmp == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindLong(3, _tmp);
        }
      }
    };
    // The update sets all three columns and finds the row by msisdn. Because the same value fills
    // both the SET and the WHERE placeholder, an update can change only operator and date, never a
    // row's msisdn.
    this.__updateAdapterOfPhoneNumber = new EntityDeletionOrUpdateAdapter<PhoneNumber>(__db) {
      @Override
      public String createQuery() {
        return "UPDATE OR REPLACE `phone_number` SET `msisdn` = ?,`operator` = ?,`date` = ? WHERE `msisdn` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, PhoneNumber value) {
        if (value.getMsisdn() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getMsisdn());
        }
        if (value.getOperator() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getOperator());
        }
        final Long _tmp;
        _tmp = __dateConverter.dateToTimestamp(value.getDate());
        if (_tmp == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindLong(3, _tmp);
        }
        // Binds the WHERE msisdn. A null here binds NULL, and since = NULL is never true in SQL,
        // no row matches.
        if (value.getMsisdn() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getMsisdn());
        }
      }
    };
    this.__preparedStmtOfDeleteOne = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE from phone_number where msisdn = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE from phone_number";
        return _query;
      }
    };
  }

  @Override
  public void insert(PhoneNumber phoneNumber) {
    // The transaction commits only if setTransactionSuccessful is reached. If insert throws,
    // endTransaction rolls the write back.
    __db.beginTransaction();
    try {
      __insertionAdapterOfPhoneNumber.insert(phoneNumber);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void updateOne(PhoneNumber pn) {
    __db.beginTransaction();
    try {
      // handle binds the entity and runs the UPDATE. A pn whose msisdn is not stored changes
      // nothing.
      __updateAdapterOfPhoneNumber.handle(pn);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteOne(String msisdn) {
    // The statement is acquired before the transaction and released in finally after
    // endTransaction, so it goes back for reuse even when the delete throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteOne.acquire();
    __db.beginTransaction();
    try {
      // A null msisdn binds NULL, and msisdn = NULL is never true in SQL, so nothing is deleted.
      if (msisdn == null) {
        _stmt.bindNull(1);
      } else {
        _stmt.bindString(1, msisdn);
      }
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteOne.release(_stmt);
    }
  }

  @Override
  public void deleteAll() {
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      // Nothing to bind: this one statement removes every row inside the transaction.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  @Override
  public LiveData<List<PhoneNumber>> getAll() {
    final String _sql = "SELECT * from phone_number";
    // The zero-argument query is taken from Room's shared pool. It stays held for the LiveData's
    // life and goes back to the pool only in finalize.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return new ComputableLiveData<List<PhoneNumber>>() {
      // Kept in a field because the invalidation tracker holds observers only weakly. Without this
      // reference the observer could be garbage collected, and updates would stop.
      private InvalidationTracker.Observer _observer;

      @Override
      protected List<PhoneNumber> compute() {
        // The observer is added lazily on the first compute, so only once per LiveData. Any later
        // change to phone_number calls invalidate, which makes ComputableLiveData run compute
        // again.
        if (_observer == null) {
          _observer = new InvalidationTracker.Observer("phone_number") {
            @Override
            public void onInvalidated(@NonNull Set<String> tables) {
              invalidate();
            }
          };
          __db.getInvalidationTracker().addWeakObserver(_observer);
        }
        final Cursor _cursor = __db.query(_statement);
        try {
          // Column positions are looked up by name on each query, so the column order of SELECT *
          // does not matter. A missing column throws IllegalArgumentException.
          final int _cursorIndexOfMsisdn = _cursor.getColumnIndexOrThrow("msisdn");
          final int _cursorIndexOfOperator = _cursor.getColumnIndexOrThrow("operator");
          final int _cursorIndexOfDate = _cursor.getColumnIndexOrThrow("date");
          // The list is pre-sized to the row count. An empty table yields an empty list, never
          // null.
          final List<PhoneNumber> _result = new ArrayList<PhoneNumber>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final PhoneNumber _item;
            final String _tmpMsisdn;
            _tmpMsisdn = _cursor.getString(_cursorIndexOfMsisdn);
            final String _tmpOperator;
            _tmpOperator = _cursor.getString(_cursorIndexOfOperator);
            final Long _tmp;
            // getLong returns a primitive and cannot represent NULL, so isNull is checked first to
            // keep a missing date as null for the converter.
            if (_cursor.isNull(_cursorIndexOfDate)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getLong(_cursorIndexOfDate);
            }
            final Date _tmpDate;
            _tmpDate = __dateConverter.fromTimestamp(_tmp);
            _item = new PhoneNumber(_tmpMsisdn,_tmpOperator,_tmpDate);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // Releases the pooled query only when this object is collected, because compute may run
      // again at any later invalidation.
      @Override
      protected void finalize() {
        _statement.release();
      }
    }.getLiveData();
  }

  @Override
  public List<PhoneNumber> getAllSync() {
    final String _sql = "SELECT * from phone_number";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Runs the query and reads every row on the calling thread, blocking it until the whole result
    // is built.
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfMsisdn = _cursor.getColumnIndexOrThrow("msisdn");
      final int _cursorIndexOfOperator = _cursor.getColumnIndexOrThrow("operator");
      final int _cursorIndexOfDate = _cursor.getColumnIndexOrThrow("date");
      final List<PhoneNumber> _result = new ArrayList<PhoneNumber>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final PhoneNumber _item;
        final String _tmpMsisdn;
        _tmpMsisdn = _cursor.getString(_cursorIndexOfMsisdn);
        final String _tmpOperator;
        _tmpOperator = _cursor.getString(_cursorIndexOfOperator);
        final Long _tmp;
        if (_cursor.isNull(_cursorIndexOfDate)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getLong(_cursorIndexOfDate);
        }
        final Date _tmpDate;
        _tmpDate = __dateConverter.fromTimestamp(_tmp);
        _item = new PhoneNumber(_tmpMsisdn,_tmpOperator,_tmpDate);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      // The query goes back to the pool only after the cursor is closed and all rows are read.
      _statement.release();
    }
  }

  @Override
  public LiveData<PhoneNumber> getOne(String msisdn) {
    final String _sql = "SELECT * FROM phone_number WHERE msisdn = ?";
    // The msisdn is bound once, before the LiveData exists, so every recompute looks up that same
    // key.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (msisdn == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, msisdn);
    }
    return new ComputableLiveData<PhoneNumber>() {
      private InvalidationTracker.Observer _observer;

      @Override
      protected PhoneNumber compute() {
        if (_observer == null) {
          _observer = new InvalidationTracker.Observer("phone_number") {
            @Override
            public void onInvalidated(@NonNull Set<String> tables) {
              invalidate();
            }
          };
          __db.getInvalidationTracker().addWeakObserver(_observer);
        }
        final Cursor _cursor = __db.query(_statement);
        try {
          final int _cursorIndexOfMsisdn = _cursor.getColumnIndexOrThrow("msisdn");
          final int _cursorIndexOfOperator = _cursor.getColumnIndexOrThrow("operator");
          final int _cursorIndexOfDate = _cursor.getColumnIndexOrThrow("date");
          final PhoneNumber _result;
          // Only the first row is read. If no row matches, the LiveData emits null rather than
          // throwing.
          if(_cursor.moveToFirst()) {
            final String _tmpMsisdn;
            _tmpMsisdn = _cursor.getString(_cursorIndexOfMsisdn);
            final String _tmpOperator;
            _tmpOperator = _cursor.getString(_cursorIndexOfOperator);
            final Long _tmp;
            if (_cursor.isNull(_cursorIndexOfDate)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getLong(_cursorIndexOfDate);
            }
            final Date _tmpDate;
            _tmpDate = __dateConverter.fromTimestamp(_tmp);
            _result = new PhoneNumber(_tmpMsisdn,_tmpOperator,_tmpDate);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // As in getAll, the bound query must outlive every recompute, so it is released only on
      // collection.
      @Override
      protected void finalize() {
        _statement.release();
      }
    }.getLiveData();
  }

  @Override
  public PhoneNumber getOneSync(String msisdn) {
    final String _sql = "SELECT * FROM phone_number WHERE msisdn = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (msisdn == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, msisdn);
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfMsisdn = _cursor.getColumnIndexOrThrow("msisdn");
      final int _cursorIndexOfOperator = _cursor.getColumnIndexOrThrow("operator");
      final int _cursorIndexOfDate = _cursor.getColumnIndexOrThrow("date");
      final PhoneNumber _result;
      // Returns null when no row has this msisdn.
      if(_cursor.moveToFirst()) {
        final String _tmpMsisdn;
        _tmpMsisdn = _cursor.getString(_cursorIndexOfMsisdn);
        final String _tmpOperator;
        _tmpOperator = _cursor.getString(_cursorIndexOfOperator);
        final Long _tmp;
        if (_cursor.isNull(_cursorIndexOfDate)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getLong(_cursorIndexOfDate);
        }
        final Date _tmpDate;
        _tmpDate = __dateConverter.fromTimestamp(_tmp);
        _result = new PhoneNumber(_tmpMsisdn,_tmpOperator,_tmpDate);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
