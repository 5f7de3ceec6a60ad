/*
 * Reads and writes Parameter rows in the parameter table, running every write inside a database
 * transaction. Writes go through an insertion adapter, an update adapter or one of two shared
 * delete statements. bindParameter fills the key, value and type placeholders for both adapters,
 * and readParameter turns a cursor row back into a Parameter. The Sync methods run their query at
 * once and release it. getAll and getOne instead return LiveData that re-runs the query whenever
 * the invalidation tracker reports a change to parameter.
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
import java.util.List;
import java.util.Set;

/**
 * Data access for the parameter table. The type column holds Parameter.Type's code, converted by
 * ParameterTypeConverter.
 */
@SuppressWarnings("unchecked")
public class ParameterDao_Impl implements ParameterDao {
  /**
   * Used for transactions, queries and invalidation observers.
   */
  private final RoomDatabase __db;

  private final EntityInsertionAdapter __insertionAdapterOfParameter;

  /**
   * Shared by bindParameter, which calls toInt, and readParameter, which calls fromInt.
   */
  private final ParameterTypeConverter __parameterTypeConverter = new ParameterTypeConverter();

  private final EntityDeletionOrUpdateAdapter __updateAdapterOfParameter;

  /**
   * A shared statement is compiled once and reused, so every acquire must be paired with a
   * release; deleteOne and deleteAll do that in finally blocks.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteOne;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public ParameterDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfParameter = new EntityInsertionAdapter<Parameter>(__db) {
      @Override
      public String createQuery() {
        // OR REPLACE makes inserting a key that already exists overwrite that row instead of
        // failing on the primary key.
        return "INSERT OR REPLACE INTO `parameter`(`key`,`value`,`type`) VALUES (?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Parameter value) {
        bindParameter(stmt, value);
      }
    };
    this.__updateAdapterOfParameter = new EntityDeletionOrUpdateAdapter<Parameter>(__db) {
      @Override
      public String createQuery() {
        // Placeholders 1 and 4 both get the entity's key, so the row is found by its own key and
        // SET key = ? leaves that key unchanged.
        return "UPDATE OR REPLACE `parameter` SET `key` = ?,`value` = ?,`type` = ? WHERE `key` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Parameter value) {
        bindParameter(stmt, value);
        if (value.getKey() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getKey());
        }
      }
    };
    this.__preparedStmtOfDeleteOne = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE from parameter where key = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE from parameter";
        return _query;
      }
    };
  }

  /**
   * Fills placeholders 1 to 3 in column order, binding SQL NULL wherever the key, the value or the
   * converted type is null.
   */
  private void bindParameter(SupportSQLiteStatement stmt, Parameter value) {
    if (value.getKey() == null) {
      stmt.bindNull(1);
    } else {
      stmt.bindString(1, value.getKey());
    }
    if (value.getValue() == null) {
      stmt.bindNull(2);
    } else {
      stmt.bindString(2, value.getValue());
    }
    final Integer _tmp;
    // toInt returns a boxed Integer that may be null, so it is checked before bindLong.
    _tmp = __parameterTypeConverter.toInt(value.getType());
    if (_tmp == null) {
      stmt.bindNull(3);
    } else {
      stmt.bindLong(3, _tmp);
    }
  }

  /**
   * Columns are looked up by name, so any SELECT * over parameter works whatever the column order;
   * getColumnIndexOrThrow throws if a column is missing.
   */
  private Parameter readParameter(Cursor _cursor) {
    final String _tmpKey;
    _tmpKey = _cursor.getString(_cursor.getColumnIndexOrThrow("key"));
    final String _tmpValue;
    _tmpValue = _cursor.getString(_cursor.getColumnIndexOrThrow("value"));
    final int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("type");
    final Integer _tmp;
    // A NULL type reaches fromInt as null rather than as the 0 that getInt would give.
    if (_cursor.isNull(_cursorIndexOfType)) {
      _tmp = null;
    } else {
      _tmp = _cursor.getInt(_cursorIndexOfType);
    }
    return new Parameter(_tmpKey, _tmpValue, __parameterTypeConverter.fromInt(_tmp));
  }

  /**
   * Builds one Parameter per row; an empty table gives an empty list. The cursor is closed even if
   * reading throws, but releasing the query is left to the caller.
   */
  private List<Parameter> readAll(RoomSQLiteQuery _statement) {
    final Cursor _cursor = __db.query(_statement);
    try {
      final List<Parameter> _result = new ArrayList<Parameter>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        _result.add(readParameter(_cursor));
      }
      return _result;
    } finally {
      _cursor.close();
    }
  }

  /**
   * Reads only the first row and returns null when there is none; key is the primary key, so
   * queryByKey matches at most one row.
   */
  private Parameter readOne(RoomSQLiteQuery _statement) {
    final Cursor _cursor = __db.query(_statement);
    try {
      return _cursor.moveToFirst() ? readParameter(_cursor) : null;
    } finally {
      _cursor.close();
    }
  }

  /**
   * The caller owns the returned query and must release it: getOneSync does so in finally, and
   * getOne from its LiveData's finalize.
   */
  private RoomSQLiteQuery queryByKey(String key) {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM parameter WHERE key = ?", 1);
    if (key == null) {
      _statement.bindNull(1);
    } else {
      _statement.bindString(1, key);
    }
    return _statement;
  }

  @Override
  public void insert(Parameter parameter) {
    // Wraps the single insert in a transaction, so it commits as one unit.
    __db.beginTransaction();
    try {
      __insertionAdapterOfParameter.insert(parameter);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void updateOne(Parameter parameter) {
    __db.beginTransaction();
    try {
      // handle binds the entity and runs the update; when no row has that key, nothing changes.
      __updateAdapterOfParameter.handle(parameter);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteOne(String key) {
    // The statement is acquired before the transaction and released in finally after it ends, so a
    // failed bind or execute still hands it back.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteOne.acquire();
    __db.beginTransaction();
    try {
      if (key == null) {
        _stmt.bindNull(1);
      } else {
        _stmt.bindString(1, key);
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
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  @Override
  public LiveData<List<Parameter>> getAll() {
    // Built once per call and kept by the LiveData for every recompute; it is released only when
    // the ComputableLiveData is finalized.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * from parameter", 0);
    return new ComputableLiveData<List<Parameter>>() {
      private InvalidationTracker.Observer _observer;

      @Override
      protected List<Parameter> compute() {
        // The observer is registered on the first compute, which runs on a background executor.
        // Each later invalidation calls invalidate, which schedules another compute. The weak
        // registration lets the observer go once this LiveData is no longer referenced.
        if (_observer == null) {
          _observer = new InvalidationTracker.Observer("parameter") {
            @Override
            public void onInvalidated(@NonNull Set<String> tables) {
              invalidate();
            }
          };
          __db.getInvalidationTracker().addWeakObserver(_observer);
        }
        return readAll(_statement);
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    }.getLiveData();
  }

  @Override
  public List<Parameter> getAllSync() {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * from parameter", 0);
    try {
      return readAll(_statement);
    } finally {
      _statement.release();
    }
  }

  @Override
  public LiveData<Parameter> getOne(String key) {
    // Follows the pattern of getAll, but the key is bound once here, so the LiveData always tracks
    // that one key and emits null while no row has it.
    final RoomSQLiteQuery _statement = queryByKey(key);
    return new ComputableLiveData<Parameter>() {
      private InvalidationTracker.Observer _observer;

      @Override
      protected Parameter compute() {
        if (_observer == null) {
          _observer = new InvalidationTracker.Observer("parameter") {
            @Override
            public void onInvalidated(@NonNull Set<String> tables) {
              invalidate();
            }
          };
          __db.getInvalidationTracker().addWeakObserver(_observer);
        }
        return readOne(_statement);
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    }.getLiveData();
  }

  @Override
  public Parameter getOneSync(String key) {
    // Runs the query on the caller's thread and releases it even if reading throws.
    final RoomSQLiteQuery _statement = queryByKey(key);
    try {
      return readOne(_statement);
    } finally {
      _statement.release();
    }
  }
}
