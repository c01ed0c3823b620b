/*
 * Maintains three fixed smart collections (shared, incoming, starred), each a
 * SmartCollection_Model keyed by a constant id. It fills their recording id sets from the
 * recordings, shared recordings and albums held by DataHandler. init must run first: it builds the
 * models with localized titles and loads the persisted starred ids, and the other methods assume
 * all three models exist. updateCollections only adds ids, resetSmartCollectionModels empties the
 * sets, and starring rebuilds just the starred set. getSortedCollectionListItemModels turns one
 * collection's ids into list rows sorted newest first.
 */
package com.brisanex.audiorecorder.datalayer;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.brisanex.audiorecorder.R;
import com.brisanex.audiorecorder.events.Event_RecordingStarredUpdate;
import com.brisanex.audiorecorder.models.Album_Model;
import com.brisanex.audiorecorder.models.CollectionDetailListItem_Model;
import com.brisanex.audiorecorder.models.Recording_Model;
import com.brisanex.audiorecorder.models.SharedRecording_Model;
import com.brisanex.audiorecorder.models.SmartCollection_Model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.joda.time.DateTimeComparator;

public class SmartCollectionHandler {

    private static final String TAG = "SmartCollectionHandler";

    /**
     * Single shared instance, created lazily by getInstance and used by every caller.
     */
    private static SmartCollectionHandler mInstance;

    private Context mContext;

    /**
     * Ids of starred recordings, replaced by the persisted set in init and written back to
     * preferences by updateStarredRecordings. isRecordingStarred answers from this set, not from
     * the starred collection's id set.
     */
    private HashSet<String> mStarredRecordingIds = new HashSet<>();

    /**
     * Fixed ids that key mCollectionModels and pick the analytics name. Every lookup in this class
     * uses these three, so changing one changes which model the collection resolves to.
     */
    private static final String SC_SHARED = "b559789a-bb85-4b32-b863-f6e9b20c9ce2";
    private static final String SC_INCOMING = "696ac5fb-c966-4e5c-8b64-6ef7f5e20c5c";
    private static final String SC_STARRED = "8bf639d4-377c-4fff-ba7f-a9602b95e875";

    private Hashtable<String, SmartCollection_Model> mCollectionModels = new Hashtable<String, SmartCollection_Model>();

    /**
     * Protected so instances come from getInstance.
     */
    protected SmartCollectionHandler() {
    }

    public static SmartCollectionHandler getInstance() {

        if (mInstance == null) {
            mInstance = new SmartCollectionHandler();
        }

        return mInstance;
    }

    public Hashtable<String, SmartCollection_Model> getCollectionModels() {

        return mCollectionModels;
    }

    /**
     * Must run before the other methods, because the models created here are dereferenced by
     * updateCollections, getSmartCollections and resetSmartCollectionModels without null checks.
     */
    public void init(Context context) {

        mContext = context;

        generateSmartCollectionModels();

        mStarredRecordingIds = PreferenceHandler.getInstance().getStarredRecordingIds(mContext);
    }

    public void updateStarredRecordings(String recordingId, boolean star) {

        if(star) {

            mStarredRecordingIds.add(recordingId);
        }
        else {

            mStarredRecordingIds.remove(recordingId);
        }

        // The starred set is replaced before updateCollections so that an unstarred id drops out.
        // The shared and incoming sets are only added to, and re-adding an existing id changes
        // nothing because they are sets.
        mCollectionModels.get(SC_STARRED).recordingIds = new HashSet<String>();
        updateCollections();

        // The preferences are updated before the event is posted, so listeners that reload starred
        // ids see the new state.
        PreferenceHandler.getInstance().updateStarredRecordingIds(mContext, mStarredRecordingIds);

        EventBus.getDefault().post(new Event_RecordingStarredUpdate(recordingId));

        AnalyticsHandler.getInstance().logRecordingStarredUpdated(recordingId, star);
    }

    public boolean isRecordingStarred(String uuid) {

        return mStarredRecordingIds.contains(uuid);
    }

    /**
     * Throws if uuid is not one of the three collection ids, since the model lookup result is
     * dereferenced. Each id is resolved first as a shared recording (row type 2), then as a local
     * recording, then as an album recording (row type 1). Ids found in none of these are skipped.
     */
    public ArrayList<CollectionDetailListItem_Model> getSortedCollectionListItemModels(String uuid) {

        SmartCollection_Model collectionModel = mCollectionModels.get(uuid);

        HashSet<String> setIds = collectionModel.recordingIds;

        ArrayList<CollectionDetailListItem_Model> listItemModels = new ArrayList<>();

        for (String id : setIds) {

            SharedRecording_Model sharedRecordingModel = DataHandler.getInstance().getSharedRecordingModels().get(id);

            Recording_Model recordingModel;

            if (sharedRecordingModel != null) {

                listItemModels.add(new CollectionDetailListItem_Model(2, sharedRecordingModel.uuid, sharedRecordingModel.dateTime, sharedRecordingModel.simplifiedDateString, null));
            } else {

                recordingModel = DataHandler.getInstance().getRecordingModels().get(id);

                if (recordingModel == null) {

                    recordingModel = AlbumHandler.getInstance().getAlbumRecording(id);

                    if (recordingModel == null) {

                        continue;
                    }
                }

                listItemModels.add(new CollectionDetailListItem_Model(1, recordingModel.uuid, recordingModel.dateTime, recordingModel.simplifiedDateString, null));
            }
        }

        // Sorts ascending by date and then reverses, giving newest first: dates Mon, Wed, Tue
        // become Mon, Tue, Wed, then Wed, Tue, Mon.
        Collections.sort(listItemModels, new Comparator<CollectionDetailListItem_Model>() {

            @Override
            public int compare(CollectionDetailListItem_Model m1, CollectionDetailListItem_Model m2) {

                return DateTimeComparator.getInstance().compare(m1.getDateTime(), m2.getDateTime());
            }
        });

        Collections.reverse(listItemModels);

        return listItemModels;
    }

    /**
     * Shared recordings owned by the current user go to shared, and all other shared recordings go
     * to incoming. Starred ids are matched only against DataHandler's recording models, so a
     * starred recording that exists only inside an album is not added here.
     */
    public void updateCollections() {

        Log.d(TAG, "Populate Smart Collections");

        for(SharedRecording_Model recording : DataHandler.getInstance().getSharedRecordingModels().values()) {

            if(recording.ownerId.equals(DataHandler.getInstance().getUserId())) {

                mCollectionModels.get(SC_SHARED).recordingIds.add(recording.uuid);
            }
        }

        for(SharedRecording_Model recording : DataHandler.getInstance().getSharedRecordingModels().values()) {

            if(!recording.ownerId.equals(DataHandler.getInstance().getUserId())) {

                mCollectionModels.get(SC_INCOMING).recordingIds.add(recording.uuid);
            }
        }

        for(Recording_Model recording : DataHandler.getInstance().getRecordingModels().values()) {

            if(mStarredRecordingIds.contains(recording.uuid)) {

                mCollectionModels.get(SC_STARRED).recordingIds.add(recording.uuid);
            }
        }

        Log.d(TAG, "Check Albums " + DataHandler.getInstance().getAlbumModels().size());

        // Only albums flagged as shared collections contribute. Album recordings with an empty
        // owner id match neither branch and are ignored.
        for(Album_Model album : DataHandler.getInstance().getAlbumModels().values()) {

            if(!album.isSharedCollection) {

                continue;
            }

            for(Recording_Model recording : album.albumRecordings.values()) {

                if(!TextUtils.isEmpty(recording.ownerId) && recording.ownerId.equals(DataHandler.getInstance().getUserId())) {

                    mCollectionModels.get(SC_SHARED).recordingIds.add(recording.uuid);
                }
                else if(!TextUtils.isEmpty(recording.ownerId) && !recording.ownerId.equals(DataHandler.getInstance().getUserId())) {

                    mCollectionModels.get(SC_INCOMING).recordingIds.add(recording.uuid);
                }
            }
        }
    }

    /**
     * Returns the models in the fixed order shared, incoming, starred.
     */
    public List<SmartCollection_Model> getSmartCollections() {

        ArrayList<SmartCollection_Model> collections = new ArrayList<>();

        collections.add(mCollectionModels.get(SC_SHARED));
        collections.add(mCollectionModels.get(SC_INCOMING));
        collections.add(mCollectionModels.get(SC_STARRED));

        return collections;
    }

    /**
     * Titles and descriptions come from string resources through mContext, so init sets the
     * context before calling this.
     */
    private void generateSmartCollectionModels() {

        mCollectionModels.put(SC_SHARED, new SmartCollection_Model(SC_SHARED,
                0,
                R.drawable.ic_round_outgoing_24dp,
                mContext.getString(R.string.tab_collections_collection_shared_title),
                mContext.getString(R.string.tab_collections_collection_shared_description)));

        mCollectionModels.put(SC_INCOMING, new SmartCollection_Model(SC_INCOMING,
                1,
                R.drawable.ic_round_incoming_24dp,
                mContext.getString(R.string.tab_collections_collection_incoming_title),
                mContext.getString(R.string.tab_collections_collection_incoming_description)));

        mCollectionModels.put(SC_STARRED, new SmartCollection_Model(SC_STARRED,
                2,
                R.drawable.ic_round_star_24dp,
                mContext.getString(R.string.tab_collections_collection_starred_title),
                mContext.getString(R.string.tab_collections_collection_starred_description)));
    }

    /**
     * Empties all three sets but leaves mStarredRecordingIds alone, so a later updateCollections
     * restores the starred set.
     */
    public void resetSmartCollectionModels() {

        mCollectionModels.get(SC_SHARED).recordingIds = new HashSet<String>();
        mCollectionModels.get(SC_INCOMING).recordingIds = new HashSet<String>();
        mCollectionModels.get(SC_STARRED).recordingIds = new HashSet<String>();
    }

    /**
     * Unknown ids map to an empty string. A null uuid throws, because switching on a null String
     * fails.
     */
    public String getSmartCollectionAnalyticsName(String uuid) {

        switch(uuid) {

            case SC_SHARED:

                return "sc_shared";

            case SC_INCOMING:

                return "sc_incoming";

            case SC_STARRED:

                return "sc_starred";

            default:

                return "";
        }
    }
}
