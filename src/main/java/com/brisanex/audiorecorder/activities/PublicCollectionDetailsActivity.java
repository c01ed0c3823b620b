/*
 * Shows one public collection as a horizontally paged list of recordings and streams the selected
 * recording through a single MediaPlayer. onCreate looks up the collection by the albumId extra,
 * builds the sorted list and adapter, and connects the adapter callbacks, scroll settling and
 * player listeners through three shared fields: the loaded recording id, the prepared flag and the
 * id of the page in view. A background scheduler posts a progress task to the main-thread handler
 * every 50 ms so the adapter can show the player position. The share button builds a link from the
 * collection and page ids, and onDestroy stops the updates and releases the player.
 */
package com.brisanex.audiorecorder.activities;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.brisanex.audiorecorder.R;
import com.brisanex.audiorecorder.adapters.PublicCollectionDetailListAdapter;
import com.brisanex.audiorecorder.datalayer.AnalyticsHandler;
import com.brisanex.audiorecorder.datalayer.DataHandler;
import com.brisanex.audiorecorder.datalayer.PreferenceHandler;
import com.brisanex.audiorecorder.datalayer.PublicCollectionHandler;
import com.brisanex.audiorecorder.models.PublicCollection_Model;
import com.brisanex.audiorecorder.models.PublicCollection_Recording_Model;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class PublicCollectionDetailsActivity extends AppCompatActivity {

    /**
     * Looked up in the shared PublicCollectionHandler album map; when it is null, onCreate returns
     * before any view, listener or player is set up.
     */
    private PublicCollection_Model mPublicCollectionModel;

    /**
     * The collection's recordings in display order; adapter positions and the first completely
     * visible item position both index into this list.
     */
    private ArrayList<PublicCollection_Recording_Model> mPublicCollectionRecordingModels;

    private RecyclerView mRecyclerView;
    private PublicCollectionDetailListAdapter mAdapter;

    /**
     * Id of the recording loaded into mPlayer; null or empty means nothing is loaded, so the next
     * play tap starts a fresh load instead of toggling pause.
     */
    private String mCurrentRecordingId;

    /**
     * False from prepareAsync until onPrepared, so play taps on a recording that is still loading
     * are ignored instead of calling start or pause on an unprepared player.
     */
    private boolean mIsPrepared;

    /**
     * Uuid of the page in view, set by prev/next and by scroll settling; it stays null until one
     * of those runs, and then the share link has no recording parameter.
     */
    private String mCurrentPosId;

    private LinearLayoutManager mLayoutManager;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_public_collection_details);

        mPublicCollectionModel = PublicCollectionHandler.getInstance().getInspirationAlbums().get(getIntent().getStringExtra("albumId"));
        if (mPublicCollectionModel == null) {
            return;
        }

        PreferenceHandler.getInstance().setPublicCollectionDetailOpened(this, true);

        TextView title = findViewById(R.id.title);
        title.setText(mPublicCollectionModel.title);

        ImageView back = findViewById(R.id.back_iv);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        ImageView share = findViewById(R.id.share_iv);
        share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The link is the collection uuid, then an optional recording parameter, then a
                // fresh sh_id; for a page id of r1 the query reads recording=r1&sh_id=<random
                // uuid>, and without a page id only sh_id follows. The same random id is passed to
                // the analytics call.
                String url = "https://echonote.example/inspiration/" + mPublicCollectionModel.uuid + "?";
                if (!TextUtils.isEmpty(mCurrentPosId)) {
                    url += "recording=" + mCurrentPosId +"&";
                }
                String shareId = UUID.randomUUID().toString();
                url += "sh_id=" + shareId;

                AnalyticsHandler.getInstance().logPubCollShared(mPublicCollectionModel.uuid, mCurrentPosId, null, shareId);

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Check this out!");
                sendIntent.putExtra(Intent.EXTRA_TEXT, url);
                sendIntent.setType("text/plain");
                startActivity(Intent.createChooser(sendIntent, getString(R.string.generic_share_it_via)));
            }
        });

        mRecyclerView = findViewById(R.id.recycler_view);
        // PagerSnapHelper makes each fling settle on a single recording, so after settling one
        // item is completely visible for the idle listener and the completion handler to read.
        PagerSnapHelper snapHelper = new PagerSnapHelper();
        snapHelper.attachToRecyclerView(mRecyclerView);

        mLayoutManager = new LinearLayoutManager(PublicCollectionDetailsActivity.this, RecyclerView.HORIZONTAL, false);
        mRecyclerView.setLayoutManager(mLayoutManager);

        // Specify an adapter.
        mPublicCollectionRecordingModels = new ArrayList<>(mPublicCollectionModel.publicCollectionRecordings.values());
        // Sorts by defaultOrder from highest to lowest, and the reverse below then puts the lowest
        // first; for orders 3, 1, 2 the sort gives 3, 2, 1 and the reverse gives 1, 2, 3.
        Collections.sort(mPublicCollectionRecordingModels, new Comparator<PublicCollection_Recording_Model>() {
            @Override
            public int compare(PublicCollection_Recording_Model o1, PublicCollection_Recording_Model o2) {
                return o2.defaultOrder - o1.defaultOrder;
            }
        });
        Collections.reverse(mPublicCollectionRecordingModels);
        mAdapter = new PublicCollectionDetailListAdapter(PublicCollectionDetailsActivity.this, mPublicCollectionRecordingModels, new PublicCollectionDetailListAdapter.OnItemClickListener() {
            @Override
            public void onPlayRecording(String recordingId) {
                // Ignores ids that are not in the collection map, so the later get calls in this
                // method do not return null.
                if (mPublicCollectionModel.publicCollectionRecordings.get(recordingId) == null) {
                    return;
                }
                try {
                    // A different id, or none loaded, starts a new load: reset drops the old
                    // source, prepareAsync returns at once, and onPrepared later starts playback
                    // and sets the buffering state back.
                    if (TextUtils.isEmpty(mCurrentRecordingId) || !mCurrentRecordingId.equals(recordingId)) {
                        AnalyticsHandler.getInstance().logPubCollRecordingPlaybackStarted(mPublicCollectionModel.uuid, recordingId, mPublicCollectionModel.publicCollectionRecordings.get(recordingId).duration/1000);
                        mCurrentRecordingId = recordingId;
                        mPlayer.reset();
                        mPlayer.setDataSource(mPublicCollectionModel.publicCollectionRecordings.get(recordingId).downloadLocation);
                        mIsPrepared = false;
                        mPlayer.prepareAsync();

                        mAdapter.updateBufferState(false);
                    } else {
                        // The same id acts as a play/pause toggle, but only once the player is
                        // prepared.
                        if (!mIsPrepared) {
                            return;
                        }
                        if (mPlayer.isPlaying()) {
                            mPlayer.pause();
                            return;
                        }
                        mPlayer.start();
                    }
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }

            @Override
            public void onSeekbarStopTrackingTouch(int progress) {
                try {
                    // A seek is applied only while playing; a drag that ends while paused or still
                    // loading is dropped.
                    if (mPlayer.isPlaying()) {
                        mPlayer.seekTo(progress);
                    }
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }

            @Override
            public void onPrev(int pos) {
                if (pos == 0) {
                    return;
                }

                // Clears the adapter and unloads the player before moving, so the next play tap on
                // the new page loads that recording from scratch.
                mAdapter.resetRecordings();
                mCurrentRecordingId = null;
                mPlayer.reset();

                mRecyclerView.scrollToPosition(pos - 1);
                mCurrentPosId = mPublicCollectionRecordingModels.get(pos - 1).uuid;
            }

            @Override
            public void onNext(int pos) {
                // Already at the last recording
                if (pos >= mPublicCollectionModel.publicCollectionRecordings.values().size() - 1) {
                    return;
                }

                mAdapter.resetRecordings();
                mCurrentRecordingId = null;
                mPlayer.reset();

                // The bound above uses the map's size, which equals this list's size because the
                // list is built from the map's values; with 5 recordings, pos 4 returns early and
                // pos 3 scrolls to 4.
                mRecyclerView.scrollToPosition(pos + 1);
                mCurrentPosId = mPublicCollectionRecordingModels.get(pos + 1).uuid;
            }
        });
        mRecyclerView.setAdapter(mAdapter);

        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // Every settle stops playback, even if the same page is still shown.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    try {
                        Log.d("##PC", "IDLE " + mLayoutManager.findFirstCompletelyVisibleItemPosition());
                        mAdapter.resetRecordings();
                        mCurrentRecordingId = null;
                        mPlayer.reset();

                        // If no item is completely visible, the position is -1, get throws, and
                        // the catch records the exception, leaving mCurrentPosId unchanged.
                        mCurrentPosId = mPublicCollectionRecordingModels.get(mLayoutManager.findFirstCompletelyVisibleItemPosition()).uuid;
                    } catch (Exception e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }
            }
        });

        try {
            mPlayer = new MediaPlayer();
            mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

            mPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
                @Override
                public void onBufferingUpdate(MediaPlayer mediaPlayer, int i) {
                    Log.d("###PC", "BUFFERING UPDATE " + i);
                }
            });
            mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    try {
                        // Both values are whole seconds because the int division happens before
                        // widening to double. Completion is logged only within about 2 percent of
                        // the full length: with 100 s total, 98 s gives 99.96 and is not logged,
                        // while 99 s gives 100.98 and is.
                        double currentSeconds = mPlayer.getCurrentPosition() / 1000;
                        double totalSeconds = mPublicCollectionRecordingModels.get(mLayoutManager.findFirstCompletelyVisibleItemPosition()).duration / 1000;
                        PublicCollection_Recording_Model model = mPublicCollectionRecordingModels.get(mLayoutManager.findFirstCompletelyVisibleItemPosition());
                        Log.d("###PC", "ON COMPLETION " + currentSeconds + " " + totalSeconds);

                        if (currentSeconds * 1.02 > totalSeconds) {
                            AnalyticsHandler.getInstance().logPubCollRecordingPlaybackCompleted(mPublicCollectionModel.uuid, model.uuid, model.duration/1000);
                        }
                    } catch (Exception e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }
            });
            mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    Log.d("###PC", "ON PREPARED ");
                    // The flag is set before start, so later taps on this recording pause and
                    // resume it.
                    mIsPrepared = true;
                    mPlayer.start();
                    mAdapter.updateBufferState(true);
                }
            });
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        scheduleSeekbarUpdate();

        if (DataHandler.IS_DARK_MODE) {
            View decorView = getWindow().getDecorView();
            int uiOptions = decorView.getSystemUiVisibility();
            // XOR flips the light-status-bar flag: if the theme set it, the status icons switch to
            // light ones over the dark background.
            uiOptions ^= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            getWindow().getDecorView().setSystemUiVisibility(uiOptions);

            RelativeLayout layout = findViewById(R.id.layout);

            title.setTextColor(Color.parseColor("#ffffff"));

            back.setImageTintList(ColorStateList.valueOf(Color.parseColor("#ffffff")));
            share.setImageTintList(ColorStateList.valueOf(Color.parseColor("#ffffff")));

            // Any other variant name keeps the layout's own background and status bar color.
            if (DataHandler.DARK_MODE_VARIANT.equals("darkGray")) {
                getWindow().setStatusBarColor(Color.parseColor("#16191e"));
                layout.setBackgroundColor(Color.parseColor("#16191e"));
            } else if (DataHandler.DARK_MODE_VARIANT.equals("darkIndigo")) {
                getWindow().setStatusBarColor(Color.parseColor("#0a0018"));
                layout.setBackgroundColor(Color.parseColor("#0a0018"));
            } else if (DataHandler.DARK_MODE_VARIANT.equals("black")) {
                getWindow().setStatusBarColor(Color.parseColor("#000000"));
                layout.setBackgroundColor(Color.parseColor("#000000"));
            }
        }
    }

    /**
     * Null before onCreate creates it and after onDestroy releases it; it also stays null when the
     * album lookup fails, which onDestroy and updateProgress check for.
     */
    protected MediaPlayer mPlayer;


    @Override
    protected void onDestroy() {
        // Stops new progress ticks first. Tasks already posted to the handler can still run
        // afterwards, which is why updateProgress checks for a null player.
        stopSeekbarUpdate();
        mExecutorService.shutdown();

        // These null checks cover the early return in onCreate, where no adapter or player is
        // created.
        if (mAdapter != null) {
            mAdapter.resetRecordings();
        }
        if (mPlayer != null) {
            if (mPlayer.isPlaying()) mPlayer.stop();
            mPlayer.release();
            mPlayer = null;
        }
        super.onDestroy();
    }

    private static final long PROGRESS_UPDATE_INITIAL_INTERVAL = 50;
    private static final long PROGRESS_UPDATE_INTERVAL = 50;

    /**
     * Created on the main thread, so the posted progress tasks run on the same thread that uses
     * the player and the adapter.
     */
    private final Handler mHandler = new Handler();
    private final Runnable mUpdateProgressTask = new Runnable() {
        @Override
        public void run() {
            updateProgress();
        }
    };

    /**
     * Used only for timing: each tick posts mUpdateProgressTask to mHandler and does not touch the
     * player from the background thread.
     */
    private final ScheduledExecutorService mExecutorService = Executors.newSingleThreadScheduledExecutor();
    private ScheduledFuture<?> mScheduleFuture;

    private void scheduleSeekbarUpdate() {
        // Cancelling first keeps at most one repeating task alive if this method is called again.
        stopSeekbarUpdate();
        // Once onDestroy has shut the executor down, scheduling would throw, so it is skipped.
        if (!mExecutorService.isShutdown()) {
            mScheduleFuture = mExecutorService.scheduleAtFixedRate(
                    new Runnable() {
                        @Override
                        public void run() {
                            mHandler.post(mUpdateProgressTask);
                        }
                    }, PROGRESS_UPDATE_INITIAL_INTERVAL,
                    PROGRESS_UPDATE_INTERVAL, TimeUnit.MILLISECONDS);
        }
    }

    private void stopSeekbarUpdate() {
        if (mScheduleFuture != null) {
            // cancel(false) lets a tick that is already running finish its post but stops all
            // later ticks.
            mScheduleFuture.cancel(false);
        }
    }

    private void updateProgress() {
        if (mPlayer == null) {
            return;
        }

        // Runs every 50 ms whether or not audio is playing and passes the adapter the position in
        // milliseconds.
        mAdapter.updateProgress(mPlayer.getCurrentPosition());
    }
}
