/*
 * Sets up the Room database for three tables, recording, sharedRecording and albumLocalState, at
 * schema version 6. createOpenHelper wraps a RoomOpenHelper whose delegate creates, drops and
 * validates these tables, and passes that callback to the SQLite open-helper factory from the
 * builder configuration. createInvalidationTracker registers the same three tables, so observers
 * are told about writes to them. clearAllTables empties all three in one transaction and then
 * compacts the file. Each DAO getter builds its DAO over this database on first use and returns
 * that same instance afterwards.
 */
package com.brisanex.audiorecorder.models.room;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public final class AppDatabase_Impl extends AppDatabase {
  /**
   * Each DAO field is volatile and is assigned at most once, under the lock in its getter, so a
   * thread that reads it as non-null also sees a fully built DAO.
   */
  private volatile RecordingDao _recordingDao;

  private volatile SharedRecordingDao _sharedRecordingDao;

  private volatile AlbumLocalStateDao _albumLocalStateDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // Version 6 is the schema version. When the stored version is lower, Room runs the registered
    // migrations between onPreMigrate and onPostMigrate. When it falls back to a destructive
    // migration, it calls dropAllTables and then createAllTables.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(6) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // Column types and NOT NULL flags here must match the TableInfo built in onValidateSchema
        // column for column, or the open fails validation. Primitive entity fields such as int and
        // boolean become the NOT NULL INTEGER columns, and every table is keyed on a TEXT uuid.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `recording` (`uuid` TEXT NOT NULL, `title` TEXT, `geoLocation` TEXT, `place` TEXT, `description` TEXT, `duration` INTEGER NOT NULL, `localLocation` TEXT, `downloadLocation` TEXT, `storageRef` TEXT, `date` TEXT, `colorTheme` INTEGER NOT NULL, `isDarkTheme` INTEGER NOT NULL, `isDemoRecording` INTEGER NOT NULL, `shareLink` TEXT, `shareDocumentId` TEXT, `isSyncedToFirestore` INTEGER NOT NULL, `isUploadedToStorage` INTEGER NOT NULL, `syncState` INTEGER NOT NULL, `keyMoments` TEXT, PRIMARY KEY(`uuid`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `sharedRecording` (`uuid` TEXT NOT NULL, `title` TEXT, `ownerId` TEXT, `ownerName` TEXT, `ownerPhotoUrl` TEXT, `downloadLocation` TEXT, `storageRef` TEXT, `date` TEXT, `description` TEXT, `duration` INTEGER NOT NULL, `place` TEXT, `shareLink` TEXT, `likeCount` INTEGER NOT NULL, `commentCount` INTEGER NOT NULL, `hasUpdate` INTEGER NOT NULL, `keyMoments` TEXT, `subscribedToNotifications` INTEGER NOT NULL, `notificationsMuted` INTEGER NOT NULL, PRIMARY KEY(`uuid`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `albumLocalState` (`uuid` TEXT NOT NULL, `lastCheckedRecordingsCount` INTEGER NOT NULL, `lastCheckedCommentsCount` INTEGER NOT NULL, `lastCheckedLikesCount` INTEGER NOT NULL, `recordingIds` TEXT, PRIMARY KEY(`uuid`))");
        // room_master_table holds one row with id 42. RoomOpenHelper compares its identity_hash
        // with the hash passed to it below, and this insert records the current schema on a fresh
        // database so that later opens pass that check.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'b8ddc5e0f6fe30654fd38a99ec1fcfdd')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `recording`");
        _db.execSQL("DROP TABLE IF EXISTS `sharedRecording`");
        _db.execSQL("DROP TABLE IF EXISTS `albumLocalState`");
        // mCallbacks holds the callbacks added when the database was built and may be null. Each
        // callback is told that the tables were dropped, so it can react to the lost data.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        // Runs only when the file is first created, after createAllTables has made the tables.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // mDatabase must be set and the invalidation tracker initialised before the onOpen
        // callbacks run, because a callback that queries or observes tables needs both.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        // Removes the sync triggers of full-text tables before a migration changes the schema;
        // this schema itself declares no full-text tables.
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      @Override
      protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        // Each expected column is given as name, type, notNull, primary key position, default and
        // origin. uuid gets position 1 as the only key column and every other column gets 0. The
        // capacity of 19 equals the column count of the CREATE statement.
        final HashMap<String, TableInfo.Column> _columnsRecording = new HashMap<String, TableInfo.Column>(19);
        _columnsRecording.put("uuid", new TableInfo.Column("uuid", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRecording.put("title", new TableInfo.Column("title", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRecording.put("geoLocation", new TableInfo.Column("geoLocation", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRecording.put("place", new TableInfo.Column("place", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRecording.put("description", new TableInfo.Column("description", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRecording.put("duration", new TableInfo.Column("duration", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRecording.put("localLocation", new TableInfo.Column("localLocation", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRecording.put("downloadLocation", new TableInfo.Column("downloadLocation", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRecording.put("storageRef", new TableInfo.Column("storageRef", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRecording.put("date", new TableInfo.Column("date", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRecording.put("colorTheme", new TableInfo.Column("colorTheme", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRecording.put("isDarkTheme", new TableInfo.Column("isDarkTheme", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRecording.put("isDemoRecording", new TableInfo.Column("isDemoRecording", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRecording.put("shareLink", new TableInfo.Column("shareLink", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRecording.put("shareDocumentId", new TableInfo.Column("shareDocumentId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRecording.put("isSyncedToFirestore", new TableInfo.Column("isSyncedToFirestore", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRecording.put("isUploadedToStorage", new TableInfo.Column("isUploadedToStorage", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRecording.put("syncState", new TableInfo.Column("syncState", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRecording.put("keyMoments", new TableInfo.Column("keyMoments", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysRecording = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesRecording = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoRecording = new TableInfo("recording", _columnsRecording, _foreignKeysRecording, _indicesRecording);
        // TableInfo.read loads the live columns, foreign keys and indices from SQLite. Any
        // difference makes equals false, for example a keyMoments column that is missing because a
        // migration never added it.
        final TableInfo _existingRecording = TableInfo.read(_db, "recording");
        if (!_infoRecording.equals(_existingRecording)) {
          // A false result makes Room refuse to open the database. The message prints the expected
          // and found layouts one after the other, so the differing column can be read off
          // directly.
          return new RoomOpenHelper.ValidationResult(false, "recording(com.brisanex.audiorecorder.models.room.Recording).\n"
                  + " Expected:\n" + _infoRecording + "\n"
                  + " Found:\n" + _existingRecording);
        }
        // The same check for sharedRecording: 18 columns, with uuid again at primary key position
        // 1 and every count or flag column NOT NULL.
        final HashMap<String, TableInfo.Column> _columnsSharedRecording = new HashMap<String, TableInfo.Column>(18);
        _columnsSharedRecording.put("uuid", new TableInfo.Column("uuid", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSharedRecording.put("title", new TableInfo.Column("title", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSharedRecording.put("ownerId", new TableInfo.Column("ownerId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSharedRecording.put("ownerName", new TableInfo.Column("ownerName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSharedRecording.put("ownerPhotoUrl", new TableInfo.Column("ownerPhotoUrl", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSharedRecording.put("downloadLocation", new TableInfo.Column("downloadLocation", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSharedRecording.put("storageRef", new TableInfo.Column("storageRef", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSharedRecording.put("date", new TableInfo.Column("date", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSharedRecording.put("description", new TableInfo.Column("description", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSharedRecording.put("duration", new TableInfo.Column("duration", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSharedRecording.put("place", new TableInfo.Column("place", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSharedRecording.put("shareLink", new TableInfo.Column("shareLink", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSharedRecording.put("likeCount", new TableInfo.Column("likeCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSharedRecording.put("commentCount", new TableInfo.Column("commentCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSharedRecording.put("hasUpdate", new TableInfo.Column("hasUpdate", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSharedRecording.put("keyMoments", new TableInfo.Column("keyMoments", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSharedRecording.put("subscribedToNotifications", new TableInfo.Column("subscribedToNotifications", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSharedRecording.put("notificationsMuted", new TableInfo.Column("notificationsMuted", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysSharedRecording = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesSharedRecording = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoSharedRecording = new TableInfo("sharedRecording", _columnsSharedRecording, _foreignKeysSharedRecording, _indicesSharedRecording);
        final TableInfo _existingSharedRecording = TableInfo.read(_db, "sharedRecording");
        if (!_infoSharedRecording.equals(_existingSharedRecording)) {
          return new RoomOpenHelper.ValidationResult(false, "sharedRecording(com.brisanex.audiorecorder.models.room.SharedRecording).\n"
                  + " Expected:\n" + _infoSharedRecording + "\n"
                  + " Found:\n" + _existingSharedRecording);
        }
        // The same check for albumLocalState: 5 columns, where the three lastChecked counters are
        // NOT NULL and recordingIds may be null.
        final HashMap<String, TableInfo.Column> _columnsAlbumLocalState = new HashMap<String, TableInfo.Column>(5);
        _columnsAlbumLocalState.put("uuid", new TableInfo.Column("uuid", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAlbumLocalState.put("lastCheckedRecordingsCount", new TableInfo.Column("lastCheckedRecordingsCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAlbumLocalState.put("lastCheckedCommentsCount", new TableInfo.Column("lastCheckedCommentsCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAlbumLocalState.put("lastCheckedLikesCount", new TableInfo.Column("lastCheckedLikesCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAlbumLocalState.put("recordingIds", new TableInfo.Column("recordingIds", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysAlbumLocalState = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesAlbumLocalState = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoAlbumLocalState = new TableInfo("albumLocalState", _columnsAlbumLocalState, _foreignKeysAlbumLocalState, _indicesAlbumLocalState);
        final TableInfo _existingAlbumLocalState = TableInfo.read(_db, "albumLocalState");
        if (!_infoAlbumLocalState.equals(_existingAlbumLocalState)) {
          return new RoomOpenHelper.ValidationResult(false, "albumLocalState(com.brisanex.audiorecorder.models.room.AlbumLocalState).\n"
                  + " Expected:\n" + _infoAlbumLocalState + "\n"
                  + " Found:\n" + _existingAlbumLocalState);
        }
        // Reached only when all three tables match, and they are checked in this order, so the
        // first mismatch is the only one reported.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "b8ddc5e0f6fe30654fd38a99ec1fcfdd", "234e83c632f8637d65a1cea3e0ec99f3");
    // The database file name comes from the builder configuration. The Room callback above is what
    // runs the create, upgrade and open handling on the helper that the factory returns.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // No shadow tables and no views are registered, so only writes to the three named tables
    // trigger invalidation.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "recording","sharedRecording","albumLocalState");
  }

  @Override
  public void clearAllTables() {
    // Throws when called on the main thread unless the builder allowed queries on the main thread.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // All three deletes share one transaction. If any of them throws, setTransactionSuccessful
      // is skipped and endTransaction rolls every delete back.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `recording`");
      _db.execSQL("DELETE FROM `sharedRecording`");
      _db.execSQL("DELETE FROM `albumLocalState`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // VACUUM cannot run inside a transaction, so it is skipped while an outer transaction is
      // still open, for example when clearAllTables was called from within one.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public RecordingDao recordingDao() {
    // Fast path without the lock. The second null check inside synchronized stops two threads that
    // both saw null from building two RecordingDao_Impl instances.
    if (_recordingDao != null) {
      return _recordingDao;
    } else {
      synchronized(this) {
        if(_recordingDao == null) {
          _recordingDao = new RecordingDao_Impl(this);
        }
        return _recordingDao;
      }
    }
  }

  @Override
  public SharedRecordingDao sharedRecordingDao() {
    // Same double-checked lazy creation as recordingDao, locking on this database object.
    if (_sharedRecordingDao != null) {
      return _sharedRecordingDao;
    } else {
      synchronized(this) {
        if(_sharedRecordingDao == null) {
          _sharedRecordingDao = new SharedRecordingDao_Impl(this);
        }
        return _sharedRecordingDao;
      }
    }
  }

  @Override
  public AlbumLocalStateDao albumLocalStateDao() {
    // Same double-checked lazy creation, so all three getters share the one lock on this instance.
    if (_albumLocalStateDao != null) {
      return _albumLocalStateDao;
    } else {
      synchronized(this) {
        if(_albumLocalStateDao == null) {
          _albumLocalStateDao = new AlbumLocalStateDao_Impl(this);
        }
        return _albumLocalStateDao;
      }
    }
  }
}
