/*
 * Blocking access to stored AlbumLocalState rows: read every row or one by uuid, insert one or
 * many, update, delete one, or delete every row.
 */
package com.brisanex.audiorecorder.models.room;

import java.util.List;

public interface AlbumLocalStateDao {

    List<AlbumLocalState> getAll();

    AlbumLocalState findById(String uuid);

    void insert(AlbumLocalState albumLocalState);

    void insertAll(List<AlbumLocalState> albumLocalStates);

    void delete(AlbumLocalState albumLocalState);

    void update(AlbumLocalState albumLocalState);

    void deleteAll();

}
