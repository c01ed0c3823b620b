/*
 * Stores Recording objects in the recording table of a Room database and reads them back. The
 * constructor builds four reusable statements against one RoomDatabase: an insert-or-replace, a
 * delete by uuid, an update keyed by uuid and a delete-all. Each write method runs its statement
 * in its own transaction, which commits only if the statement returns normally and otherwise rolls
 * back. The two read methods map each row to a Recording column by column. They turn stored 0/1
 * integers back into booleans and pass the geoLocation and keyMoments text through their
 * converters.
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
import com.google.firebase.firestore.GeoPoint;

import java.util.ArrayList;
import java.util.List;

/**
 * Every adapter and the shared statement is built against the single database passed to the
 * constructor, so an instance works only with that database.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class RecordingDao_Impl implements RecordingDao {
  // Opens every transaction and query in this class, and is the same database the adapters below
  // were built against.
  private final RoomDatabase __db;

  // Writes all 19 columns; with OR REPLACE, a row that conflicts on a unique or primary key is
  // removed and the new one inserted instead of the insert failing.
  private final EntityInsertionAdapter<Recording> __insertionAdapterOfRecording;

  // Matches rows on uuid alone, so every other field of the Recording passed in is ignored when
  // deleting.
  private final EntityDeletionOrUpdateAdapter<Recording> __deletionAdapterOfRecording;

  // Rewrites every column of the row whose uuid matches; OR ABORT makes a constraint violation
  // throw, and the surrounding transaction then rolls back.
  private final EntityDeletionOrUpdateAdapter<Recording> __updateAdapterOfRecording;

  // A single DELETE statement reused across calls; each acquire must be paired with a release.
  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  // Only builds the statement objects; in each bind method the index passed to bindX must match
  // the placeholder position in that adapter's SQL text.
  public RecordingDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfRecording = new EntityInsertionAdapter<Recording>(__db) {
      @Override
      public String createQuery() {
        // Placeholder order here fixes the bind indexes below: uuid is 1, geoLocation 3,
        // colorTheme 11 and keyMoments 19.
        return "INSERT OR REPLACE INTO `recording` (`uuid`,`title`,`geoLocation`,`place`,`description`,`duration`,`localLocation`,`downloadLocation`,`storageRef`,`date`,`colorTheme`,`isDarkTheme`,`isDemoRecording`,`shareLink`,`shareDocumentId`,`isSyncedToFirestore`,`isUploadedToStorage`,`syncState`,`keyMoments`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Recording value) {
        // Each nullable String goes through bindNull when null and bindString otherwise, so a
        // missing value is stored as SQL NULL rather than passed as null to bindString.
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
        // geoLocation is stored as whatever String the converter returns; a null from the
        // converter becomes SQL NULL in column 3.
        final String _tmp = GeoLocationConverter.fromGeoPoint(value.geoLocation);
        if (_tmp == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, _tmp);
        }
        if (value.place == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.place);
        }
        if (value.description == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.description);
        }
        // duration is a primitive int widened to long, so it needs no null branch.
        stmt.bindLong(6, value.duration);
        if (value.localLocation == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.localLocation);
        }
        if (value.downloadLocation == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.downloadLocation);
        }
        if (value.storageRef == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.storageRef);
        }
        if (value.date == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.date);
        }
        stmt.bindLong(11, value.colorTheme);
        // Booleans are stored as 1 or 0; getAll and findById read any non-zero value back as true.
        final int _tmp_1 = value.isDarkTheme ? 1 : 0;
        stmt.bindLong(12, _tmp_1);
        final int _tmp_2 = value.isDemoRecording ? 1 : 0;
        stmt.bindLong(13, _tmp_2);
        if (value.shareLink == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindString(14, value.shareLink);
        }
        if (value.shareDocumentId == null) {
          stmt.bindNull(15);
        } else {
          stmt.bindString(15, value.shareDocumentId);
        }
        final int _tmp_3 = value.isSyncedToFirestore ? 1 : 0;
        stmt.bindLong(16, _tmp_3);
        final int _tmp_4 = value.isUploadedToStorage ? 1 : 0;
        stmt.bindLong(17, _tmp_4);
        stmt.bindLong(18, value.syncState);
        // The whole key-moment list is written as one string in column 19; a null from the
        // converter is stored as SQL NULL.
        final String _tmp_5 = KeyMomentConverter.keyMomentListToString(value.keyMoments);
        if (_tmp_5 == null) {
          stmt.bindNull(19);
        } else {
          stmt.bindString(19, _tmp_5);
        }
      }
    };
    // Built the same way as the insertion adapter but binds only the key used in the WHERE clause.
    this.__deletionAdapterOfRecording = new EntityDeletionOrUpdateAdapter<Recording>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `recording` WHERE `uuid` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Recording value) {
        // A null uuid binds NULL, and since `uuid = NULL` is never true in SQL, no row is deleted
        // in that case.
        if (value.uuid == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.uuid);
        }
      }
    };
    this.__updateAdapterOfRecording = new EntityDeletionOrUpdateAdapter<Recording>(__db) {
      @Override
      public String createQuery() {
        // uuid appears twice: position 1 sets it and position 20 selects the row, and both receive
        // the same value, so update never changes a row's key. If no row has that uuid, nothing
        // changes and no error is raised.
        return "UPDATE OR ABORT `recording` SET `uuid` = ?,`title` = ?,`geoLocation` = ?,`place` = ?,`description` = ?,`duration` = ?,`localLocation` = ?,`downloadLocation` = ?,`storageRef` = ?,`date` = ?,`colorTheme` = ?,`isDarkTheme` = ?,`isDemoRecording` = ?,`shareLink` = ?,`shareDocumentId` = ?,`isSyncedToFirestore` = ?,`isUploadedToStorage` = ?,`syncState` = ?,`keyMoments` = ? WHERE `uuid` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Recording value) {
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
        final String _tmp = GeoLocationConverter.fromGeoPoint(value.geoLocation);
        if (_tmp == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, _tmp);
        }
        if (value.place == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.place);
        }
        if (value.description == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.description);
        }
        stmt.bindLong(6, value.duration);
        if (value.localLocation == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.localLocation);
        }
        if (value.downloadLocation == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.downloadLocation);
        }
        if (value.storageRef == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.storageRef);
        }
        if (value.date == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.date);
        }
        stmt.bindLong(11, value.colorTheme);
        final int _tmp_1 = value.isDarkTheme ? 1 : 0;
        stmt.bindLong(12, _tmp_1);
        final int _tmp_2 = value.isDemoRecording ? 1 : 0;
        stmt.bindLong(13, _tmp_2);
        if (value.shareLink == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindString(14, value.shareLink);
        }
        if (value.shareDocumentId == null) {
          stmt.bindNull(15);
        } else {
          stmt.bindString(15, value.shareDocumentId);
        }
        final int _tmp_3 = value.isSyncedToFirestore ? 1 : 0;
        stmt.bindLong(16, _tmp_3);
        final int _tmp_4 = value.isUploadedToStorage ? 1 : 0;
        stmt.bindLong(17, _tmp_4);
        stmt.bindLong(18, value.syncState);
        final String _tmp_5 = KeyMomentConverter.keyMomentListToString(value.keyMoments);
        if (_tmp_5 == null) {
          stmt.bindNull(19);
        } else {
          stmt.bindString(19, _tmp_5);
        }
        // Binds the WHERE parameter; as with delete, a null uuid matches no row.
        if (value.uuid == null) {
          stmt.bindNull(20);
        } else {
          stmt.bindString(20, value.uuid);
        }
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // With no WHERE clause, every row of the recording table is removed.
        final String _query = "DELETE FROM recording";
        return _query;
      }
    };
  }

  @Override
  public void insert(final Recording recording) {
    // The assertion rejects this blocking call if it is made inside a suspending transaction.
    // Without setTransactionSuccessful, endTransaction in finally rolls the insert back.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfRecording.insert(recording);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insertAll(final List<Recording> recordings) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Every element is inserted in the same transaction, so if any insert throws, none of the
      // list is kept. An empty list commits with no change.
      __insertionAdapterOfRecording.insert(recordings);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final Recording recording) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handle returns the number of rows affected, which is dropped here, so deleting a Recording
      // that is not in the table is not an error.
      __deletionAdapterOfRecording.handle(recording);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final Recording recording) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Same transaction pattern as delete; an update that matches no row completes silently.
      __updateAdapterOfRecording.handle(recording);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    // The statement is taken before the transaction starts and handed back only after
    // endTransaction in finally, so it returns to the shared slot even when the delete throws.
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
  public List<Recording> getAll() {
    final String _sql = "SELECT * FROM recording";
    // This query has no arguments, so the statement is acquired with zero bind slots; it is
    // released in finally after the cursor closes.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    // The cursor is read in place, with no copy and no cancellation signal.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Each column index is looked up by name once, before the loop; a missing column throws here
      // instead of letting the loop read the wrong column.
      final int _cursorIndexOfUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "uuid");
      final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
      final int _cursorIndexOfGeoLocation = CursorUtil.getColumnIndexOrThrow(_cursor, "geoLocation");
      final int _cursorIndexOfPlace = CursorUtil.getColumnIndexOrThrow(_cursor, "place");
      final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
      final int _cursorIndexOfDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "duration");
      final int _cursorIndexOfLocalLocation = CursorUtil.getColumnIndexOrThrow(_cursor, "localLocation");
      final int _cursorIndexOfDownloadLocation = CursorUtil.getColumnIndexOrThrow(_cursor, "downloadLocation");
      final int _cursorIndexOfStorageRef = CursorUtil.getColumnIndexOrThrow(_cursor, "storageRef");
      final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
      final int _cursorIndexOfColorTheme = CursorUtil.getColumnIndexOrThrow(_cursor, "colorTheme");
      final int _cursorIndexOfIsDarkTheme = CursorUtil.getColumnIndexOrThrow(_cursor, "isDarkTheme");
      final int _cursorIndexOfIsDemoRecording = CursorUtil.getColumnIndexOrThrow(_cursor, "isDemoRecording");
      final int _cursorIndexOfShareLink = CursorUtil.getColumnIndexOrThrow(_cursor, "shareLink");
      final int _cursorIndexOfShareDocumentId = CursorUtil.getColumnIndexOrThrow(_cursor, "shareDocumentId");
      final int _cursorIndexOfIsSyncedToFirestore = CursorUtil.getColumnIndexOrThrow(_cursor, "isSyncedToFirestore");
      final int _cursorIndexOfIsUploadedToStorage = CursorUtil.getColumnIndexOrThrow(_cursor, "isUploadedToStorage");
      final int _cursorIndexOfSyncState = CursorUtil.getColumnIndexOrThrow(_cursor, "syncState");
      final int _cursorIndexOfKeyMoments = CursorUtil.getColumnIndexOrThrow(_cursor, "keyMoments");
      // Presized to the row count; an empty table yields an empty list, never null.
      final List<Recording> _result = new ArrayList<Recording>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final Recording _item;
        final String _tmpUuid;
        _tmpUuid = _cursor.getString(_cursorIndexOfUuid);
        final String _tmpTitle;
        _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
        final GeoPoint _tmpGeoLocation;
        final String _tmp;
        // getString returns null for a NULL column, and that value is handed unchanged to the
        // converter.
        _tmp = _cursor.getString(_cursorIndexOfGeoLocation);
        _tmpGeoLocation = GeoLocationConverter.toGeoLocation(_tmp);
        final String _tmpPlace;
        _tmpPlace = _cursor.getString(_cursorIndexOfPlace);
        final String _tmpDescription;
        _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
        final int _tmpDuration;
        // Read as int to match the int field, although it was bound with bindLong.
        _tmpDuration = _cursor.getInt(_cursorIndexOfDuration);
        final String _tmpLocalLocation;
        _tmpLocalLocation = _cursor.getString(_cursorIndexOfLocalLocation);
        final String _tmpDownloadLocation;
        _tmpDownloadLocation = _cursor.getString(_cursorIndexOfDownloadLocation);
        final String _tmpStorageRef;
        _tmpStorageRef = _cursor.getString(_cursorIndexOfStorageRef);
        final String _tmpDate;
        _tmpDate = _cursor.getString(_cursorIndexOfDate);
        final boolean _tmpIsDemoRecording;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfIsDemoRecording);
        // Any non-zero value, not only 1, counts as true.
        _tmpIsDemoRecording = _tmp_1 != 0;
        final String _tmpShareLink;
        _tmpShareLink = _cursor.getString(_cursorIndexOfShareLink);
        final String _tmpShareDocumentId;
        _tmpShareDocumentId = _cursor.getString(_cursorIndexOfShareDocumentId);
        final boolean _tmpIsSyncedToFirestore;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfIsSyncedToFirestore);
        _tmpIsSyncedToFirestore = _tmp_2 != 0;
        final boolean _tmpIsUploadedToStorage;
        final int _tmp_3;
        _tmp_3 = _cursor.getInt(_cursorIndexOfIsUploadedToStorage);
        _tmpIsUploadedToStorage = _tmp_3 != 0;
        final int _tmpSyncState;
        _tmpSyncState = _cursor.getInt(_cursorIndexOfSyncState);
        final ArrayList<KeyMoment_Model> _tmpKeyMoments;
        final String _tmp_4;
        _tmp_4 = _cursor.getString(_cursorIndexOfKeyMoments);
        _tmpKeyMoments = KeyMomentConverter.stringtoKeyMomentList(_tmp_4);
        // The constructor takes 17 values in this order. colorTheme and isDarkTheme are not among
        // them, so they are set on the new object immediately after.
        _item = new Recording(_tmpUuid,_tmpTitle,_tmpGeoLocation,_tmpPlace,_tmpDescription,_tmpDuration,_tmpLocalLocation,_tmpDownloadLocation,_tmpStorageRef,_tmpDate,_tmpIsDemoRecording,_tmpShareLink,_tmpShareDocumentId,_tmpIsSyncedToFirestore,_tmpIsUploadedToStorage,_tmpSyncState,_tmpKeyMoments);
        _item.colorTheme = _cursor.getInt(_cursorIndexOfColorTheme);
        final boolean _tmpIsDarkTheme;
        final int _tmp_5;
        _tmp_5 = _cursor.getInt(_cursorIndexOfIsDarkTheme);
        _tmpIsDarkTheme = _tmp_5 != 0;
        _item.isDarkTheme = _tmpIsDarkTheme;
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed and the statement released even if mapping a row throws.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public Recording findById(final String uuid) {
    // LIKE instead of `=` means % and _ in the argument act as wildcards and ASCII letters match
    // regardless of case. LIMIT 1 keeps only the first matching row.
    final String _sql = "SELECT * FROM recording WHERE uuid LIKE ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null uuid binds NULL, which LIKE never matches, so the method then returns null.
    if (uuid == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, uuid);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "uuid");
      final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
      final int _cursorIndexOfGeoLocation = CursorUtil.getColumnIndexOrThrow(_cursor, "geoLocation");
      final int _cursorIndexOfPlace = CursorUtil.getColumnIndexOrThrow(_cursor, "place");
      final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
      final int _cursorIndexOfDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "duration");
      final int _cursorIndexOfLocalLocation = CursorUtil.getColumnIndexOrThrow(_cursor, "localLocation");
      final int _cursorIndexOfDownloadLocation = CursorUtil.getColumnIndexOrThrow(_cursor, "downloadLocation");
      final int _cursorIndexOfStorageRef = CursorUtil.getColumnIndexOrThrow(_cursor, "storageRef");
      final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
      final int _cursorIndexOfColorTheme = CursorUtil.getColumnIndexOrThrow(_cursor, "colorTheme");
      final int _cursorIndexOfIsDarkTheme = CursorUtil.getColumnIndexOrThrow(_cursor, "isDarkTheme");
      final int _cursorIndexOfIsDemoRecording = CursorUtil.getColumnIndexOrThrow(_cursor, "isDemoRecording");
      final int _cursorIndexOfShareLink = CursorUtil.getColumnIndexOrThrow(_cursor, "shareLink");
      final int _cursorIndexOfShareDocumentId = CursorUtil.getColumnIndexOrThrow(_cursor, "shareDocumentId");
      final int _cursorIndexOfIsSyncedToFirestore = CursorUtil.getColumnIndexOrThrow(_cursor, "isSyncedToFirestore");
      final int _cursorIndexOfIsUploadedToStorage = CursorUtil.getColumnIndexOrThrow(_cursor, "isUploadedToStorage");
      final int _cursorIndexOfSyncState = CursorUtil.getColumnIndexOrThrow(_cursor, "syncState");
      final int _cursorIndexOfKeyMoments = CursorUtil.getColumnIndexOrThrow(_cursor, "keyMoments");
      final Recording _result;
      // moveToFirst is false when no row matched, which leaves the result null, so callers must
      // check for null.
      if(_cursor.moveToFirst()) {
        final String _tmpUuid;
        _tmpUuid = _cursor.getString(_cursorIndexOfUuid);
        final String _tmpTitle;
        _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
        final GeoPoint _tmpGeoLocation;
        final String _tmp;
        _tmp = _cursor.getString(_cursorIndexOfGeoLocation);
        _tmpGeoLocation = GeoLocationConverter.toGeoLocation(_tmp);
        final String _tmpPlace;
        _tmpPlace = _cursor.getString(_cursorIndexOfPlace);
        final String _tmpDescription;
        _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
        final int _tmpDuration;
        _tmpDuration = _cursor.getInt(_cursorIndexOfDuration);
        final String _tmpLocalLocation;
        _tmpLocalLocation = _cursor.getString(_cursorIndexOfLocalLocation);
        final String _tmpDownloadLocation;
        _tmpDownloadLocation = _cursor.getString(_cursorIndexOfDownloadLocation);
        final String _tmpStorageRef;
        _tmpStorageRef = _cursor.getString(_cursorIndexOfStorageRef);
        final String _tmpDate;
        _tmpDate = _cursor.getString(_cursorIndexOfDate);
        final boolean _tmpIsDemoRecording;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfIsDemoRecording);
        _tmpIsDemoRecording = _tmp_1 != 0;
        final String _tmpShareLink;
        _tmpShareLink = _cursor.getString(_cursorIndexOfShareLink);
        final String _tmpShareDocumentId;
        _tmpShareDocumentId = _cursor.getString(_cursorIndexOfShareDocumentId);
        final boolean _tmpIsSyncedToFirestore;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfIsSyncedToFirestore);
        _tmpIsSyncedToFirestore = _tmp_2 != 0;
        final boolean _tmpIsUploadedToStorage;
        final int _tmp_3;
        _tmp_3 = _cursor.getInt(_cursorIndexOfIsUploadedToStorage);
        _tmpIsUploadedToStorage = _tmp_3 != 0;
        final int _tmpSyncState;
        _tmpSyncState = _cursor.getInt(_cursorIndexOfSyncState);
        final ArrayList<KeyMoment_Model> _tmpKeyMoments;
        final String _tmp_4;
        _tmp_4 = _cursor.getString(_cursorIndexOfKeyMoments);
        _tmpKeyMoments = KeyMomentConverter.stringtoKeyMomentList(_tmp_4);
        // Same mapping as getAll: 17 constructor arguments, then colorTheme and isDarkTheme
        // assigned to the fields.
        _result = new Recording(_tmpUuid,_tmpTitle,_tmpGeoLocation,_tmpPlace,_tmpDescription,_tmpDuration,_tmpLocalLocation,_tmpDownloadLocation,_tmpStorageRef,_tmpDate,_tmpIsDemoRecording,_tmpShareLink,_tmpShareDocumentId,_tmpIsSyncedToFirestore,_tmpIsUploadedToStorage,_tmpSyncState,_tmpKeyMoments);
        _result.colorTheme = _cursor.getInt(_cursorIndexOfColorTheme);
        final boolean _tmpIsDarkTheme;
        final int _tmp_5;
        _tmp_5 = _cursor.getInt(_cursorIndexOfIsDarkTheme);
        _tmpIsDarkTheme = _tmp_5 != 0;
        _result.isDarkTheme = _tmpIsDarkTheme;
      } else {
        _result = null;
      }
      return _result;
    } finally {
      // Runs on both the found and the not-found path, and also if mapping throws.
      _cursor.close();
      _statement.release();
    }
  }
}
