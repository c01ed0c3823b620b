/*
 * Stores AlbumLocalState objects in the albumLocalState SQLite table through a RoomDatabase. The
 * constructor builds four reusable statement wrappers, one each for insert, delete, update and
 * delete-all. The write methods run these inside a transaction that is committed only when the
 * statement finishes without throwing. The two read methods map cursor rows back into new objects.
 * The HashSet of recording ids is kept in one text column and converted both ways by
 * StringHashSetConverter.
 */
package com.brisanex.audiorecorder.models.room;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class AlbumLocalStateDao_Impl implements AlbumLocalStateDao {
  // Every statement and query runs against this database, and its transaction calls wrap each
  // write.
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<AlbumLocalState> __insertionAdapterOfAlbumLocalState;

  private final EntityDeletionOrUpdateAdapter<AlbumLocalState> __deletionAdapterOfAlbumLocalState;

  private final EntityDeletionOrUpdateAdapter<AlbumLocalState> __updateAdapterOfAlbumLocalState;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public AlbumLocalStateDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    // OR REPLACE means that when a new row clashes with an existing one on a unique constraint,
    // the old row is overwritten instead of the insert failing.
    this.__insertionAdapterOfAlbumLocalState = new EntityInsertionAdapter<AlbumLocalState>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `albumLocalState` (`uuid`,`lastCheckedRecordingsCount`,`lastCheckedCommentsCount`,`lastCheckedLikesCount`,`recordingIds`) VALUES (?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, AlbumLocalState value) {
        // Parameters are 1-based and follow the column order of the query above; a null uuid goes
        // through bindNull instead of bindString.
        if (value.uuid == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.uuid);
        }
        // The int counters are widened to long for binding, which never changes their value.
        stmt.bindLong(2, value.lastCheckedRecordingsCount);
        stmt.bindLong(3, value.lastCheckedCommentsCount);
        stmt.bindLong(4, value.lastCheckedLikesCount);
        final String _tmp;
        // The set is flattened to a single string for column 5; if the converter returns null, SQL
        // NULL is stored.
        _tmp = StringHashSetConverter.fromStringHashSet(value.recordingIds);
        if (_tmp == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, _tmp);
        }
      }
    };
    this.__deletionAdapterOfAlbumLocalState = new EntityDeletionOrUpdateAdapter<AlbumLocalState>(__db) {
      @Override
      public String createQuery() {
        // Only the uuid picks the row, so the other fields of the passed object are ignored; a
        // null uuid deletes nothing because = NULL is never true in SQL.
        return "DELETE FROM `albumLocalState` WHERE `uuid` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, AlbumLocalState value) {
        if (value.uuid == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.uuid);
        }
      }
    };
    this.__updateAdapterOfAlbumLocalState = new EntityDeletionOrUpdateAdapter<AlbumLocalState>(__db) {
      @Override
      public String createQuery() {
        // OR ABORT makes a constraint violation throw, which skips setTransactionSuccessful in
        // update and so rolls the transaction back.
        return "UPDATE OR ABORT `albumLocalState` SET `uuid` = ?,`lastCheckedRecordingsCount` = ?,`lastCheckedCommentsCount` = ?,`lastCheckedLikesCount` = ?,`recordingIds` = ? WHERE `uuid` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, AlbumLocalState value) {
        // uuid is bound twice: position 1 writes the key column back with its own value and
        // position 6 selects the row, so an update never moves a row to another uuid. A state with
        // no stored row changes nothing.
        if (value.uuid == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.uuid);
        }
        stmt.bindLong(2, value.lastCheckedRecordingsCount);
        stmt.bindLong(3, value.lastCheckedCommentsCount);
        stmt.bindLong(4, value.lastCheckedLikesCount);
        final String _tmp;
        _tmp = StringHashSetConverter.fromStringHashSet(value.recordingIds);
        if (_tmp == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, _tmp);
        }
        if (value.uuid == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.uuid);
        }
      }
    };
    // One compiled statement reused across deleteAll calls; acquire hands it out and release
    // returns it.
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // SQLite table names ignore case, so this names the same table as the backquoted
        // albumLocalState in the other statements.
        final String _query = "DELETE FROM AlbumLocalState";
        return _query;
      }
    };
  }

  @Override
  public void insert(AlbumLocalState albumLocalState) {
    __db.assertNotSuspendingTransaction();
    // The commit happens only if setTransactionSuccessful is reached; an exception from the insert
    // skips it, and endTransaction in finally then rolls back.
    __db.beginTransaction();
    try {
      __insertionAdapterOfAlbumLocalState.insert(albumLocalState);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insertAll(List<AlbumLocalState> albumLocalStates) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The whole list goes in under one transaction, so if any item throws, none of the list is
      // kept.
      __insertionAdapterOfAlbumLocalState.insert(albumLocalStates);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(AlbumLocalState albumLocalState) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handle runs the DELETE for this one object; a uuid with no matching row deletes nothing
      // and raises no error.
      __deletionAdapterOfAlbumLocalState.handle(albumLocalState);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(AlbumLocalState albumLocalState) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Same commit-or-roll-back pattern as insert, around a single UPDATE keyed by uuid.
      __updateAdapterOfAlbumLocalState.handle(albumLocalState);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    // The statement is acquired before the transaction and released only after endTransaction, so
    // it goes back for reuse even when the delete throws.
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
  public List<AlbumLocalState> getAll() {
    final String _sql = "SELECT * FROM AlbumLocalState";
    // Query with no bound arguments; it is released in finally together with the cursor.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column positions are looked up by name once, before the loop; a missing column throws
      // instead of letting the loop read the wrong field.
      final int _cursorIndexOfUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "uuid");
      final int _cursorIndexOfLastCheckedRecordingsCount = CursorUtil.getColumnIndexOrThrow(_cursor, "lastCheckedRecordingsCount");
      final int _cursorIndexOfLastCheckedCommentsCount = CursorUtil.getColumnIndexOrThrow(_cursor, "lastCheckedCommentsCount");
      final int _cursorIndexOfLastCheckedLikesCount = CursorUtil.getColumnIndexOrThrow(_cursor, "lastCheckedLikesCount");
      final int _cursorIndexOfRecordingIds = CursorUtil.getColumnIndexOrThrow(_cursor, "recordingIds");
      // The list is sized to the row count up front; an empty table yields an empty list, never
      // null.
      final List<AlbumLocalState> _result = new ArrayList<AlbumLocalState>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final AlbumLocalState _item;
        _item = new AlbumLocalState();
        if (_cursor.isNull(_cursorIndexOfUuid)) {
          _item.uuid = null;
        } else {
          _item.uuid = _cursor.getString(_cursorIndexOfUuid);
        }
        _item.lastCheckedRecordingsCount = _cursor.getInt(_cursorIndexOfLastCheckedRecordingsCount);
        _item.lastCheckedCommentsCount = _cursor.getInt(_cursorIndexOfLastCheckedCommentsCount);
        _item.lastCheckedLikesCount = _cursor.getInt(_cursorIndexOfLastCheckedLikesCount);
        final String _tmp;
        // A NULL column reaches the converter as null, so for such a row the set becomes whatever
        // toStringHashSet returns for null.
        if (_cursor.isNull(_cursorIndexOfRecordingIds)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getString(_cursorIndexOfRecordingIds);
        }
        _item.recordingIds = StringHashSetConverter.toStringHashSet(_tmp);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public AlbumLocalState findById(String uuid) {
    // LIKE rather than = makes the argument a pattern: % and _ in it act as wildcards, and by
    // SQLite default ASCII letters match without regard to case, so ABC finds a row stored as abc.
    // LIMIT 1 keeps only the first match.
    final String _sql = "SELECT * FROM AlbumLocalState WHERE uuid LIKE ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null uuid binds NULL, and LIKE NULL is never true, so the method then returns null.
    if (uuid == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, uuid);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "uuid");
      final int _cursorIndexOfLastCheckedRecordingsCount = CursorUtil.getColumnIndexOrThrow(_cursor, "lastCheckedRecordingsCount");
      final int _cursorIndexOfLastCheckedCommentsCount = CursorUtil.getColumnIndexOrThrow(_cursor, "lastCheckedCommentsCount");
      final int _cursorIndexOfLastCheckedLikesCount = CursorUtil.getColumnIndexOrThrow(_cursor, "lastCheckedLikesCount");
      final int _cursorIndexOfRecordingIds = CursorUtil.getColumnIndexOrThrow(_cursor, "recordingIds");
      final AlbumLocalState _result;
      // moveToFirst is false when nothing matched, so the method returns null rather than an empty
      // object.
      if(_cursor.moveToFirst()) {
        _result = new AlbumLocalState();
        if (_cursor.isNull(_cursorIndexOfUuid)) {
          _result.uuid = null;
        } else {
          _result.uuid = _cursor.getString(_cursorIndexOfUuid);
        }
        _result.lastCheckedRecordingsCount = _cursor.getInt(_cursorIndexOfLastCheckedRecordingsCount);
        _result.lastCheckedCommentsCount = _cursor.getInt(_cursorIndexOfLastCheckedCommentsCount);
        _result.lastCheckedLikesCount = _cursor.getInt(_cursorIndexOfLastCheckedLikesCount);
        final String _tmp;
        if (_cursor.isNull(_cursorIndexOfRecordingIds)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getString(_cursorIndexOfRecordingIds);
        }
        _result.recordingIds = StringHashSetConverter.toStringHashSet(_tmp);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      // The cursor is closed and the query released on every path, including when a column lookup
      // throws.
      _cursor.close();
      _statement.release();
    }
  }
}
