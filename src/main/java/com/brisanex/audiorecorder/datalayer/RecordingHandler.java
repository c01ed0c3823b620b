/*
 * Tracks the single recording currently being made or viewed, and applies the user's edits to it.
 * A caller sets the recording with startNewRecording or setRecordingModel, then edits the title,
 * place, notes and key moments. Most edits log the change to AnalyticsHandler, mutate the shared
 * model, and pass the model to DataHandler.updateRecording when DataHandler's recording map
 * already has an entry with the same uuid. mRecordingState is an int code: -1 after
 * setRecordingModel or cancelRecording, 0 after startNewRecording, 3 after recordingFinished; any
 * other value comes only through setRecordingState. recordingFinished replaces the working model
 * with DataHandler's entry for the same uuid, so that entry must exist by then.
 */
package com.brisanex.audiorecorder.datalayer;

import android.util.Log;

import com.brisanex.audiorecorder.datalayer.AnalyticsHandler.ChangeType;
import com.brisanex.audiorecorder.datalayer.AnalyticsHandler.RecordingField;
import com.brisanex.audiorecorder.datalayer.AnalyticsHandler.RecordingValue;
import com.brisanex.audiorecorder.models.KeyMoment_Model;
import com.brisanex.audiorecorder.models.Recording_Model;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

public class RecordingHandler {

    private static String TAG = "RecordingHandler";

    private static RecordingHandler mInstance;
    /**
     * -1 means no active recording, 0 means a recording was just started, and 3 means it finished.
     */
    private int mRecordingState = -1;

    /**
     * The object handed to DataHandler.updateRecording and returned by the getters is this same
     * instance, so changes made through it are shared.
     */
    private Recording_Model mRecordingModel;

    private RecordingHandler() {}

    public static RecordingHandler getInstance() {
        if (mInstance == null) {
            mInstance = new RecordingHandler();
        }
        return mInstance;
    }

    public int getRecordingState() {
        return mRecordingState;
    }

    public void setRecordingState(int recordingState) {
        this.mRecordingState = recordingState;
    }

    public String getRecordingUUID() {
        if (mRecordingModel == null) {
            return null;
        }
        return mRecordingModel.uuid;
    }

    public Recording_Model getRecordingModel() {
        return mRecordingModel;
    }

    public void setRecordingModel(Recording_Model model) {
        // Loading an existing model resets the state to -1, so it does not count as an in-progress
        // recording.
        this.mRecordingState = -1;
        mRecordingModel = model;
    }

    public String getDescription() {
        if (mRecordingModel == null) {
            // Returns an empty string only when there is no model; a model whose description is
            // null still returns null.
            return "";
        }
        return mRecordingModel.description;
    }

    public int getKeyMomentsSize() {
        if (mRecordingModel == null) {
            return 0;
        }
        return mRecordingModel.keyMoments.size();
    }

    public ArrayList<KeyMoment_Model> getKeyMoments() {
        if (mRecordingModel == null) {
            // The empty list is a fresh one that is not stored; with a model present, the live
            // list is returned and changes to it alter the model.
            return new ArrayList<>();
        }
        return mRecordingModel.keyMoments;
    }

    public KeyMoment_Model getKeyMoment(String momentUuid) {

        if (mRecordingModel == null) {
            return null;
        }

        // Linear scan that returns the first moment whose uuid matches, or null if none does.
        Iterator<KeyMoment_Model> iter = mRecordingModel.keyMoments.iterator();
        while(iter.hasNext()) {
            KeyMoment_Model km = iter.next();
            if (km.uuid.equals(momentUuid)) {
                return km;
            }
        }
        return null;
    }

    public void startNewRecording(String tempUuid) {

        mRecordingModel = new Recording_Model(tempUuid);
        // 0 marks a freshly started recording whose model exists only here until DataHandler
        // stores it under this uuid.
        mRecordingState = 0;
    }

    public void recordingFinished() {

        // The state is set before the lookup; this needs a current model, and the model becomes
        // null if DataHandler has no entry for its uuid.
        this.mRecordingState = 3;

        // Set the finished model
        mRecordingModel = DataHandler.getInstance().getRecordingModels().get(mRecordingModel.uuid);
    }

    public void cancelRecording() {
        this.mRecordingState = -1;
        mRecordingModel = null;
    }

    public void updateRecordingMetadata(String title, String place)
    {
        if (mRecordingModel == null) {
            Log.e(TAG, "Recording Model is null - update recording metadata");
            return;
        }

        try {

            // TreeMap keeps enum keys in declaration order, so the analytics call always receives
            // the fields in a fixed order.
            Map<RecordingField, ChangeType> changeTypeMap = new TreeMap<>();
            changeTypeMap.put(RecordingField.TITLE, ChangeType.compare(mRecordingModel.title, title));
            changeTypeMap.put(RecordingField.PLACE, ChangeType.compare(mRecordingModel.place, place));

            Map<RecordingValue, String> valueMap = new TreeMap<>();
            // The old values must be captured before the model is overwritten further down.
            valueMap.put(RecordingValue.OLD_TITLE, mRecordingModel.title);
            valueMap.put(RecordingValue.NEW_TITLE, title);
            valueMap.put(RecordingValue.OLD_GEOTAG_NAME, mRecordingModel.place);
            valueMap.put(RecordingValue.NEW_GEOTAG_NAME, place);

            // Logging runs before the model changes; if anything throws first, the edit is not
            // applied and the exception goes to Crashlytics.
            AnalyticsHandler.getInstance().logRecordingMetadataEdit(mRecordingModel, changeTypeMap, valueMap);

            mRecordingModel.title = title;
            mRecordingModel.place = place;

            // Update in memory recording
            Recording_Model tempRecordingModel = DataHandler.getInstance().getRecordingModels().get(mRecordingModel.uuid);
            if (tempRecordingModel != null) {
                DataHandler.getInstance().updateRecording(mRecordingModel,true);
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    public void updateRecordingNotes(String notes) {

        if (mRecordingModel == null) {
            Log.e(TAG, "Recording Model is null - update recording notes");
            return;
        }

        try {

            Map<RecordingField, ChangeType> changeTypeMap = new TreeMap<>();
            changeTypeMap.put(RecordingField.DESCRIPTION, ChangeType.compare(mRecordingModel.description, notes));

            Map<RecordingValue, String> valueMap = new TreeMap<>();
            valueMap.put(RecordingValue.OLD_DESCRIPTION, mRecordingModel.description);
            valueMap.put(RecordingValue.NEW_DESCRIPTION, notes);

            AnalyticsHandler.getInstance().logRecordingMetadataEdit(mRecordingModel, changeTypeMap, valueMap);

            mRecordingModel.description = notes;

            // Update in memory recording
            if (DataHandler.getInstance().getRecordingModels().get(mRecordingModel.uuid) != null) {
                DataHandler.getInstance().updateRecording(mRecordingModel,true);
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    public void deleteKeyMoment(String keyMomentUuid)
    {

        // Requires a current model; every moment with a matching uuid is removed, not just the
        // first one found.
        Iterator<KeyMoment_Model> iter = mRecordingModel.keyMoments.iterator();
        while(iter.hasNext()) {
            KeyMoment_Model km = iter.next();
            if (km.uuid.equals(keyMomentUuid)) {
                AnalyticsHandler.getInstance().logKeyMomentDeleted(keyMomentUuid, mRecordingModel.uuid, DataHandler.getInstance().getUserId(),
                        mRecordingModel.keyMoments.size() - 1, km.timestamp, km.note);
                iter.remove();
            }
        }

        if (DataHandler.getInstance().getRecordingModels().get(mRecordingModel.uuid) != null) {
            DataHandler.getInstance().updateRecording(mRecordingModel,true);
        }

    }

    public KeyMoment_Model addKeyMoment(int timestampInMs, String markerSource)
    {
        if (mRecordingModel == null) {
            FirebaseCrashlytics.getInstance().log("W/DEBUG: addKeyMoment - mRecordingModel is null");
            return null;
        }

        String uuid = UUID.randomUUID().toString();
        // Each new moment gets a random uuid and starts with an empty note.
        KeyMoment_Model keyMomentModel = new KeyMoment_Model(uuid, timestampInMs, "");

        mRecordingModel.keyMoments.add(keyMomentModel);

        // Keep the moments sorted by timestamp
        Collections.sort(mRecordingModel.keyMoments, new Comparator<KeyMoment_Model>() {
            public int compare(KeyMoment_Model km1, KeyMoment_Model km2) {
                return Integer.valueOf(km1.timestamp).compareTo(km2.timestamp);
            }
        });

        String contentSource = "recording";
        // The reported count already includes the moment just added.
        AnalyticsHandler.getInstance().logKeyMomentAdded(uuid, getRecordingUUID(), DataHandler.getInstance().getUserId(), getKeyMomentsSize(), timestampInMs, contentSource, markerSource);

        // Update in memory recording
        if (DataHandler.getInstance().getRecordingModels().get(mRecordingModel.uuid) != null) {
            DataHandler.getInstance().updateRecording(mRecordingModel,true);
        }

        return keyMomentModel;
    }

    public void updateKeyMomentNote(String keyMomentUuid, String note)
    {
        if (mRecordingModel == null) {
            Log.e(TAG, "Recording Model is null - update KeyMoment note");
            return;
        }

        for (KeyMoment_Model km : mRecordingModel.keyMoments) {
            if (km.uuid.equals(keyMomentUuid)) {

                // note must be non-null; analytics is called only when the text really changes,
                // but the assignment below runs either way.
                if (!note.equals(km.note)) {
                    AnalyticsHandler.getInstance().logKeyMomentEdited(keyMomentUuid, mRecordingModel.uuid, DataHandler.getInstance().getUserId(),
                            mRecordingModel.keyMoments.size(), km.timestamp, km.note, note);
                }

                km.note = note;
            }
        }

        if (DataHandler.getInstance().getRecordingModels().get(mRecordingModel.uuid) != null) {
            DataHandler.getInstance().updateRecording(mRecordingModel,true);
        }

    }

    public void updateKeyMomentTimestamp(String keyMomentUuid, int timestampInMs)
    {
        if (mRecordingModel == null) {
            Log.e(TAG, "Recording Model is null - update KeyMoment timestamp");
            return;
        }

        for (KeyMoment_Model km : mRecordingModel.keyMoments) {
            if (km.uuid.equals(keyMomentUuid)) {
                // The timestamp is changed in place without re-sorting, so the list can fall out
                // of order until the next addKeyMoment sorts it; no analytics event is logged for
                // this change.
                km.timestamp = timestampInMs;
            }
        }

        if (DataHandler.getInstance().getRecordingModels().get(mRecordingModel.uuid) != null) {
            DataHandler.getInstance().updateRecording(mRecordingModel,true);
        }

    }


}
