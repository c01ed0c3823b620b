package com.brisanex.audiorecorder.helpers;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;

import com.brisanex.audiorecorder.playback.PlaybackService;

/**
 * Builds and reads the hierarchy-aware media ids used between the playback service and its
 * browsers. A playable id has the form "__ROOT__/BrisaNex|recordingUuid": categories joined by
 * '/', then '|' and the recording uuid. An id without '|' is a browsable category.
 */
public class MediaIDHelper {

    public static final String MEDIA_ID_ROOT = "__ROOT__";
    /**
     * The genre DataHandler puts into every recording's metadata. RecordingProvider builds the
     * item ids from it, so generateMediaIDFromRecordingId must use the same value.
     */
    public static final String MEDIA_ID_GENRE = "BrisaNex";

    private static final char CATEGORY_SEPARATOR = '/';
    private static final char LEAF_SEPARATOR = '|';

    private MediaIDHelper() {}

    /**
     * Categories are joined by '/'. A non-null id is appended after '|' and makes the result
     * playable. A null or empty category is skipped.
     */
    public static String createMediaID(String id, String... categories) {
        StringBuilder sb = new StringBuilder();
        if (categories != null) {
            for (String category : categories) {
                if (TextUtils.isEmpty(category)) {
                    continue;
                }
                if (category.indexOf(CATEGORY_SEPARATOR) >= 0 || category.indexOf(LEAF_SEPARATOR) >= 0) {
                    throw new IllegalArgumentException("Invalid category: " + category);
                }
                if (sb.length() > 0) {
                    sb.append(CATEGORY_SEPARATOR);
                }
                sb.append(category);
            }
        }
        if (id != null) {
            sb.append(LEAF_SEPARATOR).append(id);
        }
        return sb.toString();
    }

    public static String generateMediaIDFromRecordingId(String recordingId) {
        return createMediaID(recordingId, MEDIA_ID_ROOT, MEDIA_ID_GENRE);
    }

    /**
     * Returns the recording uuid after '|'. An id without '|' (a bare uuid) is returned as it is,
     * so both forms can be passed in.
     */
    public static String extractMusicIDFromMediaID(String mediaId) {
        if (mediaId == null) {
            return null;
        }
        int pos = mediaId.indexOf(LEAF_SEPARATOR);
        if (pos >= 0) {
            return mediaId.substring(pos + 1);
        }
        return mediaId;
    }

    public static boolean isBrowseable(String mediaId) {
        return mediaId != null && mediaId.indexOf(LEAF_SEPARATOR) < 0;
    }

    /**
     * True when the activity's MediaController has a playback state and its current recording is
     * the one in mediaId (hierarchy-aware id or bare uuid). The current recording is read from the
     * controller's metadata, or from the playback state's extras when the metadata is missing.
     */
    public static boolean isMediaItemPlaying(Activity activity, String mediaId) {
        if (activity == null || mediaId == null) {
            return false;
        }
        MediaControllerCompat controller = MediaControllerCompat.getMediaController(activity);
        if (controller == null) {
            return false;
        }
        PlaybackStateCompat state = controller.getPlaybackState();
        if (state == null) {
            return false;
        }

        String currentRecordingId = null;
        MediaMetadataCompat metadata = controller.getMetadata();
        if (metadata != null) {
            currentRecordingId = metadata.getDescription().getMediaId();
        }
        if (currentRecordingId == null) {
            Bundle extras = state.getExtras();
            if (extras != null) {
                currentRecordingId = extras.getString(PlaybackService.EXTRA_CURRENT_RECORDING_ID);
            }
        }

        return currentRecordingId != null
                && currentRecordingId.equals(extractMusicIDFromMediaID(mediaId));
    }
}
