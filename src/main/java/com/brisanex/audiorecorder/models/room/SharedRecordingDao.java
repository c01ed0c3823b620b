/*
 * Declares the Room operations on the sharedrecording table: inserts that replace a row with the
 * same primary key, delete by key, delete all, an update that aborts on a constraint violation,
 * and two reads.
 */
package com.brisanex.audiorecorder.models.room;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Update;

import java.util.List;

@Dao
public interface SharedRecordingDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(SharedRecording sharedRecording);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertAll(List<SharedRecording> sharedRecordingList);

    @Delete
    void delete(SharedRecording sharedRecording);

    @Query("DELETE FROM sharedrecording")
    void deleteAll();

    @Update(onConflict = OnConflictStrategy.ABORT)
    void update(SharedRecording sharedRecording);

    @Query("SELECT * FROM sharedrecording")
    List<SharedRecording> getAll();

    /**
     * With LIKE, % and _ act as wildcards; returns the first match, or null when none.
     */
    @Query("SELECT * FROM sharedrecording WHERE uuid LIKE :uuid LIMIT 1")
    SharedRecording findById(String uuid);
}
