/*
 * Keeps a process-wide table of public collections read from Firestore, keyed by collection uuid.
 * Callers take the single instance from getInstance, may pass an application context to init, and
 * then call loadPublicCollectionsContentFromFirestore. That method queries the enabled documents
 * and fills the table from its success callback, so getInspirationAlbums shows the results only
 * once that callback has run. The loading flag is set before the query and cleared only on
 * failure, so after a success every further load call returns early. Each document is parsed
 * inside its own try block, so a malformed document is logged and skipped without affecting the
 * others.
 */
package com.brisanex.audiorecorder.datalayer;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.brisanex.audiorecorder.models.PublicCollection_Model;
import com.brisanex.audiorecorder.models.PublicCollection_Recording_Model;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;

import java.util.HashMap;
import java.util.Hashtable;

public class PublicCollectionHandler {

    /**
     * Created on the first getInstance call and reused after that.
     */
    private static PublicCollectionHandler mInstance;
    /**
     * Keyed by the collection's uuid field, so a later document with the same uuid replaces an
     * earlier one.
     */
    private Hashtable<String, PublicCollection_Model> mInspirationAlbums = new Hashtable<>();

    /**
     * True from the start of a load until it fails; it stays true after a success, so content
     * loads once per instance.
     */
    private boolean mIsContentLoading = false;
    private Context mContext;

    private static String TAG = "PublicCollectionHandler";

    protected PublicCollectionHandler() {}

    public static PublicCollectionHandler getInstance() {
        if (mInstance == null) {
            mInstance = new PublicCollectionHandler();
        }
        return mInstance;
    }

    /**
     * Returns the live table rather than a copy, so entries appear in it once the Firestore
     * success callback has run.
     */
    public Hashtable<String, PublicCollection_Model> getInspirationAlbums() {
        return mInspirationAlbums;
    }

    public void init(Context applicationContext) {
        mContext = applicationContext;
        Log.d(TAG, "Init PublicCollectionHandler");
    }

    public void loadPublicCollectionsContentFromFirestore() {

        if (mIsContentLoading) {
            Log.w("Firestore", "Public collections are loading / loaded already");
            return;
        }
        // Set before the asynchronous query starts, so a second call made while the query is in
        // flight also returns early.
        mIsContentLoading = true;

        FirebaseFirestore dbFirestore = DataHandler.getInstance().getFirestore();

        CollectionReference collectionReference = dbFirestore.collection("public_collections_v1");

        // Only documents whose enabled field is true are fetched; disabled collections never reach
        // the table.
        Query query = collectionReference.whereEqualTo("enabled", true);

        query.get()
                .addOnSuccessListener(new OnSuccessListener<QuerySnapshot>() {
                    @Override
                    public void onSuccess(QuerySnapshot queryDocumentSnapshots) {

                        Log.d("Firestore", "Public collections loaded " + queryDocumentSnapshots.getDocuments().size() + " isFromCache: " + queryDocumentSnapshots.getMetadata().isFromCache());

                        for (DocumentSnapshot doc : queryDocumentSnapshots.getDocuments()) {

                            try {

                                PublicCollection_Model publicCollectionModel = new PublicCollection_Model();

                                publicCollectionModel.uuid = (String) doc.get("uuid");
                                publicCollectionModel.title = (String) doc.get("title");
                                publicCollectionModel.description = (String) doc.get("description");
                                // Firestore hands back integer fields as Long, so the value is
                                // cast and then narrowed to int; if the field is missing, unboxing
                                // null throws and the whole document is skipped.
                                publicCollectionModel.default_order = ((Long) doc.get("default_order")).intValue();

                                // Only the "default" entry gives the cover image; if the map
                                // itself is missing, the call to containsKey throws and the
                                // document is skipped.
                                HashMap<String, String> imageLinkMap = (HashMap<String, String>) doc.get("image_download_location");
                                if (imageLinkMap.containsKey("default")) {
                                    publicCollectionModel.coverImage = imageLinkMap.get("default");
                                }

                                HashMap<String, HashMap<String, String>> categories = (HashMap<String, HashMap<String, String>>) doc.get("categories");
                                // Each entry overwrites categoryTag, so the name kept is the one
                                // from the last value visited; with more than one entry, hash-map
                                // iteration order decides which name that is.
                                for (HashMap<String, String> cat : categories.values()) {
                                    publicCollectionModel.categoryTag = cat.get("name");
                                }

                                HashMap<String, HashMap<String, String>> tagsHashMap = (HashMap<String, HashMap<String, String>>) doc.get("tags");
                                // Name and colour are taken from the same tag entry, and a later
                                // entry overwrites both together.
                                for (HashMap<String, String> tag : tagsHashMap.values()) {
                                    publicCollectionModel.tagText = tag.get("name");
                                    publicCollectionModel.tagColor = tag.get("color");
                                }

                                HashMap<String, HashMap<String, Object>> recordingsHashMap = (HashMap<String, HashMap<String, Object>>) doc.get("recordings");
                                // Only the map's values are read; the keys the recordings are
                                // stored under are ignored.
                                for (HashMap<String, Object> recording : recordingsHashMap.values()) {

                                    if (recording instanceof HashMap) {

                                        PublicCollection_Recording_Model publicCollectionRecordingModel = new PublicCollection_Recording_Model();

                                        // Disabled recordings are skipped before they count toward
                                        // totalLength; a missing enabled field throws on unboxing
                                        // and drops the whole collection.
                                        boolean recordingEnabled = (boolean) recording.get("enabled");
                                        if (!recordingEnabled) {
                                            continue;
                                        }

                                        publicCollectionRecordingModel.uuid = (String) recording.get("uuid");
                                        publicCollectionRecordingModel.title = (String) recording.get("title");

                                        // Prefers the HTML description when it exists and is
                                        // non-empty; for example, a description_html of "" falls
                                        // back to the plain description field.
                                        if (recording.containsKey("description_html")
                                                && !TextUtils.isEmpty((String) recording.get("description_html"))) {
                                            publicCollectionRecordingModel.description = (String) recording.get("description_html");
                                        } else {
                                            publicCollectionRecordingModel.description = (String) recording.get("description");
                                        }

                                        publicCollectionRecordingModel.downloadLocation = (String) recording.get("download_location");
                                        // Stored in milliseconds, as the field name duration_ms
                                        // says, and narrowed from Long to int.
                                        publicCollectionRecordingModel.duration = ((Long) recording.get("duration_ms")).intValue();
                                        publicCollectionRecordingModel.defaultOrder = ((Long) recording.get("default_order")).intValue();

                                        HashMap<String, String> recImageHashMap = (HashMap<String, String>) recording.get("image_download_location");
                                        if (recImageHashMap.containsKey("default")) {
                                            publicCollectionRecordingModel.imageUrl = recImageHashMap.get("default");
                                        }

                                        // Adds up only the enabled recordings; for example,
                                        // recordings of 30000 ms and 45000 ms add 75000 ms.
                                        publicCollectionModel.totalLength += publicCollectionRecordingModel.duration;

                                        // Keyed by the recording's uuid, so a duplicate uuid
                                        // replaces the earlier entry, although both durations have
                                        // already been added to totalLength.
                                        publicCollectionModel.publicCollectionRecordings.put(publicCollectionRecordingModel.uuid, publicCollectionRecordingModel);
                                    }
                                }

                                // Reached only after every recording has parsed, so an exception
                                // anywhere above leaves this collection out of the table entirely.
                                mInspirationAlbums.put(publicCollectionModel.uuid, publicCollectionModel);

                            } catch (Exception e) {
                                // Only the exception message is logged; the loop then continues
                                // with the next document.
                                Log.e(TAG, "Failed to parse a public collection! " + e.getMessage());
                            }
                        }
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        Log.e(TAG, "Public collections load from Firestore failed " + e.getMessage());
                        // Clearing the flag lets a later call try the query again.
                        mIsContentLoading = false;
                    }
                });
    }

}
