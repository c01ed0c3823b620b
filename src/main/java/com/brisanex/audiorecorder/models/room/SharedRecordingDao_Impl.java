/*
 * Maps SharedRecording objects to rows of the sharedRecording table and back, over the
 * RoomDatabase passed to the constructor. The constructor builds one reusable statement for each
 * write: a full-row insert that replaces on conflict, a delete and an update both keyed on uuid,
 * and a delete of the whole table. Each write method first checks that it is not inside a
 * suspending transaction, then runs its statement in its own transaction, so a failure rolls back
 * everything that call wrote. The two reads bind their parameters, run a SELECT and rebuild each
 * row column by column. They turn stored integers back into booleans and the keyMoments text back
 * into a list, using the same converter classes the writes use.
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

import com.brisanex.audiorecorder.models.KeyMoment_Model;

import java.util.ArrayList;
import java.util.List;

public final class SharedRecordingDao_Impl implements SharedRecordingDao {
  /**
   * Database that every adapter and query runs against; it also supplies the transaction each
   * method opens.
   */
  private final RoomDatabase __db;

  /**
   * Holds the insert statement; bind fills it from one object, and insert runs it once for each
   * object given.
   */
  private final EntityInsertionAdapter<SharedRecording> __insertionAdapterOfSharedRecording;

  /**
   * Deletes one row matched by uuid; the object's other fields play no part.
   */
  private final EntityDeletionOrUpdateAdapter<SharedRecording> __deletionAdapterOfSharedRecording;

  /**
   * Overwrites all 18 columns of the row whose uuid matches the object's uuid.
   */
  private final EntityDeletionOrUpdateAdapter<SharedRecording> __updateAdapterOfSharedRecording;

  /**
   * Shared statement for deleteAll, acquired and released around each use so it can be reused.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  /**
   * Builds all adapters and the shared statement up front; none of them runs SQL until a method
   * uses it.
   */
  public SharedRecordingDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfSharedRecording = new EntityInsertionAdapter<SharedRecording>(__db) {
      @Override
      public String createQuery() {
        // The column order here fixes the parameter numbers in bind below, so adding or reordering
        // a column means renumbering every bind call after it. OR REPLACE means a stored row that
        // conflicts with the new one on a unique key is removed and the new row is written in its
        // place, instead of the insert failing.
        return "INSERT OR REPLACE INTO `sharedRecording` (`uuid`,`title`,`ownerId`,`ownerName`,`ownerPhotoUrl`,`downloadLocation`,`storageRef`,`date`,`description`,`duration`,`place`,`shareLink`,`likeCount`,`commentCount`,`hasUpdate`,`keyMoments`,`subscribedToNotifications`,`notificationsMuted`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, SharedRecording value) {
        if (value.uuid == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.uuid);
        }
        if (value.title == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.title);
        }
        if (value.ownerId == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.ownerId);
        }
        if (value.ownerName == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.ownerName);
        }
        if (value.ownerPhotoUrl == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.ownerPhotoUrl);
        }
        if (value.downloadLocation == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.downloadLocation);
        }
        if (value.storageRef == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.storageRef);
        }
        if (value.date == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.date);
        }
        if (value.description == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.description);
        }
        // duration, likeCount and commentCount are primitive ints, so they are never null and are
        // bound directly as longs.
        stmt.bindLong(10, value.duration);
        if (value.place == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.place);
        }
        if (value.shareLink == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, value.shareLink);
        }
        stmt.bindLong(13, value.likeCount);
        stmt.bindLong(14, value.commentCount);
        final int _tmp;
        // Booleans are stored as integers produced by BooleanTypeConverter; the reads turn them
        // back with its toBoolean.
        _tmp = BooleanTypeConverter.fromBoolean(value.hasUpdate);
        stmt.bindLong(15, _tmp);
        final String _tmp_1;
        // The keyMoments list is stored as one text value; if the converter returns null, the
        // column is stored as NULL.
        _tmp_1 = KeyMomentConverter.keyMomentListToString(value.keyMoments);
        if (_tmp_1 == null) {
          stmt.bindNull(16);
        } else {
          stmt.bindString(16, _tmp_1);
        }
        final int _tmp_2;
        _tmp_2 = BooleanTypeConverter.fromBoolean(value.subscribedToNotifications);
        stmt.bindLong(17, _tmp_2);
        final int _tmp_3;
        _tmp_3 = BooleanTypeConverter.fromBoolean(value.notificationsMuted);
        stmt.bindLong(18, _tmp_3);
      }
    };
    this.__deletionAdapterOfSharedRecording = new EntityDeletionOrUpdateAdapter<SharedRecording>(__db) {
      @Override
      public String createQuery() {
        // A null uuid binds NULL, and uuid = NULL is never true in SQL, so such an object deletes
        // nothing.
        return "DELETE FROM `sharedRecording` WHERE `uuid` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, SharedRecording value) {
        if (value.uuid == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.uuid);
        }
      }
    };
    this.__updateAdapterOfSharedRecording = new EntityDeletionOrUpdateAdapter<SharedRecording>(__db) {
      @Override
      public String createQuery() {
        // uuid appears in both SET and WHERE and both take the same value, so an update never
        // changes a row's uuid. If no row has that uuid, nothing changes. OR ABORT makes a
        // constraint violation throw, which leaves the surrounding transaction unmarked so it
        // rolls back.
        return "UPDATE OR ABORT `sharedRecording` SET `uuid` = ?,`title` = ?,`ownerId` = ?,`ownerName` = ?,`ownerPhotoUrl` = ?,`downloadLocation` = ?,`storageRef` = ?,`date` = ?,`description` = ?,`duration` = ?,`place` = ?,`shareLink` = ?,`likeCount` = ?,`commentCount` = ?,`hasUpdate` = ?,`keyMoments` = ?,`subscribedToNotifications` = ?,`notificationsMuted` = ? WHERE `uuid` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, SharedRecording value) {
        // Parameters 1 to 18 are filled exactly as in the insert's bind; keep the two in step
        // whenever columns change.
        if (value.uuid == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.uuid);
        }
        if (value.title == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.title);
        }
        if (value.ownerId == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.ownerId);
        }
        if (value.ownerName == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.ownerName);
        }
        if (value.ownerPhotoUrl == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.ownerPhotoUrl);
        }
        if (value.downloadLocation == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.downloadLocation);
        }
        if (value.storageRef == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.storageRef);
        }
        if (value.date == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.date);
        }
        if (value.description == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.description);
        }
        stmt.bindLong(10, value.duration);
        if (value.place == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.place);
        }
        if (value.shareLink == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, value.shareLink);
        }
        stmt.bindLong(13, value.likeCount);
        stmt.bindLong(14, value.commentCount);
        final int _tmp;
        _tmp = BooleanTypeConverter.fromBoolean(value.hasUpdate);
        stmt.bindLong(15, _tmp);
        final String _tmp_1;
        _tmp_1 = KeyMomentConverter.keyMomentListToString(value.keyMoments);
        if (_tmp_1 == null) {
          stmt.bindNull(16);
        } else {
          stmt.bindString(16, _tmp_1);
        }
        final int _tmp_2;
        _tmp_2 = BooleanTypeConverter.fromBoolean(value.subscribedToNotifications);
        stmt.bindLong(17, _tmp_2);
        final int _tmp_3;
        _tmp_3 = BooleanTypeConverter.fromBoolean(value.notificationsMuted);
        stmt.bindLong(18, _tmp_3);
        // Parameter 19 is the WHERE uuid and must stay last to match the query.
        if (value.uuid == null) {
          stmt.bindNull(19);
        } else {
          stmt.bindString(19, value.uuid);
        }
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // There is no WHERE clause, so this removes every row in the table.
        final String _query = "DELETE FROM sharedRecording";
        return _query;
      }
    };
  }

  @Override
  public void insert(final SharedRecording recording) {
    // The transaction is marked successful only after the insert returns; if it throws,
    // endTransaction in finally rolls it back.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfSharedRecording.insert(recording);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insertAll(final List<SharedRecording> recordings) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The whole list is written in one transaction, so one failing element also undoes the rows
      // written before it: for a list of three whose third insert throws, none of the three
      // remain.
      __insertionAdapterOfSharedRecording.insert(recordings);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final SharedRecording recording) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handle binds the object's uuid and runs the delete inside this transaction.
      __deletionAdapterOfSharedRecording.handle(recording);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final SharedRecording recording) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The row is matched by uuid only, and every stored column is replaced by the object's
      // current values.
      __updateAdapterOfSharedRecording.handle(recording);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    // The statement is acquired before the transaction and released in finally after it ends, so
    // it goes back to the pool even when the delete throws.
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
  public List<SharedRecording> getAll() {
    // SQLite matches table names without regard to case, so sharedrecording reaches the same table
    // as `sharedRecording`.
    final String _sql = "SELECT * FROM sharedrecording";
    // The query takes 0 arguments; the query object comes from a pool and is released in finally.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Each column index is looked up by name once, before the loop; a missing column throws here
      // rather than partway through a row.
      final int _cursorIndexOfUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "uuid");
      final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
      final int _cursorIndexOfOwnerId = CursorUtil.getColumnIndexOrThrow(_cursor, "ownerId");
      final int _cursorIndexOfOwnerName = CursorUtil.getColumnIndexOrThrow(_cursor, "ownerName");
      final int _cursorIndexOfOwnerPhotoUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "ownerPhotoUrl");
      final int _cursorIndexOfDownloadLocation = CursorUtil.getColumnIndexOrThrow(_cursor, "downloadLocation");
      final int _cursorIndexOfStorageRef = CursorUtil.getColumnIndexOrThrow(_cursor, "storageRef");
      final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
      final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
      final int _cursorIndexOfDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "duration");
      final int _cursorIndexOfPlace = CursorUtil.getColumnIndexOrThrow(_cursor, "place");
      final int _cursorIndexOfShareLink = CursorUtil.getColumnIndexOrThrow(_cursor, "shareLink");
      final int _cursorIndexOfLikeCount = CursorUtil.getColumnIndexOrThrow(_cursor, "likeCount");
      final int _cursorIndexOfCommentCount = CursorUtil.getColumnIndexOrThrow(_cursor, "commentCount");
      final int _cursorIndexOfHasUpdate = CursorUtil.getColumnIndexOrThrow(_cursor, "hasUpdate");
      final int _cursorIndexOfKeyMoments = CursorUtil.getColumnIndexOrThrow(_cursor, "keyMoments");
      final int _cursorIndexOfSubscribedToNotifications = CursorUtil.getColumnIndexOrThrow(_cursor, "subscribedToNotifications");
      final int _cursorIndexOfNotificationsMuted = CursorUtil.getColumnIndexOrThrow(_cursor, "notificationsMuted");
      // The list is sized to the row count, so it does not grow while it is filled.
      final List<SharedRecording> _result = new ArrayList<SharedRecording>(_cursor.getCount());
      // moveToNext starts before the first row, so each pass reads one row; an empty table returns
      // an empty list, not null.
      while (_cursor.moveToNext()) {
        final SharedRecording _item;
        final String _tmpUuid;
        _tmpUuid = _cursor.getString(_cursorIndexOfUuid);
        final String _tmpTitle;
        _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
        final String _tmpOwnerId;
        _tmpOwnerId = _cursor.getString(_cursorIndexOfOwnerId);
        final String _tmpOwnerName;
        _tmpOwnerName = _cursor.getString(_cursorIndexOfOwnerName);
        final String _tmpOwnerPhotoUrl;
        _tmpOwnerPhotoUrl = _cursor.getString(_cursorIndexOfOwnerPhotoUrl);
        final String _tmpDownloadLocation;
        _tmpDownloadLocation = _cursor.getString(_cursorIndexOfDownloadLocation);
        final String _tmpStorageRef;
        _tmpStorageRef = _cursor.getString(_cursorIndexOfStorageRef);
        final String _tmpDate;
        _tmpDate = _cursor.getString(_cursorIndexOfDate);
        final String _tmpDescription;
        _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
        final int _tmpDuration;
        _tmpDuration = _cursor.getInt(_cursorIndexOfDuration);
        final String _tmpPlace;
        _tmpPlace = _cursor.getString(_cursorIndexOfPlace);
        final String _tmpShareLink;
        _tmpShareLink = _cursor.getString(_cursorIndexOfShareLink);
        final int _tmpLikeCount;
        _tmpLikeCount = _cursor.getInt(_cursorIndexOfLikeCount);
        final int _tmpCommentCount;
        _tmpCommentCount = _cursor.getInt(_cursorIndexOfCommentCount);
        final boolean _tmpHasUpdate;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfHasUpdate);
        // The stored integer becomes a boolean through BooleanTypeConverter, undoing the
        // fromBoolean call in bind.
        _tmpHasUpdate = BooleanTypeConverter.toBoolean(_tmp);
        final ArrayList<KeyMoment_Model> _tmpKeyMoments;
        final String _tmp_1;
        _tmp_1 = _cursor.getString(_cursorIndexOfKeyMoments);
        // The keyMoments text is parsed back into a list; whatever getString returns, including
        // null for a NULL column, is passed to the converter unchanged.
        _tmpKeyMoments = KeyMomentConverter.stringtoKeyMomentList(_tmp_1);
        final boolean _tmpSubscribedToNotifications;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfSubscribedToNotifications);
        _tmpSubscribedToNotifications = BooleanTypeConverter.toBoolean(_tmp_2);
        final boolean _tmpNotificationsMuted;
        final int _tmp_3;
        _tmp_3 = _cursor.getInt(_cursorIndexOfNotificationsMuted);
        _tmpNotificationsMuted = BooleanTypeConverter.toBoolean(_tmp_3);
        // Arguments must follow the order of SharedRecording's constructor parameters; swapping
        // two String columns here would still compile but would mix up fields.
        _item = new SharedRecording(_tmpUuid,_tmpTitle,_tmpOwnerId,_tmpOwnerName,_tmpOwnerPhotoUrl,_tmpDownloadLocation,_tmpStorageRef,_tmpDate,_tmpDescription,_tmpDuration,_tmpPlace,_tmpShareLink,_tmpLikeCount,_tmpCommentCount,_tmpHasUpdate,_tmpKeyMoments,_tmpSubscribedToNotifications,_tmpNotificationsMuted);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed and the pooled query released even if reading a column throws.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public SharedRecording findById(final String uid) {
    // LIKE is used rather than =. SQLite's LIKE ignores ASCII case and treats % and _ in uid as
    // wildcards, so "abc" matches a stored "ABC" and "a_c" matches "abc". LIMIT 1 returns at most
    // one row; when several rows match and there is no ORDER BY, which row comes back is not
    // fixed.
    final String _sql = "SELECT * FROM sharedrecording WHERE uuid LIKE ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null uid binds NULL, and uuid LIKE NULL is never true, so the method returns null.
    if (uid == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, uid);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "uuid");
      final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
      final int _cursorIndexOfOwnerId = CursorUtil.getColumnIndexOrThrow(_cursor, "ownerId");
      final int _cursorIndexOfOwnerName = CursorUtil.getColumnIndexOrThrow(_cursor, "ownerName");
      final int _cursorIndexOfOwnerPhotoUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "ownerPhotoUrl");
      final int _cursorIndexOfDownloadLocation = CursorUtil.getColumnIndexOrThrow(_cursor, "downloadLocation");
      final int _cursorIndexOfStorageRef = CursorUtil.getColumnIndexOrThrow(_cursor, "storageRef");
      final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
      final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
      final int _cursorIndexOfDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "duration");
      final int _cursorIndexOfPlace = CursorUtil.getColumnIndexOrThrow(_cursor, "place");
      final int _cursorIndexOfShareLink = CursorUtil.getColumnIndexOrThrow(_cursor, "shareLink");
      final int _cursorIndexOfLikeCount = CursorUtil.getColumnIndexOrThrow(_cursor, "likeCount");
      final int _cursorIndexOfCommentCount = CursorUtil.getColumnIndexOrThrow(_cursor, "commentCount");
      final int _cursorIndexOfHasUpdate = CursorUtil.getColumnIndexOrThrow(_cursor, "hasUpdate");
      final int _cursorIndexOfKeyMoments = CursorUtil.getColumnIndexOrThrow(_cursor, "keyMoments");
      final int _cursorIndexOfSubscribedToNotifications = CursorUtil.getColumnIndexOrThrow(_cursor, "subscribedToNotifications");
      final int _cursorIndexOfNotificationsMuted = CursorUtil.getColumnIndexOrThrow(_cursor, "notificationsMuted");
      final SharedRecording _result;
      // moveToFirst is false when nothing matched, which leads to the null result below.
      if (_cursor.moveToFirst()) {
        final String _tmpUuid;
        _tmpUuid = _cursor.getString(_cursorIndexOfUuid);
        final String _tmpTitle;
        _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
        final String _tmpOwnerId;
        _tmpOwnerId = _cursor.getString(_cursorIndexOfOwnerId);
        final String _tmpOwnerName;
        _tmpOwnerName = _cursor.getString(_cursorIndexOfOwnerName);
        final String _tmpOwnerPhotoUrl;
        _tmpOwnerPhotoUrl = _cursor.getString(_cursorIndexOfOwnerPhotoUrl);
        final String _tmpDownloadLocation;
        _tmpDownloadLocation = _cursor.getString(_cursorIndexOfDownloadLocation);
        final String _tmpStorageRef;
        _tmpStorageRef = _cursor.getString(_cursorIndexOfStorageRef);
        final String _tmpDate;
        _tmpDate = _cursor.getString(_cursorIndexOfDate);
        final String _tmpDescription;
        _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
        final int _tmpDuration;
        _tmpDuration = _cursor.getInt(_cursorIndexOfDuration);
        final String _tmpPlace;
        _tmpPlace = _cursor.getString(_cursorIndexOfPlace);
        final String _tmpShareLink;
        _tmpShareLink = _cursor.getString(_cursorIndexOfShareLink);
        final int _tmpLikeCount;
        _tmpLikeCount = _cursor.getInt(_cursorIndexOfLikeCount);
        final int _tmpCommentCount;
        _tmpCommentCount = _cursor.getInt(_cursorIndexOfCommentCount);
        final boolean _tmpHasUpdate;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfHasUpdate);
        _tmpHasUpdate = BooleanTypeConverter.toBoolean(_tmp);
        final ArrayList<KeyMoment_Model> _tmpKeyMoments;
        final String _tmp_1;
        _tmp_1 = _cursor.getString(_cursorIndexOfKeyMoments);
        _tmpKeyMoments = KeyMomentConverter.stringtoKeyMomentList(_tmp_1);
        final boolean _tmpSubscribedToNotifications;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfSubscribedToNotifications);
        _tmpSubscribedToNotifications = BooleanTypeConverter.toBoolean(_tmp_2);
        final boolean _tmpNotificationsMuted;
        final int _tmp_3;
        _tmp_3 = _cursor.getInt(_cursorIndexOfNotificationsMuted);
        _tmpNotificationsMuted = BooleanTypeConverter.toBoolean(_tmp_3);
        _result = new SharedRecording(_tmpUuid,_tmpTitle,_tmpOwnerId,_tmpOwnerName,_tmpOwnerPhotoUrl,_tmpDownloadLocation,_tmpStorageRef,_tmpDate,_tmpDescription,_tmpDuration,_tmpPlace,_tmpShareLink,_tmpLikeCount,_tmpCommentCount,_tmpHasUpdate,_tmpKeyMoments,_tmpSubscribedToNotifications,_tmpNotificationsMuted);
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
