/*
 * Loads recordings once on a background thread, then serves them to a media browser.
 * retrieveMediaAsync runs retrieveMedia in an AsyncTask and reports through Callback whether
 * loading finished; once INITIALIZED, later calls answer true at once without a task. getChildren
 * rebuilds the id-to-metadata cache from DataHandler's iterator on every call, and getRecording
 * reads only from that cache. As a result, getRecording finds only ids seen by the most recent
 * getChildren call.
 */
package com.brisanex.audiorecorder.datalayer;

import android.content.res.Resources;
import android.os.AsyncTask;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.util.Log;

import com.brisanex.audiorecorder.helpers.MediaIDHelper;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Simple data provider for recordings that come from the local database
 */
public class RecordingProvider {

    private static final String TAG = RecordingProvider.class.getSimpleName();

    enum State {
        NON_INITIALIZED, INITIALIZING, INITIALIZED
    }

    /**
     * volatile so a state written by the background task is seen by threads that call
     * isInitialized or getChildren.
     */
    private volatile State mCurrentState = State.NON_INITIALIZED;

    public interface Callback {
        void onRecordingsCatalogReady(boolean isAlreadyExisted);
    }

    /**
     * Keyed by each item's stored METADATA_KEY_MEDIA_ID, not by the id built in createMediaItem,
     * so lookups must use the stored id.
     */
    private final ConcurrentMap<String, MutableMediaMetadata> mRecordingListById;

    public RecordingProvider()
    {
        mRecordingListById = new ConcurrentHashMap<>();
    }

    /**
     * Builds a fresh list from DataHandler each time, independent of the load state and of the
     * cache; it is empty when the iterator is null.
     */
    public List<MediaMetadataCompat> getRecordings() {
        List<MediaMetadataCompat> tracks = new ArrayList<>();
        Iterator<MediaMetadataCompat> tracksIterator = DataHandler.getInstance().iterator();
        if (tracksIterator != null) {
            while (tracksIterator.hasNext()) {
                tracks.add(tracksIterator.next());
            }
        }
        return tracks;
    }

    public MediaMetadataCompat getRecording(String recordingId) {
        // Returns null for an unknown id, including any id asked for before getChildren has run.
        return mRecordingListById.containsKey(recordingId) ? mRecordingListById.get(recordingId).metadata : null;
    }

    public boolean isInitialized() {
        return mCurrentState == State.INITIALIZED;
    }

    public void retrieveMediaAsync(final Callback callback) {
        Log.d(TAG, "retrieveMediaAsync called");
        if (mCurrentState == State.INITIALIZED) {
            if (callback != null) {
                callback.onRecordingsCatalogReady(true);
            }
            return;
        }

        new AsyncTask<Void, Void, State>() {
            @Override
            protected State doInBackground(Void... params) {
                retrieveMedia();
                // The state after the attempt becomes the result, so a failed load reaches the
                // callback as false.
                return mCurrentState;
            }

            @Override
            protected void onPostExecute(State current) {
                if (callback != null) {
                    callback.onRecordingsCatalogReady(current == State.INITIALIZED);
                }
            }
        }.execute();
    }

    /**
     * synchronized so two tasks started together cannot both load; the second finds INITIALIZED
     * and skips. Loading starts only from NON_INITIALIZED.
     */
    private synchronized void retrieveMedia() {
        try {
            Log.d("DEBUG", "Start retrieving recordings from db " + mCurrentState);
            if (mCurrentState == State.NON_INITIALIZED) {
                mCurrentState = State.INITIALIZING;
                DataHandler.getInstance().loadDataFromLocalDb();
                mCurrentState = State.INITIALIZED;
            }
        } catch (Exception e) {
            Log.e("DEBUG", "Error during DB load " + e.getMessage());
            // Resetting the state lets a later retrieveMediaAsync call try the load again.
            mCurrentState = State.NON_INITIALIZED;
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    public List<MediaBrowserCompat.MediaItem> getChildren(String mediaId, Resources resources) {
        // null means not loaded yet, whereas a non-browseable id gets an empty list.
        if (mCurrentState != State.INITIALIZED) {
            return null;
        }

        List<MediaBrowserCompat.MediaItem> mediaItems = new ArrayList<>();

        if (!MediaIDHelper.isBrowseable(mediaId)) {
            return mediaItems;
        }

        Iterator<MediaMetadataCompat> tracksIterator = DataHandler.getInstance().iterator();
        // The cache is cleared and refilled on every call, so it mirrors DataHandler at the time
        // of this call.
        mRecordingListById.clear();
        if (tracksIterator != null) {
            while (tracksIterator.hasNext()) {
                MediaMetadataCompat item = tracksIterator.next();
                String hierarchyAwareMediaID = item.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID);
                mRecordingListById.put(hierarchyAwareMediaID, new MutableMediaMetadata(hierarchyAwareMediaID, item));
                mediaItems.add(createMediaItem(item));
            }
        }

        return mediaItems;
    }


    private MediaBrowserCompat.MediaItem createMediaItem(MediaMetadataCompat metadata) {
        // Since mediaMetadata fields are immutable, we need to create a copy, so we
        // can set a hierarchy-aware mediaID.
        String genre = metadata.getString(MediaMetadataCompat.METADATA_KEY_GENRE);
        // Built from the item's media id, the "__ROOT__" category and the item's genre.
        String hierarchyAwareMediaID = MediaIDHelper.createMediaID(
                metadata.getDescription().getMediaId(), "__ROOT__", genre);
        MediaMetadataCompat copy = new MediaMetadataCompat.Builder(metadata)
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, hierarchyAwareMediaID)
                .build();
        // Every item is marked playable only, never browsable.
        return new MediaBrowserCompat.MediaItem(copy.getDescription(),
                MediaBrowserCompat.MediaItem.FLAG_PLAYABLE);
    }

}
