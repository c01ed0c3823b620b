/*
 * Declares Room operations on the recording table. Deletes and updates match rows by uuid, and
 * plain inserts fail on a duplicate uuid.
 */
package com.brisanex.audiorecorder.models.room;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Update;

import java.util.List;

@Dao
public interface RecordingDao {
	@Query("SELECT * FROM recording ORDER BY date DESC")
	public List<Recording> getAll();

	/**
	 * With LIKE, % or _ in id act as wildcards; returns one row, or null.
	 */
	@Query("SELECT * FROM recording WHERE uuid LIKE :id")
	Recording findById(String id);

	@Insert
	void insertAll(List<Recording> recordings);

	@Insert
	public void insert(Recording recording);

	@Delete
	public void delete(Recording recording);

	@Update
	public void update(Recording recording);

	@Query("DELETE FROM recording")
	public void deleteAll();
}
