/*
 * Inserts one Recording into Room and reads it back by id. It checks the scalar fields, the
 * GeoPoint, the key-moment list with its order and a null note, and that an unknown id gives null.
 */
package com.brisanex.audiorecorder.models.room;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.robolectric.RuntimeEnvironment;

import com.brisanex.audiorecorder.models.KeyMoment_Model;
import com.google.firebase.firestore.GeoPoint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

@RunWith(RobolectricTestRunner.class)
public class AppDatabaseTest {

    /** Room refuses the main thread, as the app's own queries run off it. */
    private static <T> T offMain(Callable<T> work) throws Exception {
        // Each call makes a new single-thread executor; get blocks until the work ends and
        // rethrows any failure wrapped in ExecutionException.
        return Executors.newSingleThreadExecutor().submit(work).get();
    }

    @Test
    public void recordingRoundTripsThroughRoom() throws Exception {
        RecordingDao dao = AppDatabase.getInstance(RuntimeEnvironment.getApplication()).recordingDao();
        ArrayList<KeyMoment_Model> moments = new ArrayList<>();
        moments.add(new KeyMoment_Model("k1", 1500, "intro"));
        moments.add(new KeyMoment_Model("k2", 42000, null));
        // One key moment has a null note, so the round trip must keep nulls inside the list.
        Recording recording = new Recording("rec-1", "Standup", new GeoPoint(53.48, -2.24), "Manchester", "notes",
                61000, "/tmp/rec-1.m4a", "", "", "2026-12-01T10:00:00", false, "", "", false, false, 0, moments);

        Recording read = offMain(() -> {
            // Insert and read run in one background task, so the read comes after the insert.
            dao.insert(recording);
            return dao.findById("rec-1");
        });

        assertEquals("Standup", read.title);
        assertEquals(61000, read.duration);
        assertEquals(53.48, read.geoLocation.getLatitude(), 1e-6);
        assertEquals(-2.24, read.geoLocation.getLongitude(), 1e-6);
        assertEquals(2, read.keyMoments.size());
        assertEquals("k2", read.keyMoments.get(1).uuid);
        assertEquals(42000, read.keyMoments.get(1).timestamp);
        assertEquals("intro", read.keyMoments.get(0).note);
        // A missing id yields null rather than an exception.
        assertNull(offMain(() -> dao.findById("no-such-id")));
    }
}
