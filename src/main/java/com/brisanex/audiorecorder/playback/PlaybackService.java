/*
 * Serves the recording catalogue to the app's own browser clients and plays one recording at a
 * time through a single MediaPlayer driven by the session callback. playFromMediaId resolves an id
 * to metadata and a source. Then play() takes audio focus, starts the service, activates the
 * session and either prepares the player or starts it; the prepared listener completes a pending
 * start or seek. The session callback, player listeners, focus listener and noisy receiver all
 * share mState, mPlayer and the pending-start and pending-seek flags. Each change ends in
 * updatePlaybackState, which publishes the state, position, speed, current uuid and any error.
 */
package com.brisanex.audiorecorder.playback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media.AudioAttributesCompat;
import androidx.media.AudioFocusRequestCompat;
import androidx.media.AudioManagerCompat;
import androidx.media.MediaBrowserServiceCompat;

import com.brisanex.audiorecorder.R;
import com.brisanex.audiorecorder.datalayer.AlbumHandler;
import com.brisanex.audiorecorder.datalayer.AnalyticsHandler;
import com.brisanex.audiorecorder.datalayer.DataHandler;
import com.brisanex.audiorecorder.datalayer.RecordingProvider;
import com.brisanex.audiorecorder.datalayer.RecordingProviderSource;
import com.brisanex.audiorecorder.events.Event_RecordingUpdated;
import com.brisanex.audiorecorder.helpers.MediaIDHelper;
import com.brisanex.audiorecorder.models.Recording_Model;
import com.brisanex.audiorecorder.models.SharedRecording_Model;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.io.File;
import java.util.List;
import java.util.UUID;

/**
 * Plays recordings for the app's MediaBrowserCompat clients. The catalogue is RecordingProvider
 * (own, collection and shared recordings from DataHandler), browsed from MediaIDHelper.MEDIA_ID_ROOT.
 * One recording plays at a time, from its local file or else its download location. The session
 * metadata carries the recording uuid as media id, its title and duration; the playback speed is
 * DataHandler.PLAYBACK_PARAM_SPEED, applied on every play.
 */
public class PlaybackService extends MediaBrowserServiceCompat {

    private static final String TAG = PlaybackService.class.getSimpleName();

    /**
     * Playback state extra with the uuid of the current recording, for clients that cannot read
     * the session metadata.
     */
    public static final String EXTRA_CURRENT_RECORDING_ID = "com.brisanex.audiorecorder.playback.CURRENT_RECORDING_ID";

    /**
     * playFromMediaId extra: where the recording was picked, an album id or a smart collection's
     * analytics name. Goes into the playback-started analytics event.
     */
    public static final String EXTRA_ID = "com.brisanex.audiorecorder.playback.EXTRA_ID";

    /**
     * The same actions are published with every state, including errors and stops.
     */
    private static final long AVAILABLE_ACTIONS = PlaybackStateCompat.ACTION_PLAY
            | PlaybackStateCompat.ACTION_PAUSE
            | PlaybackStateCompat.ACTION_PLAY_PAUSE
            | PlaybackStateCompat.ACTION_STOP
            | PlaybackStateCompat.ACTION_SEEK_TO
            | PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID;

    /**
     * This is the volume used while another app may duck us; it is set back to full on focus gain
     * and at every start.
     */
    private static final float VOLUME_DUCK = 0.2f;

    private MediaSessionCompat mSession;
    private RecordingProvider mRecordingProvider;

    private AudioManager mAudioManager;
    private AudioFocusRequestCompat mAudioFocusRequest;
    /**
     * Caches the grant, so focus is requested once and abandoned once per hold.
     */
    private boolean mHasAudioFocus;
    /**
     * Set only when a transient focus loss pauses playback, so only that kind of pause resumes on
     * gain.
     */
    private boolean mResumeOnFocusGain;
    /**
     * Guards the receiver calls, because unregistering a receiver that is not registered throws.
     */
    private boolean mNoisyReceiverRegistered;
    /**
     * True after startService succeeds and until stop() calls stopSelf.
     */
    private boolean mServiceStarted;

    private MediaPlayer mPlayer;
    /**
     * True from onPrepared until releasePlayer. Start, pause, seek and position reads on mPlayer
     * are all gated on it.
     */
    private boolean mPlayerPrepared;
    /**
     * Asks onPrepared to start playing instead of settling in paused.
     */
    private boolean mPlayWhenPrepared;
    /**
     * Holds the milliseconds to seek to once the player is prepared; it is also reported as the
     * position while the player is unprepared.
     */
    private int mSeekWhenPrepared;

    private String mCurrentRecordingId;
    private MediaMetadataCompat mCurrentMetadata;
    /**
     * Null means nothing playable is loaded, and play and seekTo then do nothing.
     */
    private String mCurrentSource;

    private int mState = PlaybackStateCompat.STATE_NONE;
    /**
     * The speed last applied to the player, which is reported with the state; it keeps its old
     * value when setting a speed fails or the API level is below 23.
     */
    private float mSpeed = 1f;
    /**
     * Published only while the state is STATE_ERROR.
     */
    private String mErrorMessage;

    @Override
    public void onCreate() {
        super.onCreate();

        mRecordingProvider = new RecordingProvider();

        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // The focus listener is an instance field that is initialised before onCreate runs, so it
        // is already set here.
        mAudioFocusRequest = new AudioFocusRequestCompat.Builder(AudioManagerCompat.AUDIOFOCUS_GAIN)
                .setAudioAttributes(new AudioAttributesCompat.Builder()
                        .setUsage(AudioAttributesCompat.USAGE_MEDIA)
                        .setContentType(AudioAttributesCompat.CONTENT_TYPE_SPEECH)
                        .build())
                .setOnAudioFocusChangeListener(mAudioFocusChangeListener)
                .build();

        mSession = new MediaSessionCompat(this, TAG);
        mSession.setCallback(new SessionCallback());
        setSessionToken(mSession.getSessionToken());
        // Publishes the initial STATE_NONE at position 0 so clients that connect before any play
        // get a state; it needs mSession, so it must come after the session is created.
        updatePlaybackState();
        // Receives Event_RecordingUpdated on the main thread; it is unregistered in onDestroy.
        EventBus.getDefault().register(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started only to keep playing while no activity is bound; not restarted after a kill.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Swiping the app away stops playback and, if the service was started, stops the service
        // too.
        stop();
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        // stop() still publishes state through the session, so the session is released last.
        EventBus.getDefault().unregister(this);
        stop();
        mSession.release();
        super.onDestroy();
    }

    @Nullable
    @Override
    public BrowserRoot onGetRoot(@NonNull String clientPackageName, int clientUid, @Nullable Bundle rootHints) {
        // Only the app itself may browse the recordings.
        if (!getPackageName().equals(clientPackageName)) {
            return null;
        }
        return new BrowserRoot(MediaIDHelper.MEDIA_ID_ROOT, null);
    }

    @Override
    public void onLoadChildren(@NonNull final String parentId, @NonNull final Result<List<MediaBrowserCompat.MediaItem>> result) {
        if (mRecordingProvider.isInitialized()) {
            // A loaded catalogue is answered at once from its cache.
            result.sendResult(mRecordingProvider.getChildren(parentId, getResources()));
            return;
        }

        // The first load reads the local database off the main thread. A failed load sends null,
        // which reaches the subscriber as an error.
        result.detach();
        mRecordingProvider.retrieveMediaAsync(new RecordingProvider.Callback() {
            @Override
            public void onRecordingsCatalogReady(boolean isAlreadyExisted) {
                result.sendResult(mRecordingProvider.getChildren(parentId, getResources()));
            }
        });
    }

    private final class SessionCallback extends MediaSessionCompat.Callback {
        @Override
        public void onPlayFromMediaId(String mediaId, Bundle extras) {
            // EXTRA_ID is used only for analytics; missing extras give a null context.
            playFromMediaId(mediaId, extras != null ? extras.getString(EXTRA_ID) : null);
        }

        @Override
        public void onPlay() {
            play();
        }

        @Override
        public void onPause() {
            pause(true);
        }

        @Override
        public void onStop() {
            stop();
        }

        @Override
        public void onSeekTo(long position) {
            // The position is in milliseconds and is narrowed to int for MediaPlayer.
            seekTo((int) position);
        }
    }

    /**
     * Accepts a hierarchy-aware media id or a bare recording uuid. The recording already loaded
     * is resumed rather than restarted.
     */
    private void playFromMediaId(String mediaId, String extraId) {
        // Both "__ROOT__/BrisaNex|abc" and a bare "abc" give "abc"; a null or empty result leaves
        // everything unchanged.
        String recordingId = MediaIDHelper.extractMusicIDFromMediaID(mediaId);
        if (TextUtils.isEmpty(recordingId)) {
            return;
        }

        // While a player is still held, the same recording resumes from its position, and after
        // completion the prepared player restarts from the beginning. After stop or an error the
        // player is gone, so the recording is loaded again below.
        if (recordingId.equals(mCurrentRecordingId) && mPlayer != null) {
            play();
            return;
        }

        // These are cleared before the lookup so that a failure below leaves no earlier player,
        // pending seek or source behind.
        releasePlayer();
        mPlayWhenPrepared = false;
        mSeekWhenPrepared = 0;
        mCurrentSource = null;

        MediaMetadataCompat metadata = findRecording(recordingId);
        if (metadata == null) {
            mCurrentRecordingId = null;
            mCurrentMetadata = null;
            // The controls stop showing the previous recording.
            mSession.setMetadata(null);
            setError(R.string.playback_error_recording_not_found);
            return;
        }

        mCurrentRecordingId = recordingId;
        mCurrentMetadata = metadata;
        mSession.setMetadata(metadata);

        // The metadata stays set here, so the controls still show which recording could not be
        // played.
        mCurrentSource = getSource(metadata);
        if (mCurrentSource == null) {
            setError(R.string.playback_error_no_audio_file);
            return;
        }

        // Logged once per newly loaded recording, before play(); resuming the same recording logs
        // nothing.
        logPlaybackStarted(recordingId, extraId);
        play();
    }

    /**
     * An edit of the recording being played (title, place) reaches the controls through the
     * session's metadata; the player and its position are left as they are.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRecordingUpdated(Event_RecordingUpdated event) {
        // Only the current recording matters, and its metadata is looked up again to pick up the
        // edit.
        MediaMetadataCompat metadata = event.getRecordingId().equals(mCurrentRecordingId) ? findRecording(mCurrentRecordingId) : null;
        if (metadata != null) {
            // The old duration is carried over because onPrepared may have filled it from the
            // file, and the fresh metadata may not have it.
            mCurrentMetadata = new MediaMetadataCompat.Builder(metadata)
                    .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, mCurrentMetadata.getLong(MediaMetadataCompat.METADATA_KEY_DURATION))
                    .build();
            mSession.setMetadata(mCurrentMetadata);
        }
    }

    private void logPlaybackStarted(String recordingId, String extraId) {
        try {
            String albumId = null;
            String playbackContext = null;
            // An extraId that is an album id sets the album context and the album id. Any other
            // non-empty extraId, such as a smart collection's name, becomes the context itself
            // with no album id.
            if (!TextUtils.isEmpty(extraId)) {
                if (DataHandler.getInstance().getAlbumModels().containsKey(extraId)) {
                    albumId = extraId;
                    playbackContext = "album";
                } else {
                    playbackContext = extraId;
                }
            }

            String userId = DataHandler.getInstance().getUserId();
            String playbackId = UUID.randomUUID().toString();

            // The recording is looked up as an own, then a shared, then an album recording, and
            // the first match logs, with a default context of own, shared or album. No match logs
            // nothing. Own recordings pass the user id in the slot where album recordings pass
            // their ownerId.
            Recording_Model ownRecording = DataHandler.getInstance().getRecordingModels().get(recordingId);
            if (ownRecording != null) {
                AnalyticsHandler.getInstance().logRecordingPlaybackStarted(ownRecording, userId, userId, playbackId,
                        playbackContext != null ? playbackContext : "own", albumId);
                return;
            }
            SharedRecording_Model sharedRecording = DataHandler.getInstance().getSharedRecordingModels().get(recordingId);
            if (sharedRecording != null) {
                AnalyticsHandler.getInstance().logRecordingPlaybackStarted(sharedRecording, userId, playbackId,
                        playbackContext != null ? playbackContext : "shared", albumId);
                return;
            }
            Recording_Model albumRecording = AlbumHandler.getInstance().getAlbumRecording(recordingId);
            if (albumRecording != null) {
                AnalyticsHandler.getInstance().logRecordingPlaybackStarted(albumRecording, userId, albumRecording.ownerId,
                        playbackId, playbackContext != null ? playbackContext : "album", albumId);
            }
        } catch (Exception e) {
            // Analytics never stops playback.
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Reads DataHandler's current recordings first, so a file downloaded or cropped since the last
     * browse is used; the provider's browse cache is the fallback.
     */
    private MediaMetadataCompat findRecording(String recordingId) {
        // A linear scan by media id, where the first match wins.
        for (MediaMetadataCompat item : mRecordingProvider.getRecordings()) {
            if (recordingId.equals(item.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID))) {
                return item;
            }
        }
        // This may return null, which playFromMediaId treats as not found and onRecordingUpdated
        // ignores.
        return mRecordingProvider.getRecording(recordingId);
    }

    /**
     * The local file when it exists, else the download location, else null.
     */
    private static String getSource(MediaMetadataCompat metadata) {
        String localSource = metadata.getString(RecordingProviderSource.CUSTOM_METADATA_LOCAL_SOURCE);
        // A local path counts only if the file still exists: a deleted local file with a cloud URL
        // set plays the URL instead.
        if (!TextUtils.isEmpty(localSource) && new File(localSource).exists()) {
            return localSource;
        }
        String cloudSource = metadata.getString(RecordingProviderSource.CUSTOM_METADATA_CLOUD_SOURCE);
        if (!TextUtils.isEmpty(cloudSource)) {
            return cloudSource;
        }
        return null;
    }

    private void play() {
        // Without a source, or with focus refused, nothing changes, not even the state.
        if (mCurrentSource == null || !requestAudioFocus()) {
            return;
        }

        // Each call re-activates the session and registers the noisy receiver; repeating this is
        // harmless because both are guarded.
        startServiceIfNeeded();
        mSession.setActive(true);
        registerNoisyReceiver();

        // With no player, one is prepared and started in onPrepared. A prepared player starts now.
        // A player still preparing only marks the pending start.
        if (mPlayer == null) {
            mPlayWhenPrepared = true;
            preparePlayer();
        } else if (mPlayerPrepared) {
            startPlayer();
        } else {
            mPlayWhenPrepared = true;
            setState(PlaybackStateCompat.STATE_BUFFERING);
        }
    }

    private void preparePlayer() {
        // Any earlier player is released so that only one exists.
        releasePlayer();

        mPlayer = new MediaPlayer();
        mPlayer.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build());
        mPlayer.setOnPreparedListener(mOnPreparedListener);
        mPlayer.setOnCompletionListener(mOnCompletionListener);
        mPlayer.setOnSeekCompleteListener(mOnSeekCompleteListener);
        mPlayer.setOnErrorListener(mOnErrorListener);

        try {
            // A value with a scheme, such as a download URL, is opened as a Uri; anything else is
            // opened as a file path.
            if (mCurrentSource.contains("://")) {
                mPlayer.setDataSource(this, Uri.parse(mCurrentSource));
            } else {
                mPlayer.setDataSource(mCurrentSource);
            }
            mPlayer.prepareAsync();
            // The state is buffering while a start is pending and paused otherwise; onPrepared
            // settles the final state.
            setState(mPlayWhenPrepared ? PlaybackStateCompat.STATE_BUFFERING : PlaybackStateCompat.STATE_PAUSED);
        } catch (Exception e) {
            Log.e(TAG, "Cannot play " + mCurrentSource + ": " + e.getMessage());
            FirebaseCrashlytics.getInstance().recordException(e);
            // The player is released on failure so mPlayer is null and the next play() prepares a
            // fresh one.
            releasePlayer();
            setError(R.string.playback_error_cannot_play);
        }
    }

    private void startPlayer() {
        // Speed and full volume are set before every start, since a pause may have followed a
        // speed change or ducking.
        applyPlaybackSpeed();
        mPlayer.setVolume(1f, 1f);
        mPlayer.start();
        mPlayWhenPrepared = false;
        setState(PlaybackStateCompat.STATE_PLAYING);
    }

    /**
     * The speed sheet pauses, sets DataHandler.PLAYBACK_PARAM_SPEED and plays again, so the speed
     * is applied right before each start. Not available below API 23.
     */
    private void applyPlaybackSpeed() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        float speed = DataHandler.PLAYBACK_PARAM_SPEED;
        try {
            // A failure is only logged, and playback continues at whatever speed the player
            // already had.
            mPlayer.setPlaybackParams(new PlaybackParams().setSpeed(speed));
            mSpeed = speed;
        } catch (Exception e) {
            Log.e(TAG, "Cannot set playback speed " + speed + ": " + e.getMessage());
        }
    }

    /**
     * @param byUser false for a transient audio focus loss, which keeps the focus so playback can
     *               resume when it comes back.
     */
    private void pause(boolean byUser) {
        // Cancels a start that is still waiting for onPrepared.
        mPlayWhenPrepared = false;
        // There is nothing to pause while the player is missing, unprepared or already paused.
        if (mPlayer != null && mPlayerPrepared && mPlayer.isPlaying()) {
            mPlayer.pause();
        }
        unregisterNoisyReceiver();
        if (byUser) {
            mResumeOnFocusGain = false;
            abandonAudioFocus();
        }
        // Only playing or buffering becomes paused; stopped, error and none stay as they are.
        if (mState == PlaybackStateCompat.STATE_PLAYING || mState == PlaybackStateCompat.STATE_BUFFERING) {
            setState(PlaybackStateCompat.STATE_PAUSED);
        }
    }

    /**
     * Releases the player; the recording stays current, and play() starts it again from the start.
     */
    private void stop() {
        mPlayWhenPrepared = false;
        mResumeOnFocusGain = false;
        // With the seek cleared and the player released, the reported position is 0.
        mSeekWhenPrepared = 0;
        releasePlayer();
        unregisterNoisyReceiver();
        abandonAudioFocus();
        // With no recording loaded, the state is left unchanged.
        if (mCurrentRecordingId != null) {
            setState(PlaybackStateCompat.STATE_STOPPED);
        }
        mSession.setActive(false);
        // stopSelf is called only for a service this class started; a service that is only bound
        // ends when its clients unbind.
        if (mServiceStarted) {
            mServiceStarted = false;
            stopSelf();
        }
    }

    private void seekTo(int position) {
        // Seeks are ignored when nothing is loaded or after an error.
        if (mCurrentSource == null || mState == PlaybackStateCompat.STATE_ERROR) {
            return;
        }
        position = Math.max(0, position);

        if (mPlayer != null && mPlayerPrepared) {
            mPlayer.seekTo(position);
        } else {
            // Before preparation the position is kept: for example, a seek to 30000 ms is applied
            // in onPrepared and reported in the meantime.
            mSeekWhenPrepared = position;
        }
        // A seek after the end or after stop leaves the recording paused at the new position.
        if (mState == PlaybackStateCompat.STATE_STOPPED) {
            // Assigned directly rather than through setState, so the state is published once, with
            // the requested position instead of the player's not yet updated one.
            mState = PlaybackStateCompat.STATE_PAUSED;
        }
        updatePlaybackState(position);
    }

    private void releasePlayer() {
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
        // Cleared even when there is no player, so no stale prepared flag remains.
        mPlayerPrepared = false;
    }

    private final MediaPlayer.OnPreparedListener mOnPreparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            mPlayerPrepared = true;

            // The controls size their seek bar by METADATA_KEY_DURATION; fill it in from the file
            // when the recording has none.
            if (mCurrentMetadata != null && mCurrentMetadata.getLong(MediaMetadataCompat.METADATA_KEY_DURATION) <= 0
                    && mp.getDuration() > 0) {
                mCurrentMetadata = new MediaMetadataCompat.Builder(mCurrentMetadata)
                        .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, mp.getDuration())
                        .build();
                mSession.setMetadata(mCurrentMetadata);
            }

            // A position of 0 needs no seek, because a prepared player starts at 0.
            if (mSeekWhenPrepared > 0) {
                mp.seekTo(mSeekWhenPrepared);
                mSeekWhenPrepared = 0;
            }

            if (mPlayWhenPrepared) {
                startPlayer();
            } else {
                // The player is prepared with no start pending, for example after a pause during
                // preparation.
                setState(PlaybackStateCompat.STATE_PAUSED);
            }
        }
    };

    private final MediaPlayer.OnCompletionListener mOnCompletionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            // The player stays prepared: play() starts the recording again from the beginning.
            mPlayWhenPrepared = false;
            unregisterNoisyReceiver();
            abandonAudioFocus();
            // Set directly and published with the duration as the position, so the seek bar shows
            // the end.
            mState = PlaybackStateCompat.STATE_STOPPED;
            updatePlaybackState(mp.getDuration());
            AnalyticsHandler.getInstance().logRecordingPlaybackCompleted(null);
        }
    };

    private final MediaPlayer.OnSeekCompleteListener mOnSeekCompleteListener = new MediaPlayer.OnSeekCompleteListener() {
        @Override
        public void onSeekComplete(MediaPlayer mp) {
            // Publishes the position once the player has reached it.
            updatePlaybackState();
        }
    };

    private final MediaPlayer.OnErrorListener mOnErrorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            Log.e(TAG, "MediaPlayer error " + what + " " + extra + " for " + mCurrentSource);
            // Returning true marks the error as handled, so MediaPlayer does not also call the
            // completion listener.
            releasePlayer();
            setError(R.string.playback_error_cannot_play);
            return true;
        }
    };

    private void setState(int state) {
        mState = state;
        updatePlaybackState();
    }

    /**
     * The message reaches the controls as the playback state's error message.
     */
    private void setError(int messageResId) {
        // Drops a pending start, the noisy receiver and audio focus; callers release the player
        // where needed.
        mPlayWhenPrepared = false;
        unregisterNoisyReceiver();
        abandonAudioFocus();
        mErrorMessage = getString(messageResId);
        setState(PlaybackStateCompat.STATE_ERROR);
    }

    private void updatePlaybackState() {
        // Uses a prepared player's own position, otherwise the pending seek, which is 0 after
        // stop.
        long position = mSeekWhenPrepared;
        if (mPlayer != null && mPlayerPrepared) {
            position = mPlayer.getCurrentPosition();
        }
        updatePlaybackState(position);
    }

    private void updatePlaybackState(long position) {
        Bundle extras = new Bundle();
        // This is null while nothing is current; MediaIDHelper.isMediaItemPlaying falls back to
        // this extra when the metadata is missing.
        extras.putString(EXTRA_CURRENT_RECORDING_ID, mCurrentRecordingId);

        PlaybackStateCompat.Builder builder = new PlaybackStateCompat.Builder()
                .setActions(AVAILABLE_ACTIONS)
                .setState(mState, position, mSpeed)
                .setExtras(extras);
        if (mState == PlaybackStateCompat.STATE_ERROR) {
            builder.setErrorMessage(PlaybackStateCompat.ERROR_CODE_APP_ERROR, mErrorMessage);
        }
        mSession.setPlaybackState(builder.build());
    }

    private void startServiceIfNeeded() {
        if (mServiceStarted) {
            return;
        }
        // Started so that playback goes on when the activity unbinds. Not allowed from the
        // background on API 26+; playback then lasts as long as a client stays bound.
        try {
            startService(new Intent(getApplicationContext(), PlaybackService.class));
            mServiceStarted = true;
        } catch (IllegalStateException e) {
            Log.w(TAG, "Cannot start the playback service: " + e.getMessage());
        }
    }

    private boolean requestAudioFocus() {
        // Focus is requested only while not held, and a refusal leaves the flag false so the next
        // play() asks again.
        if (!mHasAudioFocus) {
            mHasAudioFocus = AudioManagerCompat.requestAudioFocus(mAudioManager, mAudioFocusRequest)
                    == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }
        return mHasAudioFocus;
    }

    private void abandonAudioFocus() {
        if (mHasAudioFocus) {
            AudioManagerCompat.abandonAudioFocusRequest(mAudioManager, mAudioFocusRequest);
            mHasAudioFocus = false;
        }
    }

    private final AudioManager.OnAudioFocusChangeListener mAudioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            switch (focusChange) {
                // When focus comes back the volume returns to full, and playback resumes only if a
                // transient loss paused it.
                case AudioManager.AUDIOFOCUS_GAIN:
                    if (mPlayer != null) {
                        mPlayer.setVolume(1f, 1f);
                    }
                    if (mResumeOnFocusGain) {
                        mResumeOnFocusGain = false;
                        play();
                    }
                    break;
                // Another app may play over us, so playback continues at VOLUME_DUCK.
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    if (mPlayer != null) {
                        mPlayer.setVolume(VOLUME_DUCK, VOLUME_DUCK);
                    }
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    // Only active playback is paused and marked to resume; focus is kept so that
                    // the gain arrives.
                    if (mState == PlaybackStateCompat.STATE_PLAYING || mState == PlaybackStateCompat.STATE_BUFFERING) {
                        mResumeOnFocusGain = true;
                        pause(false);
                    }
                    break;
                case AudioManager.AUDIOFOCUS_LOSS:
                    // On a permanent loss playback pauses, any pending resume is cleared and focus
                    // is given up.
                    pause(true);
                    break;
            }
        }
    };

    private final BroadcastReceiver mNoisyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Headphones unplugged: pause instead of playing through the speaker.
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
                pause(true);
            }
        }
    };

    private void registerNoisyReceiver() {
        if (!mNoisyReceiverRegistered) {
            registerReceiver(mNoisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
            mNoisyReceiverRegistered = true;
        }
    }

    private void unregisterNoisyReceiver() {
        if (mNoisyReceiverRegistered) {
            unregisterReceiver(mNoisyReceiver);
            mNoisyReceiverRegistered = false;
        }
    }
}
