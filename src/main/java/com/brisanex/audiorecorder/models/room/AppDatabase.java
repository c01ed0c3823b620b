/*
 * Declares the Room database over the recording, shared recording and album state tables, and
 * hands out their DAOs from a single instance that is built on first use.
 */
package com.brisanex.audiorecorder.models.room;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

import com.brisanex.audiorecorder.Constants;

/**
 * The app's Room database. AppDatabase_Impl, checked in, is what runs; there is one instance per
 * process.
 */
@Database(entities = {Recording.class, SharedRecording.class, AlbumLocalState.class}, version = 6)
public abstract class AppDatabase extends RoomDatabase {

    private static AppDatabase sInstance;

    public abstract RecordingDao recordingDao();

    public abstract SharedRecordingDao sharedRecordingDao();

    public abstract AlbumLocalStateDao albumLocalStateDao();

    // synchronized so two threads calling first cannot build two databases; the context of the
    // first call builds it, and later contexts are ignored.
    public static synchronized AppDatabase getInstance(Context context) {
        if (sInstance == null) {
            sInstance = Room.databaseBuilder(context, AppDatabase.class, Constants.ROOM_DATABASE_NAME).build();
        }
        return sInstance;
    }
}
